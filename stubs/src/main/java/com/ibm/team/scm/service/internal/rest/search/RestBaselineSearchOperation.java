/*
 * Stand-in for the SCM server's RestBaselineSearchOperation (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest.search;

public class RestBaselineSearchOperation {
}
