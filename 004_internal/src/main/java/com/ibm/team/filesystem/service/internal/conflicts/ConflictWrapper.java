package com.ibm.team.filesystem.service.internal.conflicts;

import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;

/** An item conflict seen as a change from the common ancestor state to the proposed (incoming) state. */
public class ConflictWrapper {

    private final IItemConflictReport report;

    public ConflictWrapper(IItemConflictReport report) {
        this.report = report;
    }

    public IItemConflictReport getReport() {
        return report;
    }

    public IVersionableHandle item() {
        return report.item();
    }

    /**
     * The common ancestor is the before state, so the change shows what the incoming side did.
     */
    public IVersionableHandle beforeState() {
        return report.getCommonAncestorState();
    }

    public IVersionableHandle afterState() {
        return report.getProposedContributorState();
    }
}
