package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/** A folder of a component that a client has loaded into its file area. */
public class SharePoint {

    private IComponentHandle component;
    /**
     * Both fields are null until set.
     */
    private IVersionableHandle root;

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    public IVersionableHandle getRoot() {
        return root;
    }

    public void setRoot(IVersionableHandle root) {
        this.root = root;
    }
}
