/*
 * Stand-in for the SCM server's IWorkspace (host code that can't be had).
 */
package com.ibm.team.scm.common;

import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.WorkspaceHandle;

public interface IWorkspace extends IWorkspaceHandle, IAuditable {

    IItemType ITEM_TYPE = new com.ibm.team.repository.common.model.ItemType("Workspace", "com.ibm.team.scm", //$NON-NLS-1$ //$NON-NLS-2$
            Workspace::new, WorkspaceHandle::new);

    String getName();

    void setName(String name);

    String getDescription();

    void setDescription(String description);

    boolean isStream();
}
