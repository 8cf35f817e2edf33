package com.ibm.team.process.internal.common.rest.representations;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The root of the REST representations: something that is written out as a string.
 */
public abstract class RepresentationBase {

	/**
	 * Implementations wrap their failures in TeamRepositoryException.
	 */
	public abstract String toXmlString() throws TeamRepositoryException;
}
