/*
 * One event notification: message, name and time, the source by name, type id and URL, the user by
 * name and URL, and custom properties.
 */
package com.ibm.team.process.internal.common.rest.representations.event;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class EventNotificationRepresentation extends AbstractRepresentation {
	public EventListenerRegistrationCustomProperties custom;
	public String message;
	public String name;
	public String sourceName;
	public String sourceTypeId;
	public String sourceUrl;
	public String time;
	public String url;
	public String user;
	public String userUrl;
}
