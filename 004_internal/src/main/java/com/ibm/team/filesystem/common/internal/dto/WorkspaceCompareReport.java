/*
 * Holds the outgoing and incoming change sets of a workspace comparison in two lists that start
 * empty. Each list is returned live by its getter and by its IWorkspaceCompareReport alias, which
 * read the same field.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.scm.common.IChangeSetHandle;

public class WorkspaceCompareReport implements IWorkspaceCompareReport {

    private List<IChangeSetHandle> outgoing = new ArrayList<>();
    private List<IChangeSetHandle> incoming = new ArrayList<>();

    public List<IChangeSetHandle> getOutgoing() {
        return outgoing;
    }

    public List<IChangeSetHandle> getIncoming() {
        return incoming;
    }

    public List<IChangeSetHandle> outgoingChangeSets() {
        return outgoing;
    }

    public List<IChangeSetHandle> incomingChangeSets() {
        return incoming;
    }
}
