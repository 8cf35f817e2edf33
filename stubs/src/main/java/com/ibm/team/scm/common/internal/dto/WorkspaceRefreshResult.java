/*
 * Stand-in for the SCM server's WorkspaceRefreshResult (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IWorkspace;

public class WorkspaceRefreshResult {

    private IWorkspace workspace;

    public IWorkspace getWorkspace() {
        return workspace;
    }

    public void setWorkspace(IWorkspace workspace) {
        this.workspace = workspace;
    }

    public UUID getWorkspaceItemId() {
        return workspace.getItemId();
    }
}
