package com.ibm.team.process.internal.service.synchronization.representations;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

/**
 * A project area as the synchronization service exchanges it: users by URL, the process
 * definition by item id, content by part name (see {@link ProcessDefinitionRepresentation}).
 */
public class ProjectAreaRepresentation extends AbstractRepresentation {
	public String itemId;
	public String name;
	public String summary;
	public String description;
	public boolean archived;
	/**
	 * Null when no definition is set. On save, null leaves the current definition.
	 */
	public String processDefinitionItemId;
	/**
	 * Replaced as a whole on save; null or empty removes every member.
	 */
	public String[] members;
	public String[] administrators;
	public ProcessDataRepresentation[] processData;
}
