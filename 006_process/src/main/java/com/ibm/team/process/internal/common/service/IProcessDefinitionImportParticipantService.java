package com.ibm.team.process.internal.common.service;

import java.io.File;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A component that reads its own data from an imported process definition: first uncommitted, then
 * committed for the saved definition or rolled back.
 */
public interface IProcessDefinitionImportParticipantService {

	/**
	 * Reads without committing. The result goes back unchanged to commit or rollback.
	 */
	Object importParticipantUncommitted(File baseDir, boolean isOverwrite) throws TeamRepositoryException;

	/**
	 * Makes an uncommitted import final for the saved definition's item id.
	 */
	void commit(Object importResult, String processDefinitionItemId) throws TeamRepositoryException;

	/**
	 * Discards an uncommitted import.
	 */
	void rollback(Object importResult) throws TeamRepositoryException;
}
