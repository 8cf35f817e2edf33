/*
 * Exposes a single administrator of a project or team area: GET describes them and DELETE removes
 * them from the area's administrators. The parent resolves the area and, from the user id segment,
 * a contributor whose role in the area must match the preceding segment, so doGet and doDelete
 * read ready objects from the property map. getAdminRepresentation builds the admin URL with the
 * same encoded user id the parent decodes, and isResource tells whether a segment array has this
 * shape.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.AdminRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AdminResource extends AbstractContributorResource {

	/**
	 * Segment counts of the two URI shapes; in each, "admins" sits second to last, just before the
	 * user id.
	 */
	private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 4;	
	private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 6;	
		
	@Override
	protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest request,
			HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
		IProcessArea processArea = (IProcessArea) requestProperties.get(PROPERTY_PROCESS_AREA);
		// Already fetched in full and checked by the parent's addRequestProperties, which answers
		// 404 when the user id is unknown or the contributor lacks the role named in the URI.
		IContributor contributor = (IContributor) requestProperties.get(PROPERTY_CONTRIBUTOR);	
		return getAdminRepresentation(context, processArea, contributor);
	}
	
	/**
	 * Fetch the contributor and return its admin representation in the process area
	 * @param segments
	 * @param processArea
	 * @param contributorHandle
	 * @param request
	 * @param response
	 * @param context
	 * @return
	 * @throws TeamRepositoryException
	 */
	protected AbstractRepresentation doGet(String[] segments, IProcessArea processArea, IContributorHandle contributorHandle, 
			HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		
		// An overload rather than an override: it takes a contributor handle, fetches the full
		// item itself and builds the same representation as doGet above.
		IRepositoryItemService itemService = context.getPeerService(IRepositoryItemService.class);
		IContributor contributor = (IContributor) itemService.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);		
		return getAdminRepresentation(context, processArea, contributor);
	}	
	
	@Override
	protected void doDelete(Map<String, Object> requestProperties, HttpServletRequest request,
			HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		IProcessArea processArea = (IProcessArea) requestProperties.get(PROPERTY_PROCESS_AREA);
		IContributor contributor = (IContributor) requestProperties.get(PROPERTY_CONTRIBUTOR);
		
		// Changes go to a working copy, which saveProcessItem persists before 200 is set.
		processArea = (IProcessArea) processArea.getWorkingCopy();
		processArea.removeAdministrator(contributor);
		IProcessService processService = context.getPeerService(IProcessService.class);
		processService.saveProcessItem(processArea);
		response.setStatus(HttpServletResponse.SC_OK);
	}

	public static AdminRepresentation getAdminRepresentation(IServiceContext context, IProcessArea processArea, IContributor contributor)
			throws TeamRepositoryException {
		// The user id is encoded so it forms one URL segment; the parent's decodeString reverses
		// this when that URL is requested.
		String encodedUserId = encodeString(contributor.getUserId());
		AdminRepresentation result = new AdminRepresentation();
		result.url = makeProcessAreasURL(processArea, new String[] {"admins", encodedUserId}, context); //$NON-NLS-1$
		IContributorService contributorService = context.getPeerService(IContributorService.class);
		// userUrl comes from the contributor service and addresses the user, not the admin entry
		// in this area.
		result.userUrl = contributorService.getURIForUserId(contributor.getUserId());		
		return result;
	}
	
	/**
	 * Return true if the URI segments address an admin of a process area
	 * @param uriSegments the URI segments
	 * @return
	 */
	public static boolean isResource(String[] uriSegments) {
		// [a, P, admins, bob] matches the project-area form by length 4 and segments[2]; [a, P,
		// team-areas, T, admins, bob] matches the team-area form by length 6 and segments[4]. Any
		// other length returns false, and each index is read only after its length check passes.
		if ((uriSegments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED) 
				&& uriSegments[EXPECTED_SEGMENTS_PROJECT_AREA_BASED - 2].equals("admins")) { //$NON-NLS-1$
			return true;
		} else if ((uriSegments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED) 
				&& uriSegments[EXPECTED_SEGMENTS_TEAM_AREA_BASED - 2].equals("admins")) { //$NON-NLS-1$
			return true;
		}
		return false;
	}	

}
