/*
 * Stand-in for the SCM server's ChangeSet (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponentHandle;

public class ChangeSet extends Auditable implements IChangeSet {

    private List<IChange> changes = new ArrayList<>();
    private IComponentHandle component;
    private String comment = ""; //$NON-NLS-1$
    private Date lastChangeDate;
    private boolean active = true;

    public List<IChange> changes() {
        return changes;
    }

    public IComponentHandle getComponent() {
        return component;
    }

    public void setComponent(IComponentHandle component) {
        this.component = component;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getLastChangeDate() {
        return lastChangeDate;
    }

    public void setLastChangeDate(Date lastChangeDate) {
        this.lastChangeDate = lastChangeDate;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    protected void copyFrom(Item source) {
        changes = new ArrayList<>(((ChangeSet) source).changes);
    }
}
