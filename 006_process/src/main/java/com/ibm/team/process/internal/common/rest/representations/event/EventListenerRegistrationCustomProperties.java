/*
 * Wraps named custom properties; it does not extend AbstractRepresentation.
 */
package com.ibm.team.process.internal.common.rest.representations.event;

public class EventListenerRegistrationCustomProperties {
	public EventListenerRegistrationCustomProperty[] property;
}
