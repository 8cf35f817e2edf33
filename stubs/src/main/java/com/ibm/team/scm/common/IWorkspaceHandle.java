/*
 * Stand-in for the SCM server's IWorkspaceHandle (host code that can't be had).
 */
package com.ibm.team.scm.common;

public interface IWorkspaceHandle extends IContextHandle {
}
