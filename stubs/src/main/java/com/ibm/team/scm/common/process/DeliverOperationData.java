/*
 * Stand-in for the SCM server's DeliverOperationData (host code that can't be had).
 */
package com.ibm.team.scm.common.process;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IWorkspace;

/** What a deliver gives its advisors: the source and target workspaces and what is delivered. */
public class DeliverOperationData {

    private IWorkspace sourceWorkspace;
    private IWorkspace destWorkspace;
    private List<IBaselineHandle> baselines = new ArrayList<>();
    private List<IChangeSetHandle> changeSetHandles = new ArrayList<>();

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
}
