/*
 * Pairs a change-set handle with the list of its change summaries; the bean getters and the short
 * accessors changeSet() and changes() return the same fields.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.scm.common.IChangeSetHandle;

public class ChangeSetSummary implements IChangeSetSummary {

    private IChangeSetHandle changeSet;
    /**
     * Starts empty and is handed out directly with no setter, so callers add changes to this list.
     */
    private List<IChangeSummary> changes = new ArrayList<>();

    public IChangeSetHandle getChangeSet() {
        return changeSet;
    }

    public void setChangeSet(IChangeSetHandle changeSet) {
        this.changeSet = changeSet;
    }

    public List<IChangeSummary> getChanges() {
        return changes;
    }

    public IChangeSetHandle changeSet() {
        return changeSet;
    }

    public List<IChangeSummary> changes() {
        return changes;
    }
}
