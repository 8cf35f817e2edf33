/*
 * Stand-in for the SCM server's IScmRestService2 (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

public interface IScmRestService2 {
}
