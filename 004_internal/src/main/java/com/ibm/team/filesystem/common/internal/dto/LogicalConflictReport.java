/*
 * Groups the result of a conflict check into conflicts, pending changes and deferred changes. Each
 * is an ArrayList created empty with the report and returned live by both its getX getter and its
 * short ILogicalConflictReport alias. There are no setters; callers fill the report by adding to
 * these lists.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;

public class LogicalConflictReport implements ILogicalConflictReport {

    private List<ILogicalConflict> conflicts = new ArrayList<>();
    private List<ILogicalChange> pendingChanges = new ArrayList<>();
    private List<ILogicalChange> deferredChanges = new ArrayList<>();

    public List<ILogicalConflict> getConflicts() {
        return conflicts;
    }

    public List<ILogicalChange> getPendingChanges() {
        return pendingChanges;
    }

    public List<ILogicalChange> getDeferredChanges() {
        return deferredChanges;
    }

    public List<ILogicalConflict> conflicts() {
        return conflicts;
    }

    public List<ILogicalChange> pendingChanges() {
        return pendingChanges;
    }

    public List<ILogicalChange> deferredChanges() {
        return deferredChanges;
    }
}
