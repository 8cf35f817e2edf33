/*
 * Stand-in for the SCM server's ItemConflictReport (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

public class ItemConflictReport implements IItemConflictReport {

    private IVersionableHandle item;
    private IVersionableHandle commonAncestorState;
    private IVersionableHandle selectedContributorState;
    private IVersionableHandle proposedContributorState;

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    public IVersionableHandle getCommonAncestorState() {
        return commonAncestorState;
    }

    public void setCommonAncestorState(IVersionableHandle commonAncestorState) {
        this.commonAncestorState = commonAncestorState;
    }

    public IVersionableHandle getSelectedContributorState() {
        return selectedContributorState;
    }

    public void setSelectedContributorState(IVersionableHandle selectedContributorState) {
        this.selectedContributorState = selectedContributorState;
    }

    public IVersionableHandle getProposedContributorState() {
        return proposedContributorState;
    }

    public void setProposedContributorState(IVersionableHandle proposedContributorState) {
        this.proposedContributorState = proposedContributorState;
    }

    public IVersionableHandle item() {
        return item;
    }

    public UUID getCommonAncestorStateId() {
        return commonAncestorState == null ? null : commonAncestorState.getStateId();
    }

    public UUID getSelectedContributorStateId() {
        return selectedContributorState == null ? null : selectedContributorState.getStateId();
    }

    public UUID getProposedContributorStateId() {
        return proposedContributorState == null ? null : proposedContributorState.getStateId();
    }

    /** Resolving the conflict takes the item from its selected state... */
    public IVersionableHandle getPreviousState() {
        return selectedContributorState;
    }

    /** ...to the proposed one. */
    public IVersionableHandle getNewCurrentState() {
        return proposedContributorState;
    }
}
