/*
 * Serves a single iteration over REST and converts between iterations and their URLs. isResource
 * matches a request in one of two forms: a long form, where the iteration UUID follows an
 * iterations segment under a project area's timeline, or a short form of just iterations and a
 * UUID. doGet then fetches the iteration and renders it through getIterationRepresentation. The
 * static helpers build the full URL (project area, timeline, iteration) and the short URL
 * (repository URL plus process/iterations/UUID), and getIterationHandleForResourceURL turns either
 * form back into a fetched iteration. For the short form, getProcessArea and getProjectArea find
 * the owning project area by walking from the iteration to its timeline and then to that
 * timeline's project area.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.IterationRepresentation;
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

/**
 * Shares the iterations segment name with IterationsResource and exposes the children segment that
 * the child-listing URL ends with.
 */
public class IterationResource extends AbstractProjectAreaResource {

    /**
     * Trailing segment of the URL that lists an iteration's child iterations; IterationsResource
     * expects it at index 6.
     */
    public static final String CHILDREN_SEGMENT = "children"; //$NON-NLS-1$

    /**
     * Segment count of the long form, such as project-areas, <pa>, timelines, <tl>, iterations,
     * <id>; index 4 must be iterations and index 5 holds the UUID.
     */
    private static final int EXPECTED_SEGMENTS = 6;
    private static final int EXPECTED_SEGMENTS_SHORT = 2; // /iterations/<id>

    @Override
    protected AbstractRepresentation doGet(String[] segments, IProjectArea projectArea, HttpServletRequest request, HttpServletResponse response,
            IRestServiceContext context) throws TeamRepositoryException {
        // Both matched forms end with the iteration UUID, so the last segment works either way:
        // index 5 of six, or index 1 of two.
        String iterationUUID = segments[segments.length - 1];
        // The string is checked with validateUuid before UUID.valueOf parses it below.
        validateUuid(iterationUUID, "IterationResource.0", iterationUUID, response); //$NON-NLS-1$

        IIterationHandle iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(iterationUUID), null);
        IIteration iteration;
        try {
            iteration = (IIteration)context.getPeerService(IRepositoryItemService.class)
                    .fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
            // A UUID that names no item yields null rather than an error; other repository
            // failures still propagate as TeamRepositoryException.
            return null;
        }

        return getIterationRepresentation(projectArea, iteration, context);
    }

    /**
     * Tells whether URI segments, split on slashes after the process path, address one iteration.
     * A six-segment path matches whenever index 4 is iterations, with the other segments left
     * unchecked; a two-segment path matches when index 0 is iterations.
     */
    public static boolean isResource(String[] uriSegments) {
        if (uriSegments.length == EXPECTED_SEGMENTS && IterationsResource.ITERATIONS_SEGMENT.equals(uriSegments[4]))
            return true;

        // segments: /iterations/<id>
        if (uriSegments.length == EXPECTED_SEGMENTS_SHORT
                && IterationsResource.ITERATIONS_SEGMENT.equals(uriSegments[0])) {
            return true;
        }
        return false;
    }

    /**
     *
     * @param projectAreaHandle
     * @param iteration
     * @param context
     * @return the resource representation
     */
    public static IterationRepresentation getIterationRepresentation(IProjectAreaHandle projectAreaHandle,
            IIteration iteration, IServiceContext context) throws TeamRepositoryException {
        // Copies the iteration's id, label, dates and archived flag, then adds full and short
        // links to the iteration, its parent, its timeline and its children.
        IterationRepresentation iterationRepresentation = new IterationRepresentation();
        iterationRepresentation.id = iteration.getId();

        iterationRepresentation.label= iteration.getLabel();
        Date start = iteration.getStartDate();
        // A missing start or end date leaves that field unset; a present one is written as an RFC
        // 3339 timestamp.
        if (start != null) {
            iterationRepresentation.startDate = DateUtils.formatTimeRFC3339(start);
        }
        Date end = iteration.getEndDate();
        if (end != null) {
            iterationRepresentation.endDate = DateUtils.formatTimeRFC3339(end);
        }
        iterationRepresentation.archived = iteration.isArchived();

        IDevelopmentLineHandle timeline = iteration.getDevelopmentLine();
        // Only a nested iteration gets parent links; a top-level one has no parent, so parentUrl
        // and parentShortUrl stay unset. The parent URL is built with this iteration's timeline
        // id.
        if (iteration.getParent() != null) {
            iterationRepresentation.parentUrl = makeProjectAreasURL(projectAreaHandle, new String[] { "timelines", //$NON-NLS-1$
                    timeline.getItemId().getUuidValue(), IterationsResource.ITERATIONS_SEGMENT, iteration.getParent().getItemId().getUuidValue() },
                    context);
            iterationRepresentation.parentShortUrl = getShortResourceURLForIterationHandle(iteration.getParent(), context);
        }
        // Full URL shape: the project area path followed by timelines/<timeline
        // uuid>/iterations/<iteration uuid>; the children URL below adds a trailing children
        // segment.
        iterationRepresentation.url = makeProjectAreasURL(projectAreaHandle, new String[] {"timelines", //$NON-NLS-1$
                timeline.getItemId().getUuidValue(), IterationsResource.ITERATIONS_SEGMENT, iteration.getItemId().getUuidValue() }, context);
        iterationRepresentation.shortUrl = getShortResourceURLForIterationHandle(iteration, context);
        iterationRepresentation.timelineUrl = makeProjectAreasURL(projectAreaHandle,
                new String[] { "timelines", timeline.getItemId().getUuidValue() }, context); //$NON-NLS-1$
        iterationRepresentation.timelineShortUrl = TimelineResource.getShortResourceURLForTimelineHandle(timeline, context);
        iterationRepresentation.childrenIterationsUrl = makeProjectAreasURL(projectAreaHandle,
                new String[] { "timelines", timeline.getItemId().getUuidValue(), IterationsResource.ITERATIONS_SEGMENT, //$NON-NLS-1$
                        iteration.getItemId().getUuidValue(), CHILDREN_SEGMENT }, context);
        // The access context is looked up from the project area's UUID, so every iteration
        // rendered for one project area gets the same value.
        iterationRepresentation.accessContext = context.getPeerService(IProcessService.class).getAccUriForProject(projectAreaHandle.getItemId().getUuidValue());
        return iterationRepresentation;
    }

    /**
     * Returns the full URL to the given iteration item. The URL encodes the timeline info.
     *
     * @param iterationHandle handle of iteration for which the URL is needed
     * @param cxt the service context
     * @return the full URL
     */
    public static String getResourceURLForIterationHandle(IIterationHandle iterationHandle, IServiceContext cxt)
            throws TeamRepositoryException {
        // Null arguments are rejected with IllegalArgumentException before any fetch.
        validateParameter("iterationHandle", iterationHandle); //$NON-NLS-1$
        validateParameter("cxt", cxt); //$NON-NLS-1$

        // Two fetches are needed because the iteration holds only a handle to its timeline, and
        // the timeline holds the project area handle that the URL starts with; unlike
        // getIterationRepresentation, the caller need not supply the project area.
        IIteration iteration = (IIteration) cxt.getPeerService(IRepositoryItemService.class).fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
        IDevelopmentLineHandle lineHandle = iteration.getDevelopmentLine();
        IDevelopmentLine line = (IDevelopmentLine) cxt.getPeerService(IRepositoryItemService.class).fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
        IProjectAreaHandle projectAreaHandle = line.getProjectArea();

        return makeProjectAreasURL(projectAreaHandle,
                new String[] { "timelines", line.getItemId().getUuidValue(), IterationsResource.ITERATIONS_SEGMENT, //$NON-NLS-1$
                        iteration.getItemId().getUuidValue() },
                cxt);
    }

    /**
     * Returns the short URL to the given iteration item
     *
     * @param iterationHandle handle of iteration for which the URL is needed
     * @param cxt the service context
     * @return the short URL
     */
    public static String getShortResourceURLForIterationHandle(IIterationHandle iterationHandle, IServiceContext cxt) {
        validateParameter("iterationHandle", iterationHandle); //$NON-NLS-1$
        validateParameter("cxt", cxt); //$NON-NLS-1$
        // Built from the handle's UUID alone, with no fetch: for repository URL R and UUID U the
        // result is R/process/iterations/U. String.valueOf turns a null repository URL into the
        // text null rather than failing.
        return new StringBuilder(String.valueOf(cxt.getTeamRepositoryURL())).append('/').append("process").append('/') //$NON-NLS-1$
                .append(IterationsResource.ITERATIONS_SEGMENT).append('/').append(iterationHandle.getItemId().getUuidValue()).toString();
    }

    /**
     * Converts a given process web URL to a iteration handle
     *
     * @param iterationItemResourceURL simple URL
     * @param cxt service context
     * @return iteration handle
     */
    public static IIterationHandle getIterationHandleForResourceURL(String iterationItemResourceURL, IServiceContext cxt)
            throws TeamRepositoryException {
        validateParameter("iterationItemResourceURL", iterationItemResourceURL); //$NON-NLS-1$
        validateParameter("cxt", cxt); //$NON-NLS-1$

        // For repository URL R the prefix is R/process/, and the rest is split into segments.
        // Example: R/process/iterations/U gives the segments iterations and U, so the two-segment
        // branch takes U from index 1; a long URL gives six segments, and the UUID comes from
        // index 5.
        String processURLPrefix = new StringBuilder(String.valueOf(cxt.getTeamRepositoryURL())).append("/").append("process").append("/").toString(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String uri = iterationItemResourceURL.substring(processURLPrefix.length());
        String[] segments = uri.split("/"); //$NON-NLS-1$

        // Both the prefix and the segment shape must match; anything else falls through to the
        // IllegalArgumentException at the end.
        if (iterationItemResourceURL.startsWith(processURLPrefix) && isResource(segments)) {
            String iterationUUID = null;

            // isResource admits only lengths six and two, so this picks index 5 for the long form
            // and index 1 for the short form.
            if (segments.length >= EXPECTED_SEGMENTS) {
                iterationUUID = segments[5];
            } else {
                iterationUUID = segments[1];
            }

            IIterationHandle iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(iterationUUID), null);

            // validate that the iteration handle is valid
            IIteration iteration = (IIteration) cxt.getPeerService(IRepositoryItemService.class).fetchItem(
                    iterationHandle, IRepositoryItemService.COMPLETE);
            // The fetched iteration itself is returned as the handle; if no item exists, the
            // exception from the fetch propagates to the caller.
            return iteration;
        }

        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("IterationResource.2"), //$NON-NLS-1$
                iterationItemResourceURL));
    }

    /**
     * For paths outside project-areas, that is the short iterations/<id> form, the UUID at index 1
     * is fetched. If that item is an iteration, the chain iteration, timeline, project area is
     * followed; any other kind of item gives null.
     */
    @Override
    public IProcessArea getProcessArea(String[] segments, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        // The first segment indicates whether the context should be the project area or a team/process area within it.
        if (segments.length >= 1 && segments[0].equals("project-areas"))  //either project area or area of concern //$NON-NLS-1$
            return super.getProcessArea(segments, response, context);

        String processItemUUID = segments[1];
        if (processItemUUID != null) {
            validateUuid(processItemUUID, "AbstractProcessAreaResource.0", processItemUUID, response); //$NON-NLS-1$
        }

        IProcessItemHandle handle = (IProcessItemHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processItemUUID), null);
        IProcessItem processItem = (IProcessItem) context.getPeerService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);

        if(processItem instanceof IIteration) {
            IIteration iteration = (IIteration)processItem;
            // Three fetches in all: the item, its timeline, then the timeline's project area,
            // which is returned as the process area.
            IDevelopmentLine timeline = (IDevelopmentLine) context.getPeerService(IRepositoryItemService.class).fetchItem(iteration.getDevelopmentLine(), IRepositoryItemService.COMPLETE);

            return (IProjectArea) context.getPeerService(IRepositoryItemService.class).fetchItem(timeline.getProjectArea(), IRepositoryItemService.COMPLETE);
        }

        return null;
    }

    /**
     * Project-areas paths go to the superclass. Otherwise the process area resolved above is used:
     * a project area is returned as is, any other process area is mapped to its project area with
     * one more fetch, and null stays null.
     */
    @Override
    public IProjectArea getProjectArea(String[] segments, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        // The first segment indicates whether the context should be the project area or a team/process area within it.
        if (segments.length >= 1 && segments[0].equals("project-areas"))  //either project area or area of concern //$NON-NLS-1$
            return super.getProjectArea(segments, response, context);

        IProcessArea processArea = getProcessArea(segments, response, context);
        if (processArea instanceof IProjectArea)
            return (IProjectArea) processArea;

        if (processArea != null)
            return (IProjectArea) context.getPeerService(IRepositoryItemService.class).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);

        return null;
    }

    /**
     * Shared null check for the public static helpers; the error message is bound with the
     * parameter's name.
     */
    private static void validateParameter(String paramName, Object paramValue) {
        if (paramValue == null) {
            throw new IllegalArgumentException(NLS.bind(Messages.getClientString("IterationResource.1"), //$NON-NLS-1$
                    paramName));
        }
    }

}
