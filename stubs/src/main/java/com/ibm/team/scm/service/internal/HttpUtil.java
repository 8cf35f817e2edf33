/*
 * Stand-in for the SCM server's HttpUtil (host code that can't be had).
 */
package com.ibm.team.scm.service.internal;

public class HttpUtil {
}
