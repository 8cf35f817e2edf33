/*
 * Bundles a workspace, a component and a list of items into one request. Workspace and component
 * stay null until set, and the item list starts empty and is filled through getItems.
 */
package com.ibm.team.filesystem.common.internal.dto;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

/** A set of items in a workspace whose changes a client asks about. */
public class OverlapRequest {

    private IWorkspaceHandle workspace;
    private IComponentHandle component;
    /**
     * Returned by reference with no setter, so adding to it is the only way items get in.
     */
    private List<IVersionableHandle> items = new ArrayList<>();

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

    public List<IVersionableHandle> getItems() {
        return items;
    }
}
