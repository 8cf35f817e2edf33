/*
 * Stand-in for the SCM server's UnifiedProcessDescriptionUtil (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.process;

public class UnifiedProcessDescriptionUtil {
}
