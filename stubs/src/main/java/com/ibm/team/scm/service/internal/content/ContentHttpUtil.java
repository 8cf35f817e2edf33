/*
 * Stand-in for the SCM server's ContentHttpUtil (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.content;

public class ContentHttpUtil {
}
