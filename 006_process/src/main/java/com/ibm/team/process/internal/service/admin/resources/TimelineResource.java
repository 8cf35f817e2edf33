/*
 * Serves a single timeline (development line) of a project area as a REST representation. It
 * accepts both the long form "project-areas/<area>/timelines/<id>" and the short form
 * "timelines/<id>". For the short form, the project area is found by fetching the item named in
 * the URI and following its project-area reference; the long form delegates to the superclass.
 * Static helpers build the timeline representation and its short URL, and TimelinesResource also
 * uses them for every entry in a list.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TimelineRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.util.DateUtil;

public class TimelineResource extends AbstractProjectAreaResource {

    /**
     * Segment count of the short form: "timelines" followed by the timeline UUID.
     */
    private static final int EXPECTED_SEGMENTS_SHORT = 2;
    /**
     * Segment count of the long form: "project-areas", the area id, "timelines" and the timeline
     * UUID.
     */
    private static final int EXPECTED_SEGMENTS = 4;


    public TimelineResource(){
	}

	public IProjectArea getProjectArea(String[] segments, HttpServletResponse response,
			IServiceContext cxt) throws TeamRepositoryException {
		// A first segment of "project-areas" marks the long form, which the superclass resolves.
		// Any other first segment goes through the short-form lookup in getProcessArea.
		if(segments.length >= 1 && segments[0].equals("project-areas")){ //$NON-NLS-1$
			return super.getProjectArea(segments, response, cxt);
		} else{
			// A project area is returned directly. Any other non-null process area has its project
			// area fetched completely, and null passes through as null.
			IProcessArea processArea = getProcessArea(segments, response, cxt);
			if(processArea instanceof IProjectArea){
				return (IProjectArea)processArea;
			} else if(processArea != null){
				return (IProjectArea)((IRepositoryItemService) cxt
						.getPeerService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(),
		        		IRepositoryItemService.COMPLETE);
			}
		}
		return null;
	}

	public IProcessArea getProcessArea(String[] segments, HttpServletResponse response,
			IServiceContext cxt) throws TeamRepositoryException {
		if(segments.length >= 1 && segments[0].equals("project-areas")){ //$NON-NLS-1$
			return super.getProcessArea(segments, response, cxt);
		} else{
			// In the short form the second segment is the timeline UUID, which is checked before
			// use.
			String id = segments[1];
			if(id != null){
				validateUuid(id, "AbstractProcessAreaResource.0", id, response); //$NON-NLS-1$
			}
			// Builds a handle from that UUID, fetches the item completely and continues only when
			// the item is a development line.
			IProcessItemHandle pia = (IProcessItemHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(id), null);
			IProcessItem processItem = (IProcessItem)((IRepositoryItemService) cxt
					.getPeerService(IRepositoryItemService.class)).fetchItem(pia,
			        		IRepositoryItemService.COMPLETE);
			if(processItem instanceof IDevelopmentLine){
				// Returns the development line's project area, fetched completely. Any other kind
				// of item falls through to null.
				return (IProjectArea)((IRepositoryItemService) cxt
						.getPeerService(IRepositoryItemService.class)).fetchItem(((IDevelopmentLine)processItem).getProjectArea(),
				        		IRepositoryItemService.COMPLETE);
			}
		}
		return null;
	}

	protected AbstractRepresentation doGet(String[] segments,
			IProjectArea projectArea,
			HttpServletRequest request, HttpServletResponse response, 
			IRestServiceContext cxt)
			throws TeamRepositoryException {
		// The timeline UUID is always the last segment, which holds for both the long and the
		// short form.
		String id = segments[segments.length - 1];
		//Validate that the id is a UUID
		validateUuid(id, "TimelineResource.0", id, response); //$NON-NLS-1$

		IDevelopmentLineHandle timeLineHandle = (IDevelopmentLineHandle)IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(id), null);
		IDevelopmentLine timeLine;
		try{
			timeLine = (IDevelopmentLine)((IRepositoryItemService) cxt
	        		.getPeerService(IRepositoryItemService.class))
	        		.fetchItem(timeLineHandle, IRepositoryItemService.COMPLETE);
		} catch(ItemNotFoundException e){
			// A timeline UUID unknown to the repository produces a null representation instead of
			// an exception.
			return null;
		}

		return TimelineResource.getTimelineRepresentation(projectArea,
				timeLine, cxt);
	}

	public static boolean isResource(String[] uriSegments) {
		// Long form: four segments with "timelines" third, for example
		// "project-areas/<area>/timelines/<id>".
		if(uriSegments.length == EXPECTED_SEGMENTS && TimelinesResource.TIMELINES_SEGMENT.equals(uriSegments[2])){
			return true;
		}
		// Short form: two segments with "timelines" first, for example "timelines/<id>".
		if(uriSegments.length == EXPECTED_SEGMENTS_SHORT && TimelinesResource.TIMELINES_SEGMENT.equals(uriSegments[0])){
			return true;
		}
		return false;
	}

	/**
	 * Fills every field from the already-fetched timeline and the project area. Start and end
	 * dates are set only when present and are formatted as RFC 3339. The modification time uses
	 * the HTTP date format from commons-httpclient. Both the long URL under the project area and
	 * the short process URL are included.
	 */
	public static TimelineRepresentation getTimelineRepresentation(
			IProjectArea projectAreaHandle, IDevelopmentLine timeline,
			IServiceContext cxt) throws TeamRepositoryException {
		TimelineRepresentation tlr = new TimelineRepresentation();
		tlr.id = timeline.getId();
		tlr.label = timeline.getLabel();
		Date startDate = timeline.getStartDate();
		if(startDate != null){
			tlr.startDate = DateUtils.formatTimeRFC3339(startDate);
		}
		Date endDate = timeline.getEndDate();
		if(endDate != null){
			tlr.endDate = DateUtils.formatTimeRFC3339(endDate);
		}
		tlr.url = makeProjectAreasURL(projectAreaHandle, new String[]{ TimelinesResource.TIMELINES_SEGMENT,
				timeline.getItemId().getUuidValue() }, cxt);
		tlr.shortUrl = getShortResourceURLForTimelineHandle(timeline, cxt);

		tlr.archived = timeline.isArchived();
		tlr.modified = DateUtil.formatDate(timeline.modified());
		IDevelopmentLineHandle ph = projectAreaHandle.getProjectDevelopmentLine();
		// The timeline is flagged as the project timeline only when its item id equals the
		// project's own development line; a project without one never flags any timeline.
		if(ph != null && timeline.sameItemId(ph)){
			tlr.projectTimeline=true;	
		}
		//Set uplink to the project area
		tlr.projectAreaUrl = makeProjectAreasURL(projectAreaHandle, cxt);
		//Set uplink to the iterations available on this timeline.
		tlr.iterationsUrl = makeProjectAreasURL(projectAreaHandle, new String[]{ TimelinesResource.TIMELINES_SEGMENT, 
				timeline.getItemId().getUuidValue(), "iterations" }, cxt); //$NON-NLS-1$

		// Attaches the access-context URI that the process service derives from the project area's
		// UUID.
		IProcessService processService = (IProcessService)cxt.getPeerService(IProcessService.class);
		tlr.accessContext = processService.getAccUriForProject(projectAreaHandle.getItemId().getUuidValue());
		return tlr;
	}

    /**
     * Rejects a null argument with an IllegalArgumentException whose message names the parameter.
     */
    private static void validateParameter(String parameterName, Object parameterValue) {
        if (parameterValue == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("IterationResource.1"), parameterName)); //$NON-NLS-1$
        }
    }



	/**
     * Get a short URL for the specified timeline.
     *
     * @param timelineHandle The handle of the timeline to retrieve the URL for.  This parameter must not be <code>null</code>
     * @param cxt The service context to use.  This parameter must not be <code>null</code>
     * @return The URL for the timeline, based on the repository address associated with the specified
     * service context (cxt).
     */
    public static String getShortResourceURLForTimelineHandle(IDevelopmentLineHandle timelineHandle, IServiceContext cxt) {
        // Both arguments are checked before any URL building, so a null fails fast with the
        // parameter name rather than a NullPointerException.
        validateParameter("timelineHandle", timelineHandle); //$NON-NLS-1$
        validateParameter("cxt", cxt); //$NON-NLS-1$
        StringBuilder urlBuilder = new StringBuilder();
        // Produces "<repository URL>/process/timelines/<timeline UUID>", which does not depend on
        // the project area.
        urlBuilder.append(cxt.getTeamRepositoryURL()).append('/')
            .append("process").append('/')  //$NON-NLS-1$
            .append(TimelinesResource.TIMELINES_SEGMENT).append('/')
        	.append(timelineHandle.getItemId().getUuidValue());
        return urlBuilder.toString();
    }

}
