/*
 * Stand-in for the SCM server's IChangeSet (host code that can't be had).
 */
package com.ibm.team.scm.common;

import java.util.Date;
import java.util.List;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;

public interface IChangeSet extends IChangeSetHandle, IAuditable {

    IItemType ITEM_TYPE = new com.ibm.team.repository.common.model.ItemType("ChangeSet", "com.ibm.team.scm", //$NON-NLS-1$ //$NON-NLS-2$
            ChangeSet::new, ChangeSetHandle::new);

    List<IChange> changes();

    IComponentHandle getComponent();

    String getComment();

    Date getLastChangeDate();

    boolean isActive();
}
