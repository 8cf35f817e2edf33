package com.ibm.team.process.internal.service.listener;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Interface to be implemented by clients to listen for project area changes
 */
public interface IProjectAreaChangeListener {
	
	/**
	 * The project areas have changed. This can be because things like the support URLs or ownerships have changed. In general
	 * the clients are tracking data within the project area needs to listen for these changes.
	 * 
	 * @param projectAreas the project areas that have changed.
	 * @throws TeamRepositoryException
	 */
	public void projectAreasChanged(IProjectAreaHandle[] projectAreas) throws TeamRepositoryException;
}
