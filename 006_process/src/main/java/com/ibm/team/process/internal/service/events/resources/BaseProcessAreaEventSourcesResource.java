/*
 * Shared helpers for resources that describe project and team areas as event sources. Subclasses
 * load an area from a UUID string with getProjectArea or getTeamArea. getEventSourceRepresentation
 * then fills in the area's name, summary, type id and three URLs built by constructURL, and adds a
 * link to child team areas when the area has any. Team area URLs nest under their project area's
 * UUID, so every URL begins with the owning project area.
 */
package com.ibm.team.process.internal.service.events.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.rest.representations.event.EventSourceRepresentation;
import com.ibm.team.process.internal.common.rest.representations.event.EventSourceRepresentation.Reference;
import com.ibm.team.process.internal.service.events.ProcessEventService;
import com.ibm.team.process.internal.service.jfs.BaseJfsResource;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

public abstract class BaseProcessAreaEventSourcesResource extends BaseJfsResource{

	protected IProcessArea getProjectArea(String projectAreaUUID, IServiceContext context) throws TeamRepositoryException {

		IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaUUID), null);
		return (IProcessArea) context.getPeerService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);

	}

	protected IProcessArea getTeamArea(String teamAreaUUID, IServiceContext context) throws TeamRepositoryException {

		ITeamAreaHandle handle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaUUID), null);
		return (ITeamArea) context.getPeerService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	protected EventSourceRepresentation getEventSourceRepresentation(IProcessArea processArea, IServiceContext context) throws TeamRepositoryException {

		EventSourceRepresentation representation = new EventSourceRepresentation();
		representation.name = processArea.getName();
		representation.summary = getSummary(processArea);
		representation.typeId = getTypeId(processArea);
		// For project area P and repository URL R: url = R +
		// "/process-events/eventSources/project-areas/" + P, eventTypes = url + "/eventTypes", and
		// details = R + "/process/project-areas/" + P.
		representation.url = constructURL(processArea, context.getTeamRepositoryURL(), ProcessEventService.SEGMENT_PROCESS_EVENTSOURCE_PROJECT_AREAS);
		representation.eventTypes = constructURL(processArea, context.getTeamRepositoryURL(), ProcessEventService.SEGMENT_PROCESS_EVENTSOURCE_PROJECT_AREAS) + "/" + ProcessEventService.SEGMENT_EVENT_TYPES;
		representation.details = constructURL(processArea, context.getTeamRepositoryURL(), ProcessEventService.SEGMENT_PROCESS_PROJECT_AREAS);

		// children is set only when checkForTeamAreas finds at least one team area; otherwise it
		// is left unset.
		if (checkForTeamAreas(processArea, context)) {
			representation.children = constructFetchTeamAreasURL(representation.url);
		}

		return representation;
	}

	public static String getEventSourceURL(String repositoryURL, IProcessArea processArea) {
		return constructURL(processArea, repositoryURL, ProcessEventService.SEGMENT_PROCESS_EVENTSOURCE_PROJECT_AREAS);
	}
	
	private static String constructURL(IProcessArea processArea, String repoURL, String segment) {

		// Example: project area P gives repoURL + segment + P, and a team area T in P gives
		// repoURL + segment + P + "/team-areas/" + T. segment must end in "/" because the UUID is
		// appended directly.
		String url = repoURL + segment + processArea.getProjectArea().getItemId().getUuidValue();

		if (processArea instanceof ITeamArea) {
			url += "/" + ProcessEventService.SEGMENT_TEAM_AREAS + "/" + processArea.getItemId().getUuidValue();
		}
		return url;
	}

	private String getTypeId(IProcessArea processArea) {
		// The id is the item type's namespace URI, a dot, then the type name.
		String typeId = processArea.getItemType().getNamespaceURI() + "." + processArea.getItemType().getName();
		return typeId;
	}

	/**
	 * For a project area, this checks the roots of its team area hierarchy. For a team area, it
	 * first fetches the owning project area, which holds the hierarchy, and then checks that team
	 * area's direct children.
	 */
	private boolean checkForTeamAreas(IProcessArea processArea, IServiceContext context) throws TeamRepositoryException {

		IProjectArea projectsArea = null;
		IProjectAreaHandle projectsAreaHandle = null;
		Object[] teamAreas = null;
		if (processArea instanceof IProjectArea) {
			projectsArea = (IProjectArea) processArea;
			teamAreas = projectsArea.getTeamAreaHierarchy().getRoots().toArray();
		}
		else {
			projectsAreaHandle = processArea.getProjectArea();
			projectsArea = (IProjectArea) context.getPeerService(IRepositoryItemService.class).fetchItem(projectsAreaHandle, IRepositoryItemService.COMPLETE);
			teamAreas = projectsArea.getTeamAreaHierarchy().getChildren((ITeamAreaHandle) processArea.getItemHandle()).toArray();
		}

		if ( (teamAreas == null) || (teamAreas.length <= 0)) {
			return false;
		}
		else {
			return true;
		}
	}

	private Reference[] constructFetchTeamAreasURL(String url) throws TeamRepositoryException {

		Reference[] children = new Reference[1];
		children[0] = new Reference();
		// For project area P the link is ".../project-areas/P/team-areas"; for team area T in P it
		// is ".../project-areas/P/team-areas/T/team-areas".
		children[0].url = url + "/" + ProcessEventService.SEGMENT_TEAM_AREAS;

		return children;
	}
	
	private String getSummary(IProcessArea processArea) {

		String summary = processArea.getDescription().getSummary();
		// A null summary becomes "", so the representation never gets null from here.
		if (summary == null) {
			summary = "";
		}
		return summary;
	}
}
