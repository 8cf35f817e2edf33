/*
 * Serves GET for one event type under a project-area or team-area event source. The last path
 * segment is the event type id, which is looked up among the "configurationPoints" extensions of
 * com.ibm.team.process.service. An "event" element matches on either path; a "projectEvent"
 * element matches only on project-area paths. When the element has a categoryId, a second scan
 * finds the matching "category" element. The response is the event type representation, with its
 * own URL under "<repository>/process-events/", or a bare 404 when no element matches. Elements
 * without an id are logged and skipped in both scans.
 */
package com.ibm.team.process.internal.service.events.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.event.EventTypeRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.Resource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Event type resource
 */
public class EventTypeResource extends Resource {
	

	/**
	 * A project-area path has 5 segments, such as
	 * "eventSources/project-areas/<pa>/eventTypes/<id>"; a team-area path has 7, adding
	 * "team-areas/<ta>".
	 */
	public static final int EXPECTED_SEGMENT_LENGTH_PROJECT_AREA = 5;
	public static final int EXPECTED_SEGMENT_LENGTH_TEAM_AREA = 7;

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) 
	  throws TeamRepositoryException {
		
		// The relativeUri will be of one of the following forms:
		// eventSources/project-areas/<project-area-uuid>/eventTypes/<eventTypeId>
		// eventSources/project-areas/<project-area-uuid>/team-areas/<team-area-uuid>/eventTypes/<eventTypeId>

		String[] segments = relativeUri.split("/"); //$NON-NLS-1$
		// The last segment is the id in both path forms.
		String eventTypeId = segments[segments.length-1];
		
		IConfigurationElement[] configurationElements = ClientLocalizingExtensionRegistry.getDefault().
			getConfigurationElementsFor("com.ibm.team.process.service", "configurationPoints"); //$NON-NLS-1$ //$NON-NLS-2$
		IConfigurationElement eventConfigurationElement = null;
		IConfigurationElement categoryConfigurationElement = null;
		// For team-area paths this stays false, so "projectEvent" elements are never matched
		// there.
		boolean isProjectAreaEventTypes = isProjectAreaEventType(segments);
		
		IConfigurationElement configurationElement = null;
		
		// The first matching element in registry order wins, and the loop stops there.
		for (int i=0; i < configurationElements.length; i++) {
			configurationElement = configurationElements[i];
			// The same unnamed element may be logged again by the category scan below.
			if (configurationElement.getAttribute("id") == null) { //$NON-NLS-1$
				// this extension point will be ignored as it has no required id attribute
				context.getLog().error(NLS.bind(
						Messages.getServerString("EventTypeResource.0"), new Object[] { //$NON-NLS-1$
								configurationElement.getDeclaringExtension().getExtensionPointUniqueIdentifier(),
								configurationElement.getNamespaceIdentifier(),
								"id", //$NON-NLS-1$
								configurationElement.getName()
						}));
				continue;
			}
			
			if ("event".equals(configurationElement.getName()) &&  //$NON-NLS-1$
					eventTypeId.equals(configurationElement.getAttribute("id"))) { //$NON-NLS-1$
				eventConfigurationElement = configurationElement;
				break;
			} else if (isProjectAreaEventTypes && "projectEvent".equals(configurationElement.getName()) &&  //$NON-NLS-1$
					eventTypeId.equals(configurationElement.getAttribute("id"))) { //$NON-NLS-1$
				eventConfigurationElement = configurationElement;
				break;
			}
		}
		// reject unknown event types
		if (eventConfigurationElement != null) {
			
			// categoryId is optional; without it the representation carries no category.
			String categoryId = eventConfigurationElement.getAttribute("categoryId"); //$NON-NLS-1$
		
			if (categoryId != null) {
				// The category scan stops at the first "category" element whose id equals
				// categoryId; if none matches, the category stays null.
				configurationElement = null;
				for (int i=0; i < configurationElements.length; i++)
				{			
					configurationElement = configurationElements[i];
					if (configurationElement.getAttribute("id") == null) { //$NON-NLS-1$
						// this extension point will be ignored as it has no required id attribute
						context.getLog().error(NLS.bind(
								Messages.getServerString("EventTypeResource.0"), new Object[] { //$NON-NLS-1$
										configurationElement.getDeclaringExtension().getExtensionPointUniqueIdentifier(),
										configurationElement.getNamespaceIdentifier(),
										"id", //$NON-NLS-1$
										configurationElement.getName()
								}));
						continue;
					}
					if ("category".equals(configurationElement.getName()) &&  //$NON-NLS-1$
							categoryId.equals(configurationElement.getAttribute("id"))) { //$NON-NLS-1$
						categoryConfigurationElement = configurationElement;
						break;
					}
				}
			}
			//now render the representation and write it out
			StringBuffer url = new StringBuffer(context.getTeamRepositoryURL());
			url.append("/"); //$NON-NLS-1$
			url.append("process-events"); //$NON-NLS-1$
			url.append("/"); //$NON-NLS-1$
			// The relative URI is appended unchanged, so the returned URL repeats the request path
			// under "process-events".
			url.append(relativeUri); 
			EventTypeRepresentation eventTypeRepresentation = getEventTypeRepresentation(eventConfigurationElement, categoryConfigurationElement, url.toString());
			response.setStatus(HttpServletResponse.SC_OK);
			writeXmlResponse(response, eventTypeRepresentation.toXmlString());
			
		} else {
			// Unknown event types get status 404 and no body.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		}
	
	}

	/**
	 * Yields "<eventSourceURL>/eventTypes/<id>", with the event source URL built by
	 * BaseProcessAreaEventSourcesResource.
	 */
	public static String getEventTypeURL(String repositoryURL, IProcessArea processArea, String eventTypeId) {
		String eventTypeUrl = String.format("%s/%s/%s", //$NON-NLS-1$
				BaseProcessAreaEventSourcesResource.getEventSourceURL(repositoryURL, processArea), "eventTypes", eventTypeId); //$NON-NLS-1$
		return eventTypeUrl;		
	}

	public static boolean isResource(String[] segments) {
		if (isProjectAreaEventType(segments) || isTeamAreaEventType(segments)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Checks the length before reading segments 1 and 3, so shorter paths cannot overrun the
	 * array; segment 0 is not checked here.
	 */
	private static boolean isProjectAreaEventType(String[] segments) {
		if (segments.length == EXPECTED_SEGMENT_LENGTH_PROJECT_AREA && segments[3].equals("eventTypes") && //$NON-NLS-1$
			segments[1].equals("project-areas")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	
	/**
	 * Requires "team-areas" at 3 and "eventTypes" at 5 among exactly 7 segments; segment 1 is not
	 * checked.
	 */
	private static boolean isTeamAreaEventType(String[] segments) {
		if (segments.length == EXPECTED_SEGMENT_LENGTH_TEAM_AREA && segments[5].equals("eventTypes") && //$NON-NLS-1$
			segments[3].equals("team-areas")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}

	/**
	 * Builds the representation of an event type from its configuration elements.
	 * @param eventConfigurationElement eventConfigurationElement
	 * @param categoryConfigurationElement categoryConfigurationElement
	 * @param url url
	 * @return the representation for an event type
	 */
	private EventTypeRepresentation getEventTypeRepresentation(
			IConfigurationElement eventConfigurationElement,
			IConfigurationElement categoryConfigurationElement, String url) {
		EventTypeRepresentation eventTypeRepresentation = new EventTypeRepresentation();
		eventTypeRepresentation.typeId = eventConfigurationElement.getAttribute("id"); //$NON-NLS-1$
		  String name = eventConfigurationElement.getAttribute("name"); //$NON-NLS-1$
		  // Falls back to the type id when the element has no name attribute.
		  if (name == null){
			  name = eventTypeRepresentation.typeId;
		  }
		  eventTypeRepresentation.name = name;
		  eventTypeRepresentation.url = url;
		  if (categoryConfigurationElement != null) {
			  eventTypeRepresentation.category = categoryConfigurationElement.getAttribute("name"); //$NON-NLS-1$
		  }
		  IConfigurationElement[] childElements = eventConfigurationElement
		    .getChildren("description"); //$NON-NLS-1$
		  // Only the first description child is used, and the summary stays unset when there is
		  // none.
		  if (childElements.length > 0) {
		     eventTypeRepresentation.summary = childElements[0].getValue();
		  }
		  return eventTypeRepresentation;
	}
	

}
