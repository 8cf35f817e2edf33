package com.ibm.team.process.internal.common.rest.representations.event;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.RDFNamespace;

/** Its XML form is the RDF/XML of the process namespace that the storage service indexes. */
@RDFNamespace(prefix = "jp", uri = "http://galbenia.net/xmlns/prod/jazz/process/1.0/")
public class EventListenerRegistrationsRepresentation extends AbstractRepresentation {
	public EventListenerRegistrationRepresentation[] eventListenerRegistrations;

	/**
	 * Reads the annotation from the runtime class, giving the same jp namespace that each listed
	 * registration uses.
	 */
	@Override
	protected RDFNamespace getRdfXmlNamespace() {
		return getClass().getAnnotation(RDFNamespace.class);
	}
}
