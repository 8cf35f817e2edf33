/*
 * Stand-in for the SCM server's ComponentEntry (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.scm.common.IComponentHandle;

/** A component in a workspace, with the change history the workspace holds for it. */
public class ComponentEntry {

    private final IComponentHandle component;
    private ChangeHistoryHandle changehistory;

    public ComponentEntry(IComponentHandle component, ChangeHistoryHandle changehistory) {
        this.component = component;
        this.changehistory = changehistory;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public ChangeHistoryHandle getChangehistory() {
        return changehistory;
    }

    public void setChangehistory(ChangeHistoryHandle changehistory) {
        this.changehistory = changehistory;
    }
}
