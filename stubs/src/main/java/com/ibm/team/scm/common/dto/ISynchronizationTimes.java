/*
 * Stand-in for the SCM server's ISynchronizationTimes (host code that can't be had).
 */
package com.ibm.team.scm.common.dto;

import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

/** The configuration time of one component in one workspace that a client last saw. */
public interface ISynchronizationTimes {

    IWorkspaceHandle getWorkspace();
    IComponentHandle getComponent();
    long getTime();
}
