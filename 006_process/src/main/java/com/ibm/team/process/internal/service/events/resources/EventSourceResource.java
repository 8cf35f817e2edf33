/*
 * Serves GET for the event source of a single process area. A three-segment path resolves a
 * project area from segment 2; any other path resolves a team area from segment 4. The base class
 * builds the representation, which is written as XML with status 200.
 */
package com.ibm.team.process.internal.service.events.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.rest.representations.event.EventSourceRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EventSourceResource extends BaseProcessAreaEventSourcesResource {
	private static final int EXPECTED_SEGMENTS = 5;

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) 
	  throws TeamRepositoryException {
		String[] segments = relativeUri.split("/"); //$NON-NLS-1$
		IProcessArea processArea = null;
		// "eventSources/project-areas/<uuid>" splits into 3 segments; the team form
		// "eventSources/project-areas/<pa>/team-areas/<ta>" splits into 5.
		if (segments.length == 3){
			processArea = getProjectArea(segments[2],context);
		} else {
			processArea = getTeamArea(segments[4],context);
		}
		EventSourceRepresentation representation =  getEventSourceRepresentation(processArea,context);
		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, representation.toXmlString());
	}
		
	public static boolean isResource(String[] uriSegments) {
		if (!uriSegments[0].equals("eventSources")) //$NON-NLS-1$
			return false;
		
		// The team-area form checks only segment 3, and the project-area form only segment 1,
		// beyond the leading "eventSources".
		if ((uriSegments.length == 5 && "team-areas".equals(uriSegments[3])) || //$NON-NLS-1$
		    (uriSegments.length == 3 && "project-areas".equals(uriSegments[1]))) //$NON-NLS-1$
			return true;
		
		return false;
	}
	
}
