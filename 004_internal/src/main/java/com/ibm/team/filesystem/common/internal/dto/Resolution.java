package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.IUpdateReport;

/** One commit of a conflict resolution: the change sets written and what the commit changed. */
public class Resolution {

    /**
     * A list, although the name is singular. It starts empty and is filled through the getter; the
     * update report is null until set.
     */
    private List<IChangeSetHandle> changeSet = new ArrayList<>();
    private IUpdateReport updateReport;

    public List<IChangeSetHandle> getChangeSet() {
        return changeSet;
    }

    public IUpdateReport getUpdateReport() {
        return updateReport;
    }

    public void setUpdateReport(IUpdateReport updateReport) {
        this.updateReport = updateReport;
    }
}
