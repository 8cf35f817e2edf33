/*
 * Carries team area changes as strings only; archived is a String, unlike the boolean in
 * TeamAreaRepresentation, so null stays distinct from false.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class TeamAreaModificationRepresentation extends AbstractRepresentation {
	public String archived;
	public String description;
	public String name;
	public String parentUrl;
	public String summary;
	public String timelineUrl;
}
