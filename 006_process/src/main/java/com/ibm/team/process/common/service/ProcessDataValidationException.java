package com.ibm.team.process.common.service;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Thrown when process data (a specification, state, customization, item) is not valid. */
public class ProcessDataValidationException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	/**
	 * No constructor sets this; it stays null unless setData is called afterwards.
	 */
	private Object fData;

	public ProcessDataValidationException(String message) {
		super(message);
	}

	public ProcessDataValidationException(Throwable cause) {
		super(cause);
	}

	public ProcessDataValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	/** What the problem is about (e.g. the offending item), for the client. */
	public Object getData() {
		return fData;
	}

	public void setData(Object data) {
		fData = data;
	}
}
