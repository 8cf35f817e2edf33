/*
 * Serves a GET request that lists event types declared as "configurationPoints" extensions of the
 * process service in the extension registry. get sorts the registry elements into event elements
 * and a category map keyed by id. It adds projectEvent elements only when the URI is a project
 * area event types path. getEventTypesRepresentation turns each collected event into a
 * representation with id, display name, URL, category name and summary, and the result is written
 * back as XML with status 200. The static isResource check lets a dispatcher recognise the two
 * path shapes this resource accepts.
 */
package com.ibm.team.process.internal.service.events.resources;

import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.event.EventTypeRepresentation;
import com.ibm.team.process.internal.common.rest.representations.event.EventTypesRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.Resource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Reads in the static event configuration and responds with the set of event types available.
 */
public class EventTypesResource extends Resource {

    /**
     * Counts of relativeUri split on "/": a project area path has "project-areas" at index 1 and
     * "eventTypes" at index 3, and a team area path has "team-areas" at index 3 and "eventTypes"
     * at index 5.
     */
    public static final int EXPECTED_SEGMENT_LENGTH_PROJECT_AREA = 4;
    public static final int EXPECTED_SEGMENT_LENGTH_TEAM_AREA  = 6;

    public static final String TAG_PROJECT_EVENT = "projectEvent";

    public static final String TAG_EVENT = "event";

    public static final String TAG_CATEGORY = "category";

    public static final String ATTRIBUTE_ID = "id";

    public static final String ATTRIBUTE_CATEGORY_ID = "categoryId";

    public static final String ATTRIBUTE_NAME = "name";

    public static final String ELEMENT_DESCRIPTION = "description";

    @Override
    public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response,
            IRestServiceContext context) throws TeamRepositoryException {
        // The segments only decide whether projectEvent elements are included; a team area request
        // still gets the plain event elements.
        String[] segments = relativeUri.split("/");

        IConfigurationElement[] configurationElements = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", "configurationPoints");

        List <IConfigurationElement> eventConfigurationElements = new ArrayList <IConfigurationElement> ();
        // Events refer to categories by categoryId, so categories are indexed by their id; a later
        // category with the same id replaces an earlier one.
        Map<String, IConfigurationElement> categoryMap = new HashMap(); // categoryid-->category element
        IConfigurationElement configurationElement;
        boolean isProjectAreaEventTypes =  isProjectAreaEventTypes(segments);
        for (int i = 0; i < configurationElements.length; i++) {
            configurationElement = configurationElements[i];
            // Elements without an id are logged with their extension point, namespace, attribute
            // and element name and then skipped, so every collected event has a non-null typeId.
            if (configurationElement.getAttribute(ATTRIBUTE_ID) == null) {
                context.getLog().error(
                        NLS.bind(Messages.getServerString("EventTypeResource.0"), new Object[] {
                                configurationElement.getDeclaringExtension().getExtensionPointUniqueIdentifier(),
                                configurationElement.getNamespaceIdentifier(),
                                ATTRIBUTE_ID, configurationElement.getName() }));
                continue;
            }

            // Elements with any other name are ignored, and so are projectEvent elements for team
            // area requests.
            if (TAG_EVENT.equals(configurationElement.getName())) {
                eventConfigurationElements.add(configurationElement);
            } else if (TAG_CATEGORY.equals(configurationElement.getName())) {
                categoryMap.put(configurationElement.getAttribute(ATTRIBUTE_ID), configurationElement);
            } else if (isProjectAreaEventTypes && TAG_PROJECT_EVENT.equals(configurationElement.getName())) {
                eventConfigurationElements.add(configurationElement);
            }
        }

        // The base ends in "/" so each event URL is the base plus the type id, e.g. repository URL
        // R, relativeUri "a/project-areas/p/eventTypes" and id "e" give
        // "R/process-events/a/project-areas/p/eventTypes/e".
        StringBuffer baseUrl = new StringBuffer (context.getTeamRepositoryURL());
        baseUrl.append("/");
        baseUrl.append("process-events");
        baseUrl.append("/");
        baseUrl.append(relativeUri);
        baseUrl.append("/");

        EventTypesRepresentation eventTypesRepresentation = getEventTypesRepresentation(eventConfigurationElements, categoryMap,
                baseUrl.toString());

        // send back the list
        response.setStatus(HttpServletResponse.SC_OK);
        writeXmlResponse(response, eventTypesRepresentation.toXmlString());

    }

    /**
     * Accepts either the project area or the team area event types path; every other segment array
     * is rejected.
     */
    public static boolean isResource(String[] segments) {
        if (isProjectAreaEventTypes(segments))
            return true;

        if (isTeamAreaEventTypes(segments))
            return true;

        return false;
    }

    private static boolean isProjectAreaEventTypes(String[] segments) {
        // The length test comes first, so the index lookups cannot run past the end of a shorter
        // array.
        if (segments.length == EXPECTED_SEGMENT_LENGTH_PROJECT_AREA && segments[3].equals("eventTypes") && segments[1].equals("project-areas")) {
            return true;
        }
        return false;
    }

    private static boolean isTeamAreaEventTypes(String[] segments) {
        if (segments.length == EXPECTED_SEGMENT_LENGTH_TEAM_AREA  && segments[5].equals("eventTypes") && segments[3].equals("team-areas")) {
            return true;
        }
        return false;
    }

    private EventTypesRepresentation getEventTypesRepresentation(List<IConfigurationElement> eventConfigurationElements, Map<String, IConfigurationElement> categoryMap,
            String baseUrl) {
        EventTypesRepresentation eventTypesRepresentation = new EventTypesRepresentation();
        // The array is sized to the list and filled in list order through the counter i; an empty
        // list yields an empty array.
        eventTypesRepresentation.eventTypes = new  EventTypeRepresentation[eventConfigurationElements.size()];
        IConfigurationElement configurationElement;
        EventTypeRepresentation eventTypeRepresentation;

        Iterator <IConfigurationElement> eventConfigurationElementsItr = eventConfigurationElements.iterator();

        int i= 0;
        while (eventConfigurationElementsItr.hasNext()) {
            configurationElement =  eventConfigurationElementsItr.next();
            eventTypeRepresentation = new EventTypeRepresentation();
            eventTypeRepresentation.typeId = configurationElement.getAttribute(ATTRIBUTE_ID);

            String name = configurationElement.getAttribute(ATTRIBUTE_NAME);
            // An event without a name attribute is shown by its id.
            if (name == null)
                name = eventTypeRepresentation.typeId;

            eventTypeRepresentation.name = name;
            eventTypeRepresentation.url = baseUrl + eventTypeRepresentation.typeId;

            // determine category
            String categoryId = configurationElement.getAttribute(ATTRIBUTE_CATEGORY_ID);
            // The category stays unset when the event has no categoryId or names a category that
            // was not collected; otherwise it takes that category's name attribute.
            if (categoryId != null && categoryMap.get(categoryId) != null) {
                eventTypeRepresentation.category = categoryMap.get(categoryId).getAttribute(ATTRIBUTE_NAME);
            }

            // get description
            IConfigurationElement[] childElements = configurationElement.getChildren(ELEMENT_DESCRIPTION);
            // Only the first description child supplies the summary; with none, summary is left
            // unset.
            if (childElements.length > 0) {
                eventTypeRepresentation.summary = childElements[0].getValue();
            }
            eventTypesRepresentation.eventTypes[i++] = eventTypeRepresentation;
        }
        return eventTypesRepresentation;
    }
}
