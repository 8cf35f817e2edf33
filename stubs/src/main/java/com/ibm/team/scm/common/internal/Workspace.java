/*
 * Stand-in for the SCM server's Workspace (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.scm.common.IWorkspace;

public class Workspace extends Auditable implements IWorkspace {

    private String name;
    private String description;
    private boolean stream;
    private IItemHandle owner;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isStream() {
        return stream;
    }

    public void setStream(boolean stream) {
        this.stream = stream;
    }

    /** The project or team area that owns a stream. */
    public IItemHandle getOwner() {
        return owner;
    }

    public void setOwner(IItemHandle owner) {
        this.owner = owner;
    }
}
