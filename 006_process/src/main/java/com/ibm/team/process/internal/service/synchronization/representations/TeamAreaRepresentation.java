package com.ibm.team.process.internal.service.synchronization.representations;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

/**
 * A team area as the synchronization service exchanges it (see {@link ProjectAreaRepresentation}).
 */
public class TeamAreaRepresentation extends AbstractRepresentation {
	public String itemId;
	/**
	 * Null on save leaves the team area's project area as it is.
	 */
	public String projectAreaItemId;
	public String name;
	public String summary;
	public String description;
	public boolean archived;
	/**
	 * Replaced on save; null removes all members.
	 */
	public String[] members;
	public String[] administrators;
	public ProcessDataRepresentation[] processData;
}
