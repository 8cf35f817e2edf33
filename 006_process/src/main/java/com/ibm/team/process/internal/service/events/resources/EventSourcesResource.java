/*
 * Serves GET for lists of event sources, one entry per process area. The bare path "eventSources"
 * lists either the single project area named by the "context" query parameter or every project
 * area carrying the request's owning application key. A four-segment team-areas path lists the
 * root team areas of a project area; the six-segment form lists the direct child team areas of one
 * team area. Each area is turned into an EventSourceRepresentation, and the results are wrapped in
 * an EventSourcesRepresentation and written as XML with status 200. Any exception inside the main
 * block goes to ErrorUtils.handleUnknownException.
 */
package com.ibm.team.process.internal.service.events.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.representations.event.EventSourceRepresentation;
import com.ibm.team.process.internal.common.rest.representations.event.EventSourcesRepresentation;
import com.ibm.team.process.internal.service.jfs.utils.ErrorUtils;
import com.ibm.team.process.internal.service.jfs.utils.ServiceLogger;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.LogFactory;

public class EventSourcesResource extends BaseProcessAreaEventSourcesResource {
	protected static final ServiceLogger logger = new ServiceLogger(LogFactory.getLog(EventSourcesResource.class));
	public static final String QUERY_STRING_CONTEXT = "context"; //$NON-NLS-1$
	
	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) 
	  throws TeamRepositoryException {
		// This call sits outside the try block, so anything it throws is not routed through
		// ErrorUtils.
		String owningApplicationKey = this.getOwningApplicationKey(request,response,context);
		String[] segments = relativeUri.split("/"); //$NON-NLS-1$
		List<EventSourceRepresentation> eventSourceReps = new ArrayList<EventSourceRepresentation>();
		List<IProcessArea> processAreas = new ArrayList<IProcessArea>();
		try {
		if (relativeUri.equals("eventSources")) { //$NON-NLS-1$
			String contextURL = request.getParameter(QUERY_STRING_CONTEXT);
			if (contextURL != null){
				// If a context parameter is present but fails this check, no area is added and the
				// caller gets a 200 with an empty list.
				if (this.isValidConext(contextURL, context.getTeamRepositoryURL())) {
					// The project area UUID is the text after the last slash:
					// ".../process/project-areas/_abc" gives "_abc".
					String projectAreaUUID = contextURL.substring(contextURL.lastIndexOf("/")+1);  //$NON-NLS-1$			
					validateUuid(projectAreaUUID, "EventSourcesResource.0", projectAreaUUID, response); //$NON-NLS-1$			
					processAreas.add(getProjectArea(projectAreaUUID,context));
				}
			} else {
				processAreas.addAll(getProjectAreas(owningApplicationKey,context));	
			}		
		} else {
			// "eventSources/project-areas/<pa>/team-areas" has 4 segments, and segment 2 is the
			// project area UUID.
			if (segments.length == 4) { 
			   processAreas.addAll(getTeamAreasFromProjectArea(segments[2], context));
			} else {
			  // The only other shape that isResource accepts is
			  // "eventSources/project-areas/<pa>/team-areas/<ta>/team-areas", with the parent team
			  // area at segment 4.
			  processAreas.addAll(getTeamAreasFromTeamArea(segments, context));
			}	
		}		
		for (int i =0; i < processAreas.size(); i++) {
			eventSourceReps.add(getEventSourceRepresentation(processAreas.get(i),context));
		}
		// encode it
		EventSourcesRepresentation representation = new EventSourcesRepresentation();
		// With no areas, the array is empty and the response still has status 200.
		representation.eventSources = eventSourceReps.toArray(new EventSourceRepresentation[0]);		
		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, representation.toXmlString());
		} catch (Exception e) {
	          ErrorUtils.handleUnknownException(request,response,e);
		}
	}
	 
	/**
	 * Builds a handle for the team area in segment 4 without a state id, and asks the project
	 * area's team hierarchy for its direct children, one level deep only.
	 */
	private List<IProcessArea> getTeamAreasFromTeamArea(String[] segments,IServiceContext context) throws TeamRepositoryException {
		ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(segments[4]),null);
		IProjectArea projectsArea = (IProjectArea) getProjectArea(segments[2],context);
		Set areaHandles = projectsArea.getTeamAreaHierarchy().getChildren(teamAreaHandle);
		IItemHandle [] teamAreaHandles = (IItemHandle[]) areaHandles.toArray(new IItemHandle[areaHandles.size()]);
		return getTeamAreas(teamAreaHandles,context);
	}
	
	private List<IProcessArea> getTeamAreasFromProjectArea(String projectAreaId,IServiceContext context) throws TeamRepositoryException {
		IProjectArea projectArea = (IProjectArea) getProjectArea(projectAreaId,context);
        // Only the top-level team areas of the project area's hierarchy are returned, not their
        // descendants.
        Set areaHandles = projectArea.getTeamAreaHierarchy().getRoots();
        IItemHandle [] teamAreaHandles = (IItemHandle[]) areaHandles.toArray(new IItemHandle[areaHandles.size()]);
        return getTeamAreas(teamAreaHandles,context);
    }
	
	/**
	 * Fetches the complete team area items for the given handles through a fetch iterator and
	 * casts each to ITeamArea; an empty handle array yields an empty list.
	 */
	private List<IProcessArea> getTeamAreas(IItemHandle [] teamAreaHandles,IServiceContext context) throws TeamRepositoryException {
		List<IProcessArea> teamAreas = new ArrayList<IProcessArea>();
		IRepositoryItemService service = (IRepositoryItemService)context.getPeerService(IRepositoryItemService.class);
		IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, teamAreaHandles, IRepositoryItemService.COMPLETE);
		while (iterator.hasNext()) {
			teamAreas.add((ITeamArea)iterator.next());
        }
        return teamAreas;
    }
	
	/**
	 * Queries project areas whose owningApplicationKey equals the given key and fetches each
	 * matching item in full, one page of at most 100 handles at a time.
	 */
	private List<IProcessArea> getProjectAreas(final String owningApplicationKey, final IServiceContext context) throws TeamRepositoryException {
		IQueryService queryService = (IQueryService) context.getPeerService(IQueryService.class);
		List<IProcessArea> projectAreas = new ArrayList<IProcessArea>();
		IItemQueryPage page = null;
	  BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
	  IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
	  
	  IPredicate predicate = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT.owningApplicationKey()._eq(owningApplicationKey);
    query.filter(predicate);    
    page= queryService.queryItems(query,IQueryService.EMPTY_PARAMETERS,100);
    // When nothing matches, no items are fetched and an empty list is returned.
    if (page.getResultSize() > 0){ 
       IRepositoryItemService service = (IRepositoryItemService)context.getPeerService(IRepositoryItemService.class);
       List handles = page.getItemHandles();
       IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
       while (iterator.hasNext()) {
           projectAreas.add((IProjectArea)iterator.next());
       }
       // Later pages come from the page token and the next start position; for example, 250
       // matches are read as pages of 100, 100 and 50.
       while (page.hasNext()) { 
        page =  (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 100);
        handles = page.getItemHandles();
        iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) handles.toArray(new IItemHandle[handles.size()]), IRepositoryItemService.COMPLETE);
        while (iterator.hasNext()) {
          projectAreas.add((IProjectArea)iterator.next());
        }
       }
     }         
     return projectAreas;
    }
    
	
	/**
	 * Accepts three shapes: 4 segments with "project-areas" at 1 and "team-areas" at 3; 6 segments
	 * with "project-areas" at 1 and "team-areas" at 3 and 5; or the URI exactly equal to
	 * "eventSources". The length is tested before any index is read.
	 */
	public static boolean isResource(String[] uriSegments, final String uri) {	
		if ((uriSegments.length == 4 && "team-areas".equals(uriSegments[3]) && "project-areas".equals(uriSegments[1])) || //$NON-NLS-1$ //$NON-NLS-2$
		    (uriSegments.length == 6 && "project-areas".equals(uriSegments[1]) && "team-areas".equals(uriSegments[3])  && "team-areas".equals(uriSegments[5])) //$NON-NLS-1$ //$NON-NLS-2$
		     || uri.equals("eventSources")) { //$NON-NLS-1$		
			return true;
		}
		return false;
	}
	// url has to be the teams's process server
	private boolean isValidConext(String url, String teamRepositoryUrl) {
	  StringBuffer baseUrl = new StringBuffer(teamRepositoryUrl);
	  baseUrl.append("/"); //$NON-NLS-1$
	  baseUrl.append("process"); //$NON-NLS-1$
	  baseUrl.append("/"); //$NON-NLS-1$
	  if (url.indexOf(baseUrl.toString()) != -1) {
		    String relativeUri = url.replaceFirst(baseUrl.toString(), ""); //$NON-NLS-1$
		    String[] segments = relativeUri.split("/"); //$NON-NLS-1$
		    if (segments.length == 2 && segments[0].equals("project-areas")) //$NON-NLS-1$
		    	return true;
		    return false;
	  }
	  return false;
	}

}
