/*
 * One event type with a category, name, summary, type id and URL, all strings.
 */
package com.ibm.team.process.internal.common.rest.representations.event;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class EventTypeRepresentation extends AbstractRepresentation {
	public String category;
	public String name;
	public String summary;
	public String typeId;
	public String url;
}
