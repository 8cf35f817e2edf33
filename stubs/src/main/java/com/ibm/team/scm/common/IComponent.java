/*
 * Stand-in for the SCM server's IComponent (host code that can't be had).
 */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentHandle;

public interface IComponent extends IComponentHandle, IAuditable {

    IItemType ITEM_TYPE = new com.ibm.team.repository.common.model.ItemType("Component", "com.ibm.team.scm", //$NON-NLS-1$ //$NON-NLS-2$
            Component::new, ComponentHandle::new);

    String getName();

    IFolderHandle getRootFolder();
}
