/*
 * Pairs a cache URL and an overall last modified string with per-attachment and per-iteration-type
 * last modified entries.
 */
package com.ibm.team.process.internal.common.rest.representations.enterprise;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RemoteProcessConsumerRepresentation extends AbstractRepresentation {
	public AttachmentLastModifiedRepresentation[] attachmentsLastModified;
	public String cacheUrl;
	public IterationTypeLastModifiedRepresentation[] iterationTypesLastModified;
	public String lastModified;
}
