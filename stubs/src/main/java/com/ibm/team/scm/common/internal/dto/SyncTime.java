/*
 * Stand-in for the SCM server's SyncTime (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

public class SyncTime implements ISyncTime {

    private final IContextHandle context;
    private final IComponentHandle component;
    private final long time;

    public SyncTime(IContextHandle context, IComponentHandle component, long time) {
        this.context = context;
        this.component = component;
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public IContextHandle getContext() {
        return context;
    }

    public ISynchronizationTimes toSynchronizationTime() {
        SynchronizationTimes t = new SynchronizationTimes();
        if (context instanceof IWorkspaceHandle) {
            t.setWorkspace((IWorkspaceHandle) context);
        }
        t.setComponent(component);
        t.setTime(time);
        return t;
    }
}
