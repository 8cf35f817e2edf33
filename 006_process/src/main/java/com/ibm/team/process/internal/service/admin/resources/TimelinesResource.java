/*
 * Lists the timelines of one project area for "project-areas/<area>/timelines". Each development
 * line handle of the area is fetched completely and converted with TimelineResource's shared
 * representation builder. Archived timelines are left out unless includeArchived is true.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TimelineRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TimelinesRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TimelinesResource extends AbstractProjectAreaResource {

    /**
     * Path segment shared with TimelineResource for URI matching and URL building.
     */
    public static final String TIMELINES_SEGMENT = "timelines"; //$NON-NLS-1$
    private static final int EXPECTED_SEGMENTS = 3;


	public TimelinesResource(){
	}

	protected AbstractRepresentation doGet(String[] segments,
			IProjectArea projectAreaHandle,
			HttpServletRequest request, HttpServletResponse response, 
			IRestServiceContext cxt)
			throws TeamRepositoryException {
		// Only "true" in any letter case includes archived timelines; a missing parameter excludes
		// them.
		boolean isArchived = Boolean.parseBoolean(request.getParameter("includeArchived")); //$NON-NLS-1$
		TimelinesRepresentation tls = new TimelinesRepresentation();
		IDevelopmentLineHandle[] ts = projectAreaHandle.getDevelopmentLines();
		// With no development lines the timelines field is never assigned, so the representation
		// keeps its default value.
		if(ts != null && ts.length > 0){
			LinkedList<TimelineRepresentation> trs = new LinkedList<TimelineRepresentation>();
			for(int i = 0; i < ts.length; i++){
				IDevelopmentLineHandle th = ts[i];
				// Each timeline is fetched in its own repository call, one per handle of the area.
				IDevelopmentLine timeLine = (IDevelopmentLine)((IRepositoryItemService) cxt
		        		.getPeerService(IRepositoryItemService.class))
		        		.fetchItem(th, IRepositoryItemService.COMPLETE);
				if(isArchived || !timeLine.isArchived()){
					trs.add(TimelineResource.getTimelineRepresentation(projectAreaHandle, timeLine, cxt));
				}
			}
			tls.timelines = (TimelineRepresentation[])trs.toArray(new TimelineRepresentation[trs.size()]);
		}
		return tls;
	}

	public static boolean isResource(String[] uriSegments) {
		// Matches exactly three segments with "timelines" third, for example
		// "project-areas/<area>/timelines".
		if(uriSegments.length == EXPECTED_SEGMENTS && TIMELINES_SEGMENT.equals(uriSegments[2])){
			return true;
		}
		return false;
	}

}
