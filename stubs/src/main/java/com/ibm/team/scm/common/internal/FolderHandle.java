/*
 * Stand-in for the SCM server's FolderHandle (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.IFolderHandle;

public class FolderHandle extends ItemHandle implements IFolderHandle {
}
