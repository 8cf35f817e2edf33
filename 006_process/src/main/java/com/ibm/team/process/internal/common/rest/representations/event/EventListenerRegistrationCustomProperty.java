/*
 * One custom property as a name and value pair of strings.
 */
package com.ibm.team.process.internal.common.rest.representations.event;

public class EventListenerRegistrationCustomProperty {
	public String name;
	public String value;
}
