package com.ibm.team.process.common.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Thrown when the configuration a client saw is no longer the process area's current one. */
public class StaleConfigurationDataException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so a serialized copy of this exception arrives with the process area null.
	 */
	private final transient IProcessArea fProcessArea;

	public StaleConfigurationDataException(String message, IProcessArea processArea) {
		super(message);
		fProcessArea = processArea;
	}

	/** The process area whose configuration changed, if known. */
	public IProcessArea getProcessArea() {
		return fProcessArea;
	}
}
