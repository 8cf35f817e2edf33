/*
 * Extends LogicalChange with a conflict type, the conflicting items and the change details chosen
 * for it. It answers ILogicalConflict's queries from those same fields.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.scm.common.IVersionableHandle;

/** A change that cannot be applied as it stands: its conflict type and the items in its way. */
public class LogicalConflict extends LogicalChange implements ILogicalConflict {

    private int conflictType;
    private List<IVersionableHandle> conflicts = new ArrayList<>();
    private List<Object> selectedChangeDetails = new ArrayList<>();

    public int getConflictType() {
        return conflictType;
    }

    public void setConflictType(int conflictType) {
        this.conflictType = conflictType;
    }

    public List<IVersionableHandle> getConflicts() {
        return conflicts;
    }

    public List<Object> getSelectedChangeDetails() {
        return selectedChangeDetails;
    }

    public void setSelectedChangeDetails(List<?> details) {
        // Clears and refills the existing list, so references already taken from
        // getSelectedChangeDetails see the new contents. With a null argument, the list is already
        // cleared when addAll throws.
        selectedChangeDetails.clear();
        selectedChangeDetails.addAll(details);
    }

    public int conflictType() {
        return conflictType;
    }

    public List<IVersionableHandle> conflictingItems() {
        return conflicts;
    }
}
