/*
 * Stand-in for the SCM server's RestChangeSetSearchOperation (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest.search;

public class RestChangeSetSearchOperation {
}
