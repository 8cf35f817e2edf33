/*
 * Stand-in for the SCM server's ProcessProvider (host code that can't be had).
 */
package com.ibm.team.scm.common.providers;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Answers the SCM's process questions: the roles a contributor has in a process area (typed as the process layer's roles and areas). */
public interface ProcessProvider {

    <A, R> R[] getContributorRoles(IContributorHandle contributor, A processArea, IProgressMonitor monitor) throws TeamRepositoryException;
}
