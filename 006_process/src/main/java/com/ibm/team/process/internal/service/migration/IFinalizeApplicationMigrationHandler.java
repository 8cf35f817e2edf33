package com.ibm.team.process.internal.service.migration;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Interface to be implemented by clients for finalizing application migration handling.
 */
public interface IFinalizeApplicationMigrationHandler {
	/** 
	 * Finalize the application migration.
	 * 
	 * @param sourceApplicationId, id of source CLM application server.
	 * @exception TeamRepositoryException
	 */
	void finalizeApplicationMigration(String sourceApplicationId) throws TeamRepositoryException;
	
	/**
	 * Finalize the hybrid migration on JTS.
	 * 
	 * @param sourceTeamServerApplicationId, id of the JTS application to migrated.
	 * @param newPublicUrl, new public URL of source CLM application server
	 * @exception TeamRepositoryException
	 */
	void finalizeHybridApplicationMigrationOnJTS(String sourceTeamServerApplicationId, String newPublicUrl)  throws TeamRepositoryException; 
	
	/**
	 * Return the handler id.
	 * 
	 * @return handler id of this handler.
	 */
	String getHandlerId();
}
