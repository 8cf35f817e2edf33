/*
 * Stand-in for the SCM server's WorkspaceHandle (host code that can't be had).
 */
package com.ibm.team.scm.common.internal;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

public class WorkspaceHandle extends ItemHandle implements IWorkspaceHandle {
}
