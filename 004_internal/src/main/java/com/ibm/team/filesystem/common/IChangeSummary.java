package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/** One item's change as the file-system layer reports it: the item, its component, its states before and after. */
public interface IChangeSummary {

    /** The name that stands for a path step that could not be found. */
    String UNKNOWN_PATH = "<unknown>"; //$NON-NLS-1$

    IComponentHandle component();

    IVersionableHandle item();

    IVersionableHandle beforeState();

    IVersionableHandle afterState();

    /** True when every bit of the given change type (1 add, 2 delete, 4 modify, 8 move, 16 merge, 32 conflict) is set. */
    boolean isChangeType(int type);
}
