/*
 * Stand-in for the SCM server's BaselineSet (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

/** A snapshot: one baseline per component of a workspace, taken together. */
public class BaselineSet extends Auditable implements IBaselineSetHandle {

    public static final IItemType ITEM_TYPE = new ItemType("BaselineSet", "com.ibm.team.scm", //$NON-NLS-1$ //$NON-NLS-2$
            BaselineSet::new, BaselineSetHandle::new);

    private String name;
    private String comment;
    private IWorkspaceHandle owner;
    private List<IBaselineHandle> baselines = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public IWorkspaceHandle getOwner() {
        return owner;
    }

    public void setOwner(IWorkspaceHandle owner) {
        this.owner = owner;
    }

    public List<IBaselineHandle> getBaselines() {
        return baselines;
    }

    protected void copyFrom(Item source) {
        baselines = new ArrayList<>(((BaselineSet) source).baselines);
    }
}
