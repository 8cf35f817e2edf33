/*
 * Routes requests for the process events REST service to a handler and holds the path segment
 * names that the resources and URL builders share. mapUriToResource splits the relative URI on "/"
 * and checks each resource class's static isResource test in a fixed order. It returns a new
 * handler for the first match, or null when no test accepts the URI.
 */
package com.ibm.team.process.internal.service.events;

import com.ibm.team.process.internal.service.events.resources.EventListenerRegistrationResource;
import com.ibm.team.process.internal.service.events.resources.EventListenerRegistrationsResource;
import com.ibm.team.process.internal.service.events.resources.EventSourceResource;
import com.ibm.team.process.internal.service.events.resources.EventSourcesResource;
import com.ibm.team.process.internal.service.events.resources.EventTypeResource;
import com.ibm.team.process.internal.service.events.resources.EventTypesResource;
import com.ibm.team.process.internal.service.events.resources.EventsResource;
import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;

public class ProcessEventService extends AbstractProcessRestService{

	public static final String PROCESS_EVENTS_SERVICE_ALIAS = "process-events";

	public static final String SEGMENT_TEAM_AREAS = "team-areas";
	public static final String SEGMENT_PROJECT_AREAS = "project-areas";
	public static final String SEGMENT_EVENT_SOURCES = "eventSources";
	/**
	 * Expands to "/process/project-areas/". A project area UUID is appended right after the
	 * trailing slash when detail links are built.
	 */
	public static final String SEGMENT_PROCESS_PROJECT_AREAS = "/process/" + SEGMENT_PROJECT_AREAS + "/";
	public static final String SEGMENT_EVENT_TYPES = "eventTypes";
	/**
	 * Expands to "/process-events/eventSources/project-areas/", the prefix for event source URLs,
	 * and is followed directly by a project area UUID.
	 */
	public static final String SEGMENT_PROCESS_EVENTSOURCE_PROJECT_AREAS = "/" + ProcessEventService.PROCESS_EVENTS_SERVICE_ALIAS + "/" + SEGMENT_EVENT_SOURCES + "/" + SEGMENT_PROJECT_AREAS + "/";
	public static final String SEGMENT_EVENTS = "events";
	public static final String SEGMENT_EVENT_LISTENER_REGISTRATIONS = "eventListenerRegistrations";

	@Override
	protected AbstractResource mapUriToResource(String uri) {
		// String.split drops trailing empty strings, so "eventTypes/" and "eventTypes" both give
		// one element, while a leading "/" adds an empty first element.
		String[] segments = uri.split("/");

		// If two tests could accept the same segments, the earlier check decides which handler
		// serves the URI, so reordering these checks can change routing.
		if (EventTypesResource.isResource(segments))
			return new EventTypesResource();

		if (EventTypeResource.isResource(segments))
			return new EventTypeResource();

		// Only this test also receives the unsplit URI.
		if (EventSourcesResource.isResource(segments, uri))
			return new EventSourcesResource();

		if (EventSourceResource.isResource(segments))
			return new EventSourceResource();

		if (EventListenerRegistrationsResource.isResource(segments))
			return new EventListenerRegistrationsResource();

		if (EventListenerRegistrationResource.isResource(segments))
			return new EventListenerRegistrationResource();

		if (EventsResource.isResource(segments))
			return new EventsResource();

		return null;
	}

}
