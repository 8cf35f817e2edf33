package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IFolderHandle;

/** A change as it applies to a workspace, with its place before (old parent) and after (parent). */
public interface ILogicalChange extends IChangeSummary {

    /** 1 conflict, 2 pending, 3 deferred. */
    int kind();

    IFolderHandle parent();

    /**
     * This differs from parent when the change moves the item.
     */
    IFolderHandle oldParent();
}
