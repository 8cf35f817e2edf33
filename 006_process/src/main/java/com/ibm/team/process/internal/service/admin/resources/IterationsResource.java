/*
 * Lists iterations over REST in three URL shapes: the top-level iterations of a timeline, the
 * children of one iteration, and the top-level iterations of the timeline the process server
 * service reports for a team area. isResource and its three private predicates recognise the
 * shapes by segment count and by fixed words at indexes 2, 4 and 6. doGet takes the process area
 * and segments from the request properties and asks getIterationHandles for the handles that fit
 * the shape. It then fetches each one, drops archived iterations unless they were requested, and
 * renders each through IterationResource.getIterationRepresentation.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.IterationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.IterationsRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IterationsResource extends AbstractProcessAreaResource {

    public static final String ITERATIONS_SEGMENT = "iterations"; //$NON-NLS-1$

    /**
     * The timeline and team-area shapes both have five segments, such as project-areas, <pa>,
     * timelines, <tl>, iterations; they differ only in the word at index 2.
     */
    private static final int EXPECTED_SEGMENTS_TIMELINE_BASED = 5; // /timelines/<id>/iterations
    /**
     * Seven segments, with iterations at index 4, the parent UUID at index 5 and children at index
     * 6.
     */
    private static final int EXPECTED_SEGMENTS_ITERATIONS_BASED = 7; // /iterations/<id>/children
    private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 5; // /team-areas/<id>/iterations

    @Override
    protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response,
            IRestServiceContext context) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
        String[] segments = (String[]) requestProperties.get("segments"); //$NON-NLS-1$
        // Boolean.parseBoolean is true only for the text true in any case; an absent or other
        // value leaves archived iterations out.
        boolean includeArchived = Boolean.parseBoolean(request.getParameter("includeArchived")); //$NON-NLS-1$

        IIterationHandle[] iterationHandles = getIterationHandles(segments, processArea, response, context);
        // A null array means the shape matched nothing or an item was not found, and then doGet
        // also returns null; an empty array still yields a representation with no iterations.
        if (iterationHandles != null) {
            IterationsRepresentation iterationsRepresentation = new IterationsRepresentation();

            List<IterationRepresentation> iterationRepresentations = new LinkedList<IterationRepresentation>();
            for (int i = 0; i < iterationHandles.length; i++) {
                // Each handle costs one fetch, since the archived flag and all rendered fields
                // live on the full item.
                IIteration iteration = (IIteration) context.getPeerService(IRepositoryItemService.class)
                        .fetchItem(iterationHandles[i], IRepositoryItemService.COMPLETE);
                if (includeArchived || !iteration.isArchived()) {
                    // All entries use the project area of the request's process area, which
                    // supplies the URL prefix and the access context.
                    iterationRepresentations.add(IterationResource.getIterationRepresentation(processArea.getProjectArea(), iteration, context));
                }
            }
            iterationsRepresentation.iterations = iterationRepresentations.toArray(new IterationRepresentation[iterationRepresentations.size()]);

            return iterationsRepresentation;
        }
        return null;
    }

    private IIterationHandle[] getIterationHandles(String[] uriSegments, IProcessArea processArea, HttpServletResponse response, IServiceContext context)
            throws TeamRepositoryException {
        try {
            // The predicates are tried in the order timeline, children, team area; the timeline
            // and team-area checks cannot both match because index 2 differs.
            if (isTimelineIterations(uriSegments)) {
                String timelineUUID = uriSegments[3];
                validateUuid(timelineUUID, "IterationsResource.0", timelineUUID, response); //$NON-NLS-1$
                IDevelopmentLineHandle timelineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(timelineUUID),
                        null);
                IDevelopmentLine timeline = (IDevelopmentLine) context.getPeerService(IRepositoryItemService.class)
                        .fetchItem(timelineHandle, IRepositoryItemService.COMPLETE);

                // Only the timeline's direct iterations are returned; nested ones are reached
                // through the children URL.
                return timeline.getIterations();
            }

            if (isChildIterations(uriSegments)) {
                String iterationUUID = uriSegments[5];
                validateUuid(iterationUUID, "IterationsResource.1", iterationUUID, response); //$NON-NLS-1$
                IIterationHandle iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(iterationUUID), null);

                IIteration iteration = (IIteration) context.getPeerService(IRepositoryItemService.class)
                        .fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
                // Direct children only, one level down.
                return iteration.getChildren();
            }

            if (isTeamAreaIterations(uriSegments)) {

                // The cast assumes that the process area resolved for a team-areas path is a team
                // area.
                ITeamArea teamArea = (ITeamArea) processArea;

                IDevelopmentLineHandle developmentLineHandle = context.getPeerService(IProcessServerService.class).getDevelopmentLine(teamArea);

                if (developmentLineHandle != null) {
                    IDevelopmentLine developmentLine = (IDevelopmentLine) context.getPeerService(IRepositoryItemService.class).fetchItem(
                            developmentLineHandle, IRepositoryItemService.COMPLETE);

                    return developmentLine.getIterations();
                } else {
                    // A team area with no timeline gets an empty array rather than null, so the
                    // response is an empty representation and not a missing one.
                    return new IIteration[0]; // empty array
                }
            }

        } catch (ItemNotFoundException e) {
            // A UUID naming no timeline or iteration ends in null, the same as an unmatched path.
            return null;
        }
        return null;
    }


    public static boolean isResource(String[] uriSegments) {
        // segments: /timelines/<id>/iterations
        if (isTimelineIterations(uriSegments)) {
            return true;
        }
        // segments: /iterations/<id>/children
        if (isChildIterations(uriSegments)) {
            return true;
        }

        // segments: /team-areas/<id>/iterations
        if (isTeamAreaIterations(uriSegments)) {
            return true;
        }

        return false;
    }

    private static boolean isChildIterations(String[] uriSegments) {
        // Requires exactly seven segments; the words before index 4 are not checked here.
        if (uriSegments.length == EXPECTED_SEGMENTS_ITERATIONS_BASED && ITERATIONS_SEGMENT.equals(uriSegments[4])
                && IterationResource.CHILDREN_SEGMENT.equals(uriSegments[6])) {
            return true;
        }
        return false;
    }

    private static boolean isTimelineIterations(String[] uriSegments) {
        if (uriSegments.length == EXPECTED_SEGMENTS_TIMELINE_BASED && ITERATIONS_SEGMENT.equals(uriSegments[4])
                && "timelines".equals(uriSegments[2])) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

    private static boolean isTeamAreaIterations(String[] uriSegments) {
        if (uriSegments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED && ITERATIONS_SEGMENT.equals(uriSegments[4])
                && "team-areas".equals(uriSegments[2])) { //$NON-NLS-1$
            return true;
        }
        return false;
    }
}
