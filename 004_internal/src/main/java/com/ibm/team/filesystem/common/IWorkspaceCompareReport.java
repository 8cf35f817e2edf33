package com.ibm.team.filesystem.common;

import java.util.List;
import com.ibm.team.scm.common.IChangeSetHandle;

/** The change sets one workspace has that the other lacks, both ways, by component. */
public interface IWorkspaceCompareReport {

    /**
     * Each list holds change sets that are missing on the other side.
     */
    List<IChangeSetHandle> outgoingChangeSets();

    List<IChangeSetHandle> incomingChangeSets();
}
