/*
 * Stand-in for the SCM server's ChangeHistory (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IChangeSetHandle;

/** One era of a component's history: its change sets, oldest first, and the era before it. */
public class ChangeHistory extends Auditable {

    public static final IItemType ITEM_TYPE = new ItemType("ChangeHistory", "com.ibm.team.scm", //$NON-NLS-1$ //$NON-NLS-2$
            ChangeHistory::new, ChangeHistoryHandle::new);

    private ChangeHistoryHandle previous;
    private List<IChangeSetHandle> changeSets = new ArrayList<>();

    public ChangeHistoryHandle getPrevious() {
        return previous;
    }

    public void setPrevious(ChangeHistoryHandle previous) {
        this.previous = previous;
    }

    public List<IChangeSetHandle> getChangeSets() {
        return changeSets;
    }

    protected void copyFrom(Item source) {
        changeSets = new ArrayList<>(((ChangeHistory) source).changeSets);
    }
}
