package com.ibm.team.process.internal.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Finishes the migration of an application's process data. */
public interface IProcessMigrationService {

	void finalizeApplicationMigration(String applicationId) throws TeamRepositoryException;

	/**
	 * Like finalizeApplicationMigration, for a hybrid application, finished on the JTS at the
	 * public admin uri.
	 */
	void finalizeHybridApplicationMigrationOnJTS(String applicationId, String publicAdminUri) throws TeamRepositoryException;
}
