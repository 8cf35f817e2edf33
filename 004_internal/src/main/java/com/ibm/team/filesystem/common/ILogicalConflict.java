package com.ibm.team.filesystem.common;

import java.util.List;
import com.ibm.team.scm.common.IVersionableHandle;

/** A change that cannot be applied as it stands, with the items that are in its way. */
public interface ILogicalConflict extends ILogicalChange {

    int conflictType();

    /**
     * These are the items in this change's way; conflictType gives the kind.
     */
    List<IVersionableHandle> conflictingItems();
}
