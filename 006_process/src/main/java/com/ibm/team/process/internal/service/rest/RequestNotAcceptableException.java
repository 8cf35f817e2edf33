/*
 * A checked exception that the REST dispatcher turns into HTTP 406 Not Acceptable.
 */
package com.ibm.team.process.internal.service.rest;

import com.ibm.team.repository.common.TeamRepositoryException;

public class RequestNotAcceptableException extends TeamRepositoryException {

	public RequestNotAcceptableException(String message) {
		super(message);
	}

}
