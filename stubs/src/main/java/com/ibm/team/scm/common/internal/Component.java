/*
 * Stand-in for the SCM server's Component (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IFolderHandle;

public class Component extends Auditable implements IComponent {

    private String name;
    private IFolderHandle rootFolder;
    private IAuditableHandle owner;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IFolderHandle getRootFolder() {
        return rootFolder;
    }

    public void setRootFolder(IFolderHandle rootFolder) {
        this.rootFolder = rootFolder;
    }

    /** The project area, team area or contributor that owns the component. */
    public IAuditableHandle getOwner() {
        return owner;
    }

    public void setOwner(IAuditableHandle owner) {
        this.owner = owner;
    }
}
