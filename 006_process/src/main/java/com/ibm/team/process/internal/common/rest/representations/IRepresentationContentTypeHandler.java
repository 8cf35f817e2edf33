package com.ibm.team.process.internal.common.rest.representations;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Writes a representation in a content type other than plain XML. Handlers are found through
 * java.util.ServiceLoader; the first one that handles a representation's content type writes it.
 */
public interface IRepresentationContentTypeHandler {

	/**
	 * Called with the representation's current content type, which may be the XML default.
	 */
	boolean handles(String contentType);

	/**
	 * toXmlString returns this result as it is, without adding XML of its own.
	 */
	String getContent(AbstractRepresentation rep) throws TeamRepositoryException;
}
