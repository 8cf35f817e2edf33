/*
 * Serves GET for a single history detail of a process area. isResource accepts paths of six or
 * eight segments with "history-detail" at index 2 or 4, and the three helper methods read the last
 * three segments as item id, state id and type. doGet passes these, together with the process area
 * and the segment array taken from requestProperties, to the shared ItemHistory instance, which
 * builds the representation.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.service.history.ItemHistory;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The history detail resource interface implementation.
 */
public class HistoryDetailResource extends AbstractProcessAreaResource {
    
	/**
	 * Both shapes end in three value segments after the resource name and any segments in between.
	 */
	private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 6;
	private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 8;
    
	public final static String HISTORY_DETAIL_SEGMENT = "history-detail"; //$NON-NLS-1$
	

    public static boolean isResource(String[] segments)
    {
          if (segments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED && segments[2].equals(HISTORY_DETAIL_SEGMENT))
          {
                return true;
          }
          if (segments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED && segments[4].equals(HISTORY_DETAIL_SEGMENT))
          {
                return true;
          }
          return false;
    }
    
    /**
     * Counted from the end, so both shapes work: with six segments this is index 3, with eight it
     * is index 5.
     */
    public static String itemIdSegment(String[] segments) {
        return segments[segments.length - 3];
    }
    
    /**
     * Index 4 for six segments, index 6 for eight.
     */
    public static String stateIdSegment(String[] segments) {
        return segments[segments.length - 2];
    }
    
    /**
     * Index 5 for six segments, index 7 for eight.
     */
    public static String typeSegment(String[] segments) {
        return segments[segments.length - 1];
    }

	@Override
	protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest req, HttpServletResponse resp, IRestServiceContext context) throws TeamRepositoryException {

		IProcessArea processArea = (IProcessArea) requestProperties.get("processArea");//$NON-NLS-1$
		String[] segments = (String[])requestProperties.get("segments");//$NON-NLS-1$
		// Any lookup or not-found handling for these ids happens inside historyDetailRequest.
		return ItemHistory.INSTANCE.historyDetailRequest(processArea, itemIdSegment(segments), stateIdSegment(segments), typeSegment(segments), context);
	}
}
