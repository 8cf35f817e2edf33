/*
 * Stand-in for the SCM server's Versionable (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

/** A file-system item under version control: a name in a parent folder, and user properties. */
public abstract class Versionable extends Auditable implements IVersionable {

    private String name;
    private IFolderHandle parent;
    private Map<String, String> userProperties = new HashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public IFolderHandle getParent() {
        return parent;
    }

    public void setParent(IFolderHandle parent) {
        this.parent = parent;
    }

    public Map<String, String> getUserProperties() {
        return userProperties;
    }

    public IVersionableHandle getStateHandle() {
        return (IVersionableHandle) getItemType().createItemHandle(getItemId(), getStateId());
    }

    public void setItemId(UUID itemId) {
        super.setItemId(itemId);
    }

    protected void copyFrom(Item source) {
        userProperties = new HashMap<>(((Versionable) source).userProperties);
    }
}
