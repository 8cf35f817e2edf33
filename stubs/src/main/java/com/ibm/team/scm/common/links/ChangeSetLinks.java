/*
 * Stand-in for the SCM server's ChangeSetLinks (host code that can't be had).
 */
package com.ibm.team.scm.common.links;

public class ChangeSetLinks {
}
