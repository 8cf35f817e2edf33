/*
 * Declares one callback run on a project area handle, which may throw a repository exception.
 */
package com.ibm.team.process.service.configurationmanagement;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

public interface IProjectAreaOptInParticipant {
	public void run(IProjectAreaHandle handle) throws TeamRepositoryException;
}
