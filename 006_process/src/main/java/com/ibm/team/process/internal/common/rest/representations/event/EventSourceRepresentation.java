/*
 * One event source; its children are Reference objects holding only a URL rather than full
 * sources, and its event types are one string.
 */
package com.ibm.team.process.internal.common.rest.representations.event;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class EventSourceRepresentation extends AbstractRepresentation {
	public EventSourceRepresentation.Reference[] children;
	public String details;
	public String eventTypes;
	public String name;
	public String summary;
	public String typeId;
	public String url;

	public static class Reference {
		public String url;
	}
}
