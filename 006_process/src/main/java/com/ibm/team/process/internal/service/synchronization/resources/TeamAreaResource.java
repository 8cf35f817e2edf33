/*
 * Team-area resource built on the shared top-level-item base class, with writing disabled. post is
 * overridden to answer 405 without reading the body. GET maps the fetched team area to a
 * representation with ProcessItemToRepresentationMapper. The part-mapping and empty-representation
 * hooks are still supplied for the base class, in the same way as for the other top-level items.
 */
package com.ibm.team.process.internal.service.synchronization.resources;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants;
import com.ibm.team.process.internal.service.synchronization.mapping.ProcessItemToRepresentationMapper;
import com.ibm.team.process.internal.service.synchronization.mapping.RepresentationToProcessItemMapper;
import com.ibm.team.process.internal.service.synchronization.representations.TeamAreaRepresentation;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The base class supplies the request handling; this class provides the team-area hooks and
 * refuses POST.
 */
public class TeamAreaResource extends AbstractTopLevelItemSynchronizationResource {

	@Override
	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response,
			IServiceContext context) throws TeamRepositoryException {
		// Any POST to a team-area URI is answered with 405, and nothing from the request is read
		// or mapped.
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	@Override
	protected AbstractRepresentation createEmptyRepresentation() {
		// The representation type built here must match the cast in doProcessItemPart.
		return new TeamAreaRepresentation();
	}
	
	@Override
	protected AbstractRepresentation doGet(String[] segments, IProcessItem processItem, HttpServletRequest request,
			HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		// The cast requires the item the base class passes in to be a team area.
		return new ProcessItemToRepresentationMapper().toRepresentation(
				SynchronizationConstants.Method.GET, (ITeamArea) processItem, null, context);
	}

	@Override
	protected IProcessItem[] doProcessItemPart(SynchronizationConstants.Method method, AbstractRepresentation representation,
			HttpServletRequest request, HttpServletResponse response, IServiceContext context, HashMap<String, IContent> partToContentMap)
			throws TeamRepositoryException {
		// Safe only because the representation came from createEmptyRepresentation.
		TeamAreaRepresentation teamAreaRepresentation = (TeamAreaRepresentation) representation;
		// The method, the client's ETag and the uploaded parts are passed on to the mapper.
		IProcessItem[] processItems = new RepresentationToProcessItemMapper().toProcessItems(method,
				teamAreaRepresentation, getETag(request), partToContentMap, null, context);
		return processItems;
	}
	
	/**
	 * Unlike the project-area and process-definition checks, there is no exact-match branch, so
	 * even a bare "team-area" matches only when the segments number exactly two.
	 */
	public static boolean isResource(String uri, String[] segments) {
		if (uri.startsWith("team-area") && (segments.length == 2)) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	
}
