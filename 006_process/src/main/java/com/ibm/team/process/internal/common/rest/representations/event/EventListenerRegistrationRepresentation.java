package com.ibm.team.process.internal.common.rest.representations.event;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class EventListenerRegistrationRepresentation extends AbstractRepresentation {
	public EventListenerRegistrationCustomProperties custom;
	public String eventHandler;
	public String eventSource;
	public String eventType;
	public String name;
	public String summary;
	public String uri;
}
