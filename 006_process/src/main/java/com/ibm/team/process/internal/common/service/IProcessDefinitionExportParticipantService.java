package com.ibm.team.process.internal.common.service;

import java.io.File;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;

/** A component that writes its own data into an exported process definition. */
public interface IProcessDefinitionExportParticipantService {

	/**
	 * Writes this participant's data for a template into the export directory.
	 */
	void exportParticipant(File exportDir, String templateId) throws TeamRepositoryException;

	/**
	 * Writes this participant's data for a project area into the export directory.
	 */
	void exportParticipant(File exportDir, IProjectArea projectArea) throws TeamRepositoryException;
}
