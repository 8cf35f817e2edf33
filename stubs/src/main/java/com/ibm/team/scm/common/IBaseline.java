/*
 * Stand-in for the SCM server's IBaseline (host code that can't be had).
 */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineHandle;

public interface IBaseline extends IBaselineHandle, IAuditable {

    IItemType ITEM_TYPE = new com.ibm.team.repository.common.model.ItemType("Baseline", "com.ibm.team.scm", //$NON-NLS-1$ //$NON-NLS-2$
            Baseline::new, BaselineHandle::new);

    String getName();

    IComponentHandle getComponent();
}
