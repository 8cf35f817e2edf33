/*
 * Gathers what a new team area needs: name, summary, description and the URLs of its parent and
 * timeline, all as strings.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class TeamAreaCreationRepresentation extends AbstractRepresentation {
	public String description;
	public String name;
	public String parentUrl;
	public String summary;
	public String timelineUrl;
}
