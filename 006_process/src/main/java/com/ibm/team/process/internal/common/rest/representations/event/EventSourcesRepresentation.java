/*
 * Wraps an array of event sources; each child of a source is a URL reference.
 */
package com.ibm.team.process.internal.common.rest.representations.event;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class EventSourcesRepresentation extends AbstractRepresentation {
	public EventSourceRepresentation[] eventSources;
}
