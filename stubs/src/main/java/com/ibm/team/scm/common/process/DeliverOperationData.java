/*
 * Stand-in for the SCM server's DeliverOperationData (host code that can't be had).
 */
package com.ibm.team.scm.common.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.UpdateReport;

/**
 * What a deliver gives its advisors: the source and target workspaces and what is delivered, and
 * as deltas the changes the delivered change sets make to the target.
 */
public class DeliverOperationData implements IScmDeltaSource, IChangeHistoryModificationDelta, IChangeHistoryOperandDelta {

    private IWorkspace sourceWorkspace;
    private IWorkspace destWorkspace;
    private List<IBaselineHandle> baselines = new ArrayList<>();
    private List<IChangeSetHandle> changeSetHandles = new ArrayList<>();
    private final UpdateReport report = new UpdateReport();

    public IWorkspace getSourceWorkspace() {
        return sourceWorkspace;
    }

    public void setSourceWorkspace(IWorkspace sourceWorkspace) {
        this.sourceWorkspace = sourceWorkspace;
    }

    public IWorkspace getDestWorkspace() {
        return destWorkspace;
    }

    public void setDestWorkspace(IWorkspace destWorkspace) {
        this.destWorkspace = destWorkspace;
    }

    public List<IBaselineHandle> getBaselines() {
        return baselines;
    }

    public List<IChangeSetHandle> getChangeSetHandles() {
        return changeSetHandles;
    }

    /** Adds the change set to what is delivered: each of its changes makes its item's after state current in the target. */
    public void addChangeSet(IChangeSet changeSet) {
        changeSetHandles.add((IChangeSetHandle) changeSet.getItemHandle());
        for (IChange change : changeSet.changes()) {
            ItemUpdateReport update = new ItemUpdateReport();
            update.setItem(change.item());
            update.setNewCurrentState(change.afterState());
            report.addUpdate(changeSet.getComponent(), update);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Iterable<T> getDeltas(Class<T> kind) {
        return kind.isInstance(this) ? Collections.singletonList((T) this) : Collections.<T> emptyList();
    }

    public IUpdateReport getUpdateReport() {
        return report;
    }

    public IContextHandle getHistorySource() {
        return getSourceWorkspace();
    }

    public IWorkspaceHandle getTargetWorkspace() {
        return getDestWorkspace();
    }

    public List<IComponentHandle> getComponents() {
        return new ArrayList<IComponentHandle>(report.getAffectedComponents());
    }
}
