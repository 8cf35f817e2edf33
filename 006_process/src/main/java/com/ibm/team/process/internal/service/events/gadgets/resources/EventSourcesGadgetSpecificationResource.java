/*
 * Supplies the event source selector gadget. It answers the single segment
 * "eventSourcesGadgetSpecification", points the content at the selector module under the
 * repository URL, and adds a required string user preference named "eventSourcesURL".
 */
package com.ibm.team.process.internal.service.events.gadgets.resources;

import com.ibm.team.process.internal.common.rest.representations.event.gadgets.UserPrefRepresentation;
import com.ibm.team.process.internal.service.events.ProcessEventService;
import com.ibm.team.process.internal.service.events.gadgets.ProcessEventsGadgetSpecificationService;

import javax.servlet.http.HttpServletRequest;

public class EventSourcesGadgetSpecificationResource extends BaseGadgetSpecificationResource {

	private static final String PATH_EVENT_SOURCES_GADGET = "/_ajax-modules/com.ibm.team.process.EventSourceSelector";
	/**
	 * Expands to "/process-events/eventSources", the event sources listing of the process events
	 * service.
	 */
	private static final String PATH_EVENT_SOURCES = "/" + ProcessEventService.PROCESS_EVENTS_SERVICE_ALIAS + "/" + ProcessEventService.SEGMENT_EVENT_SOURCES;

	public static boolean isResource(String[] segments) {
		if (segments.length == 1 && segments[0].equalsIgnoreCase(ProcessEventsGadgetSpecificationService.SEGMENT_EVENT_SOURCES_GADGET_SPECIFICATION))
			return true;
		return false;
	}

	@Override
	public String getGadgetURL(String requestTeamrepositoryUrl) {
		// Example: repository URL R gives R +
		// "/_ajax-modules/com.ibm.team.process.EventSourceSelector".
		StringBuilder eventSourcesGadgetUrl = new StringBuilder(requestTeamrepositoryUrl);
		eventSourcesGadgetUrl.append(PATH_EVENT_SOURCES_GADGET);
		return eventSourcesGadgetUrl.toString();
	}

	@Override
	public UserPrefRepresentation getUserPref(HttpServletRequest request, String requestTeamrepositoryUrl) {
		
		//If eventSources URL hasn't been supplied as a parameter then default to this server
		String eventSourcesUrl = request.getParameter("eventSources");
		// The default is R + "/process-events/eventSources". Both branches leave a non-null value,
		// so this method returns a preference whether or not the parameter is given.
		if (eventSourcesUrl == null) {
			eventSourcesUrl = new StringBuilder(requestTeamrepositoryUrl).append(PATH_EVENT_SOURCES).toString();
		}	
		
		if (eventSourcesUrl != null) {
			UserPrefRepresentation userPref = new UserPrefRepresentation();
			userPref.name = "eventSourcesURL";
			userPref.datatype = "string";
			userPref.required = "true";
			userPref.default_value = eventSourcesUrl;
			return userPref;
		}
		
		return null;
	}
	
}
