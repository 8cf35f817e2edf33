/*
 * Stand-in for the repository server's auditable item implementation (host code that can't be had):
 * an item whose saved states form a chain (predecessor state, modifier).
 */
package com.ibm.team.repository.common.model;


import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;

public abstract class Auditable extends Item implements IAuditable {

    private UUID predecessorStateId;
    private UUID workingCopyPredecessor;
    private IContributorHandle modifiedBy;

    /** A working copy remembers the state it was copied from. */
    public IItem getWorkingCopy() {
        Auditable copy = (Auditable) super.getWorkingCopy();
        copy.workingCopyPredecessor = getStateId();
        return copy;
    }

    public UUID getWorkingCopyPredecessor() {
        return workingCopyPredecessor;
    }

    public void setWorkingCopyPredecessor(UUID stateId) {
        this.workingCopyPredecessor = stateId;
    }

    public IAuditableHandle getPredecessorState() {
        return predecessorStateId == null ? null
                : (IAuditableHandle) getItemType().createItemHandle(getItemId(), predecessorStateId);
    }

    public void setPredecessorStateId(UUID stateId) {
        this.predecessorStateId = stateId;
    }

    public IContributorHandle getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(IContributorHandle modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}
