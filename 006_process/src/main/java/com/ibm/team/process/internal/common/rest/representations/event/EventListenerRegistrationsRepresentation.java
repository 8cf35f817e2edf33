package com.ibm.team.process.internal.common.rest.representations.event;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class EventListenerRegistrationsRepresentation extends AbstractRepresentation {
	public EventListenerRegistrationRepresentation[] eventListenerRegistrations;
}
