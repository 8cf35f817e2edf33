/*
 * Stand-in for the SCM server's IFolderHandle (host code that can't be had).
 */
package com.ibm.team.scm.common;

public interface IFolderHandle extends IVersionableHandle {
}
