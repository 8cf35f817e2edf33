/*
 * Marks handles that refer to symbolic links; it adds no members.
 */
package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IVersionableHandle;

public interface ISymbolicLinkHandle extends IVersionableHandle {
}
