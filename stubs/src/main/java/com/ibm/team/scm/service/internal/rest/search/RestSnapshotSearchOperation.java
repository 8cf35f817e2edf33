/*
 * Stand-in for the SCM server's RestSnapshotSearchOperation (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest.search;

public class RestSnapshotSearchOperation {
}
