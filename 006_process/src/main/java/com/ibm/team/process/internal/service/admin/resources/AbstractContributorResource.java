package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Common functions base on contributer as a resource in process area.
 * 
 */
public abstract class AbstractContributorResource extends AbstractProcessAreaResource {
	protected static final String PROPERTY_CONTRIBUTOR = "contributor"; //$NON-NLS-1$

	/**
	 * Segment positions of the user id in the relative URI, counted after the process area
	 * segments.
	 */
	protected static final int CONTRIBUTOR_SEGMENT_INDEX_PROJECT_AREA_BASED = 4;
	protected static final int CONTRIBUTOR_SEGMENT_INDEX_TEAM_AREA_BASED = 6;

	/**
	 * Segment positions of the user id counted from the context root, three more than the relative
	 * positions.
	 */
	protected static final int ABSOLUTE_CONTRIBUTOR_SEGMENT_INDEX_PROJECT_AREA_BASED = 7;
	protected static final int ABSOLUTE_CONTRIBUTOR_SEGMENT_INDEX_TEAM_AREA_BASED = 9;

	@Override
	protected boolean addRequestProperties(Map<String, Object> requestProperties, HttpServletRequest request,
			HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		// Property lookups below need the process area already in the map, so the base parsing
		// must succeed first.
		boolean success = super.addRequestProperties(requestProperties, request, response, context);
		if (success) {
			String requestURI = request.getRequestURI();
			// Parse the request
			String[] segments = requestURI.split("/"); //$NON-NLS-1$

			IProcessArea processArea = (IProcessArea) requestProperties.get(PROPERTY_PROCESS_AREA);

			// Indexes are taken on the full request URI, which split on "/" yields a leading empty
			// segment, so the absolute index is reduced by one.
			int contributorSegmentIndex = getContributorSegmentIndexInAbsoluteUri(processArea) - 1;

			IContributorService contributorService = context.getPeerService(IContributorService.class);
			// An index past the end of the URI throws ArrayIndexOutOfBoundsException here rather
			// than producing a not-found status.
			IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(decodeString(segments[contributorSegmentIndex]));
			// A known user who is neither a member nor an admin under the named container gets the
			// same 404 as an unknown user id.
			if (contributorHandle == null || !isMemberOrAdmin(segments, processArea, contributorSegmentIndex - 1, contributorHandle)) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				success = false;
			} else {
				IRepositoryItemService itemService = context.getPeerService(IRepositoryItemService.class);
				// The complete contributor is stored so subclasses can read it from the map
				// without fetching again.
				IContributor contributor = (IContributor) itemService.fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
				requestProperties.put(PROPERTY_CONTRIBUTOR, contributor);
			}
		}
		return success;
	}
	
	/**
	 * Return the segment index (relative to the URI representing the project area or team area) of the contributor user id
	 * @param processArea The process area
	 * @return the segment index of the contributor user id in the request URI, the returned value depends on 
	 *  the relative segment index on either a full URI or a relative URI (see AbstractResource#handleRequest for details about relative URI).
	 */
	protected int getContributorSegmentIndex(IProcessArea processArea) {
		if (processArea instanceof IProjectArea) {
			return CONTRIBUTOR_SEGMENT_INDEX_PROJECT_AREA_BASED;
		}
		return CONTRIBUTOR_SEGMENT_INDEX_TEAM_AREA_BASED;
	}	
	
	/**
	 * Return the segment index (relative to the full URI) of the contributor user id
	 * @param processArea The process area
	 * @return the absolute segment index of the contributor user id in the request URI, the returned value 
	 *  is relative to a full URI (from the context root) (see AbstractResource#handleRequest for details about relative URI).
	 */	
	protected int getContributorSegmentIndexInAbsoluteUri(IProcessArea processArea) {
		if (processArea instanceof IProjectArea) {
			return ABSOLUTE_CONTRIBUTOR_SEGMENT_INDEX_PROJECT_AREA_BASED;
		}
		return ABSOLUTE_CONTRIBUTOR_SEGMENT_INDEX_TEAM_AREA_BASED;
	}		

	/**
	 * @param segments Request URI segments
	 * @param processArea The process area
	 * @param contributorContainerSegmentIndex The segment index of the string 'members' or 'admins'
	 *      in the request URI
	 * @return true if the contributor is a member or admin of the process area, false otherwise
	 */
	private boolean isMemberOrAdmin(String[] segments, IProcessArea processArea,
			int contributorContainerSegmentIndex, IContributorHandle contributorHandle) {
		// The container segment must match the check: "members" is tested only with hasMember and
		// "admins" only with hasAdministrator.
		if (("members".equals(segments[contributorContainerSegmentIndex]) && processArea //$NON-NLS-1$
				.hasMember(contributorHandle)) || ("admins".equals(segments[contributorContainerSegmentIndex]) && processArea //$NON-NLS-1$
				.hasAdministrator(contributorHandle))) {
			return true;
		}
		return false;
	}

}
