package com.ibm.team.filesystem.common;

import java.util.Date;

import com.ibm.team.filesystem.common.internal.SymbolicLink;
import com.ibm.team.filesystem.common.internal.SymbolicLinkHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IVersionable;

/** A symbolic link under version control: its target and whether it points at a directory. */
public interface ISymbolicLink extends ISymbolicLinkHandle, IVersionable {

    /**
     * Items and handles of this type come from SymbolicLink::new and SymbolicLinkHandle::new.
     */
    IItemType ITEM_TYPE = new ItemType("SymbolicLink", "com.ibm.team.filesystem", SymbolicLink::new, SymbolicLinkHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

    String getTarget();

    void setTarget(String target);

    boolean isDirectoryLink();

    void setIsDirectoryLink(boolean directoryLink);

    /**
     * The time stamp is read-only here; only the SymbolicLink class offers a setter.
     */
    Date getLinkTimestamp();
}
