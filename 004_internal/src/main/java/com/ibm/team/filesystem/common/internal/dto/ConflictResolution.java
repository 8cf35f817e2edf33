/*
 * Plain bean naming a conflicting item of a component and the parent folder and name chosen for
 * it. Unlike ChangeSynopsis, it is not a ReflectiveEObject, so it has no EMF features, and its
 * setters store values without checks.
 */
package com.ibm.team.filesystem.common.internal.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionableHandle;

/** The place a client chose for a conflicting item: parent and name. */
public class ConflictResolution {

    private IComponentHandle component;
    private IVersionableHandle item;
    private IFolderHandle parent;
    private String name;

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    public IVersionableHandle getItem() {
        return item;
    }

    public void setItem(IVersionableHandle item) {
        this.item = item;
    }

    public IFolderHandle getParent() {
        return parent;
    }

    public void setParent(IFolderHandle parent) {
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
