/*
 * Stand-in for the SCM server's IChangeHistoryOperandDelta (host code that can't be had).
 */
package com.ibm.team.scm.common.process;

import java.util.List;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

/** The components of a workspace that an operation changes the histories of. */
public interface IChangeHistoryOperandDelta {

    IWorkspaceHandle getTargetWorkspace();

    List<IComponentHandle> getComponents();
}
