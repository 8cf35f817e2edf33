/*
 * Stand-in for the SCM server's SCMLocationUtil (host code that can't be had).
 */
package com.ibm.team.scm.common.location;

public class SCMLocationUtil {
}
