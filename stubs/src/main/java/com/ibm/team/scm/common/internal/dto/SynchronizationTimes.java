/*
 * Stand-in for the SCM server's SynchronizationTimes (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

public class SynchronizationTimes implements ISynchronizationTimes {

    private IWorkspaceHandle workspace;
    private IComponentHandle component;
    private long time;

    public IWorkspaceHandle getWorkspace() {
        return workspace;
    }

    public void setWorkspace(IWorkspaceHandle workspace) {
        this.workspace = workspace;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
