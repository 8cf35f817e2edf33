package com.ibm.team.filesystem.common;

import java.util.List;

/** The incoming changes of a workspace sorted into conflicts, changes ready to apply, and changes that wait on a conflict. */
public interface ILogicalConflictReport {

    List<ILogicalConflict> conflicts();

    List<ILogicalChange> pendingChanges();

    /**
     * These wait on entries of conflicts() and are kept apart from pendingChanges().
     */
    List<ILogicalChange> deferredChanges();
}
