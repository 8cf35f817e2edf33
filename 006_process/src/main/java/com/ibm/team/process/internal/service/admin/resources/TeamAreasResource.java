package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TeamAreaCreationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TeamAreaRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TeamAreasRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * GET method for the process admin service that supports returning a list of {@link ITeamArea} objects that belong to 
 * a particular ProjectArea. A GET on this URL will return back TeamArea information whether or not the user is a 
 * member or not.
 * </p>
 * <p>
 * The optional query parameter 'includeArchived' can be specified on the URL to denote that the resulting TeamAreas
 * returned can include archived TeamAreas. With out this query parameter, or if it is set to false, a GET of this 
 * URL will only return non-archived TeamAreas.
 * </p>
 * <p>
 * The optional query parameter 'hasMember' can be specified on the URL with a URL for the member of the project area being queried.
 * GET calls with the 'hasMember' parameter will only return TeamArea objects that have that member in their TeamArea.members list.
 * </p>
 */
public class TeamAreasResource extends AbstractProjectAreaResource {
	
	private static final int EXPECTED_SEGMENTS = 3;
	public static final String TEAM_AREAS_SEGMENT = "team-areas";

	/*
	 * URL must have three segments, the last being team-areas
	 */
	public static boolean isResource(String[] uriSegments) {
		// The third segment decides the match; an array of any other length, even one ending in
		// team-areas, is rejected.
		if(uriSegments.length == EXPECTED_SEGMENTS && TEAM_AREAS_SEGMENT.equals(uriSegments[2])) {
			return true;
		}
		return false;
	}
	
	@Override
	protected AbstractRepresentation doGet(String[] segments, IProjectArea projectArea, HttpServletRequest request, 
			HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
		boolean includeArchived = Boolean.parseBoolean(request.getParameter("includeArchived"));
		String userUrl = request.getParameter("hasMember");
		//if the user specified by the url is not found this returns a blank IContributorHandle
		//if the user doesn't specify the url this returns null. 
		List<ITeamArea> teamAreas = getTeamAreas(projectArea, context, includeArchived, getMember(userUrl,context));
		TeamAreasRepresentation teamAreasRepresentation = new TeamAreasRepresentation();
		List<TeamAreaRepresentation> teamAreaRepList = new ArrayList<TeamAreaRepresentation>();
		// Each team area is turned into its representation in the order the project area lists
		// them.
		for (Object obj : teamAreas) {
			ITeamArea teamArea = (ITeamArea)obj;
			teamAreaRepList.add(TeamAreaResource.getTeamAreaRepresentation(projectArea, teamArea, context));
		}
		// An empty result still gives a zero-length array, never null.
		teamAreasRepresentation.teamAreas = teamAreaRepList.toArray(new TeamAreaRepresentation[0]); 
		return teamAreasRepresentation;
	}
	
	@Override
	protected void doPost(Map<String,Object> requestProperties, HttpServletRequest request, 
			HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		
		TeamAreaCreationRepresentation representation = new TeamAreaCreationRepresentation();
		try {
			representation.fromXml(getXmlDocument(request.getInputStream()).getDocumentElement());
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("TeamAreasResource.BadXmlData")); //$NON-NLS-1$
			return;
		}
		
		// The item is created before validation, but nothing is saved unless a parent is resolved
		// and saveProcessItems runs.
		ITeamArea teamArea = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
		if (representation.name == null || representation.name.isEmpty()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("TeamAreasResource.NameEmpty")); //$NON-NLS-1$
			return;
		} else {
			teamArea.setName(representation.name);
		}
		
		if (representation.summary != null) {
			teamArea.getDescription().setSummary(representation.summary);
		}
		
		if (representation.description != null) {
            try {
                // Encoding is UTF-8 here to match the "UTF-8" charset given to storeContent3.
                byte[] descBytes = getBytes(representation.description);
                ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
                HashCode contentHashCode = HashCode.createHashCode(descStream);
                // The hash pass read the stream to its end; reset puts it back at the start so
                // storeContent3 stores all the bytes.
                descStream.reset();
                IContent description = ((IContentService) context.getPeerService(IContentService.class)).storeContent3("text/plain", //$NON-NLS-1$
                												  "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, descStream, descBytes.length, null, contentHashCode); //$NON-NLS-1$
                teamArea.getDescription().setDetails(description);
            } catch (IOException e) {
                throw new TeamRepositoryException(e);
            }
		}

		if (representation.parentUrl == null || representation.parentUrl.isEmpty()) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("TeamAreasResource.ParentUrlEmpty")); //$NON-NLS-1$
			return;
		} else if (representation.parentUrl.contains(TeamAreasResource.TEAM_AREAS_SEGMENT)) {
			// A child team area takes its timeline from its parent, so a timeline given here is
			// rejected rather than silently ignored.
			if (representation.timelineUrl != null && (!representation.timelineUrl.isEmpty())) {
				//cannot specify a timeline if the parent is a team area
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				writePlainTextResponse(response, Messages.getClientString("TeamAreasResource.TimelineUrlNotRequired")); //$NON-NLS-1$
				return;
			}
			//if the parent url specifies a team area, get everything we need
			String parentTeamAreaId = representation.parentUrl.substring(representation.parentUrl.indexOf(TEAM_AREAS_SEGMENT) + TEAM_AREAS_SEGMENT.length() + 1);
			ITeamAreaHandle parentTeamAreaHandle = (ITeamAreaHandle)ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parentTeamAreaId), null);
			ITeamArea parentTeamArea = null;
			try {
				parentTeamArea = (ITeamArea)((IRepositoryItemService) 
						context.getPeerService(IRepositoryItemService.class)).fetchItem(parentTeamAreaHandle, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e){
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				writePlainTextResponse(response, NLS.bind(Messages.getClientString("TeamAreasResource.ParentTeamAreaNotFound"), 
						parentTeamAreaId, new Object[] {})); //$NON-NLS-1$
				// The 404 body is written first, then the exception is rethrown so the save never
				// runs.
				throw e;
			}
			
			// The new area joins the parent team area's own project area, which may differ from
			// the project area in the request URL.
			IProjectAreaHandle parentProjectAreaHandle = parentTeamArea.getProjectArea();
			IProjectArea parentProjectArea = (IProjectArea)((IRepositoryItemService) 
					context.getPeerService(IRepositoryItemService.class)).fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
			ITeamAreaHierarchy newHierarchy = parentProjectArea.getTeamAreaHierarchy();
			//add the team area to the tree.
			newHierarchy.addChild(parentTeamAreaHandle, teamArea);
			teamArea.setProjectArea(parentProjectAreaHandle);
			((IProcessService) context.getPeerService(IProcessService.class)).saveProcessItems(new IProcessItem[] {parentProjectArea, teamArea} );
			response.setStatus(HttpServletResponse.SC_CREATED);
		} else if (representation.parentUrl.contains("project-areas")) { //$NON-NLS-1$
			String projectAreaId = representation.parentUrl.substring(representation.parentUrl.indexOf("project-areas") + "project-areas".length() + 1); //$NON-NLS-1$ $NON-NLS-2$
			IProjectAreaHandle parentProjectAreaHandle = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId), null);
			IProjectArea parentProjectArea = null;
			try {
				parentProjectArea = (IProjectArea)((IRepositoryItemService) 
						context.getPeerService(IRepositoryItemService.class)).fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
			} catch (ItemNotFoundException e){
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				writePlainTextResponse(response, NLS.bind(Messages.getClientString("TeamAreasResource.ParentProjectAreaNotFound"), 
						projectAreaId, new Object[] {})); //$NON-NLS-1$
				throw e;
			}
			ITeamAreaHierarchy newHierarchy = parentProjectArea.getTeamAreaHierarchy();
			
			IDevelopmentLineHandle developmentLineHandle = null;
			// A timeline URL without "timelines" is ignored, and the root area is added with no
			// development line.
			if (representation.timelineUrl != null && representation.timelineUrl.contains("timelines")) { //$NON-NLS-1$
				String developmentLineUuid = representation.timelineUrl.substring(representation.timelineUrl.indexOf("timelines") + "timelines".length() + 1); //$NON-NLS-1$ $NON-NLS-2$
				// An empty id, as from a URL ending in "timelines/", leaves the handle null.
				if(developmentLineUuid != null && (!developmentLineUuid.isEmpty())) {
					developmentLineHandle = (IDevelopmentLineHandle)IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(developmentLineUuid), null);
				}
			}
			
			//add the team area to the tree and hook it up to the project area and development line
			newHierarchy.addRoot(teamArea, developmentLineHandle);
			teamArea.setProjectArea(parentProjectAreaHandle);
			((IProcessService) context.getPeerService(IProcessService.class)).saveProcessItems(new IProcessItem[] {parentProjectArea, teamArea} );
			response.setStatus(HttpServletResponse.SC_CREATED);
		} else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("TeamAreasResource.ParentUrlWrong")); //$NON-NLS-1$
			return;
		}
		// Only reached after one of the two create branches; every rejection returns before this.
		String location = makeProcessAreasURL(teamArea, new String[0], context);
		response.setHeader("Location", location); //$NON-NLS-1$
		return;
	}

	private byte[] getBytes(String str) throws UnsupportedEncodingException {
        return str.getBytes("UTF-8"); //$NON-NLS-1$
    }

	/**
	 * Creates a {@link IContributorHandle} object based on the userUrl specified in the GET request.
	 * If the url is null, then null is returned. If the user is not found, a blank IContributorHandle is returned. 
	 * If it's a valid user, a regular IContributorHandle is returned. 
	 *
	 * @param userUrl the url for the user in question
	 * @param context the IServiceContext
	 * @return the IContributorHandle
	 * @throws TeamRepositoryException
	 */
	private IContributorHandle getMember(String userUrl, IServiceContext context) throws TeamRepositoryException {
		IContributorHandle contributorHandle = null;
		if (userUrl != null) {
			// Only the last path segment is used as the user id, so ".../users/jdoe" looks up
			// "jdoe". A URL ending in "/" splits to drop the trailing empty string.
			String[] segments = userUrl.split("/"); //$NON-NLS-1$
			if (segments.length > 0) {
				String memberId = segments[segments.length-1];
				contributorHandle = ((IContributorService) context.getPeerService(IContributorService.class)).fetchContributorByUserId(memberId);
				if (contributorHandle == null) {
					/*
					 * an unknown user yields a blank contributor instead of an error
					 */
					contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItem();
				}
			}
		}
		return contributorHandle;
	}
	
	/**
	 * Helper method that will return the TeamAreas associated with a specific ProjectArea. 
	 * 
	 * @param projectArea - the ProjectArea we're interested in
	 * @param context - backend service context
	 * @param includeArchived - true if the caller wants the method to return archived TeamAreas 
	 * @param member - if non null, uses the contributor specified by this handle to filter out TeamAreas 
	 * 				   the member being queried doesn't belong to.
	 * @return the list of TeamAreas associated with the ProjectArea
	 * @throws TeamRepositoryException
	 */
	private List<ITeamArea> getTeamAreas(IProjectArea projectArea, IServiceContext context, 
			boolean includeArchived, IContributorHandle member) throws TeamRepositoryException {
		List<ITeamArea> teamAreas = new ArrayList<ITeamArea>();
		List teamAreaHandles = projectArea.getTeamAreas();
		for (Object obj : teamAreaHandles) {
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle)obj;
			// Each handle is fully fetched, one repository call per team area.
			ITeamArea teamArea = TeamAreaResource.getTeamArea(teamAreaHandle.getItemId().getUuidValue(), context);
			// Both tests must pass: archived areas are kept only on request, and with a member
			// given only areas holding that member are kept.
			if ((includeArchived || !teamArea.isArchived()) && (member == null || teamArea.hasMember(member))) {
				teamAreas.add(teamArea);
			}
		}
		return teamAreas;
	}
}
