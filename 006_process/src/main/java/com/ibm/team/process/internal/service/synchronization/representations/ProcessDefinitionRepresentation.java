package com.ibm.team.process.internal.service.synchronization.representations;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

/**
 * A process definition as the synchronization service exchanges it. Content is named by part:
 * "description" and "process-data/<key>", which are also the paths below the item's URL where
 * the content resource serves it.
 */
public class ProcessDefinitionRepresentation extends AbstractRepresentation {
	/**
	 * Item id as a UUID string; on PUT it names the item to fetch.
	 */
	public String itemId;
	public String processId;
	public String name;
	public String summary;
	/**
	 * A part name, not text; null when there are no details.
	 */
	public String description;
	public ProcessDataRepresentation[] processData;
}
