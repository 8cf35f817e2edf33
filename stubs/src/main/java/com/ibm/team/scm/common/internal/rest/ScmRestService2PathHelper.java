/*
 * Stand-in for the SCM server's ScmRestService2PathHelper (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

public class ScmRestService2PathHelper {
}
