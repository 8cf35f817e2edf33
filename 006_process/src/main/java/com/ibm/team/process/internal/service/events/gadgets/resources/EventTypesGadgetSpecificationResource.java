/*
 * Supplies the event type selector gadget. It matches the single segment
 * "eventTypesGadgetSpecification" case-insensitively and points the content at the selector module
 * under the repository URL.
 */
package com.ibm.team.process.internal.service.events.gadgets.resources;

import com.ibm.team.process.internal.common.rest.representations.event.gadgets.UserPrefRepresentation;
import com.ibm.team.process.internal.service.events.gadgets.ProcessEventsGadgetSpecificationService;

import javax.servlet.http.HttpServletRequest;

public class EventTypesGadgetSpecificationResource extends BaseGadgetSpecificationResource {

	private static final String PATH_EVENT_TYPES_GADGET = "/_ajax-modules/com.ibm.team.process.EventTypeSelector";

	public static boolean isResource(String[] segments) {
		if (segments.length == 1 && segments[0].equalsIgnoreCase(ProcessEventsGadgetSpecificationService.SEGMENT_EVENT_TYPES_GADGET_SPECIFICATION))
			return true;
		return false;
	}

	@Override
	public String getGadgetURL(String requestTeamrepositoryUrl) {
		// Example: repository URL R gives R +
		// "/_ajax-modules/com.ibm.team.process.EventTypeSelector".
		StringBuilder eventSourcesGadgetUrl = new StringBuilder(requestTeamrepositoryUrl);
		eventSourcesGadgetUrl.append(PATH_EVENT_TYPES_GADGET);
		return eventSourcesGadgetUrl.toString();
	}

	@Override
	public UserPrefRepresentation getUserPref(HttpServletRequest request, String requestTeamrepositoryUrl) {
		// Unlike the event sources gadget, there is no default here. Without an "eventTypes" query
		// parameter this returns null and the specification has no user preference. With the
		// parameter, its value becomes the default of the required preference "eventTypesURL".
		String eventTypesUrl = request.getParameter("eventTypes");
		
		if (eventTypesUrl != null) {
			UserPrefRepresentation userPref = new UserPrefRepresentation();
			userPref.name = "eventTypesURL";
			userPref.datatype = "string";
			userPref.required = "true";
			userPref.default_value = eventTypesUrl;
			return userPref;
		}
		
		return null;
	}

}
