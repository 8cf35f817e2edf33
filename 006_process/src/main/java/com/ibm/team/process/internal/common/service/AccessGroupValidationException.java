package com.ibm.team.process.internal.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Thrown when an access group change is not allowed. */
public class AccessGroupValidationException extends TeamRepositoryException {

	/**
	 * Kept at 1 so the serialized form stays compatible while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	public AccessGroupValidationException(String message) {
		super(message);
	}
}
