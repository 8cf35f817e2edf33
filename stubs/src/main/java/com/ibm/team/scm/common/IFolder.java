/*
 * Stand-in for the SCM server's IFolder (host code that can't be had).
 */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.Folder;
import com.ibm.team.scm.common.internal.FolderHandle;

public interface IFolder extends IFolderHandle, IVersionable {

    IItemType ITEM_TYPE = new com.ibm.team.repository.common.model.ItemType("Folder", "com.ibm.team.scm", //$NON-NLS-1$ //$NON-NLS-2$
            Folder::new, FolderHandle::new);
}
