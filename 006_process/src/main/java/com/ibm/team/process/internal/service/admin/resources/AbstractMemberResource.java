/*
 * Resolves a contributor from a REST path segment and lets a request through only when that
 * contributor belongs to the process area. addRequestProperties runs the base checks, looks up the
 * user id in the segment chosen by the area kind, and then either stores the handle under
 * contributorHandle or answers 404. The first doGet repeats the lookup and hands a confirmed
 * member to the subclass's doGet. Both paths test membership by matching item ids against the
 * area's members.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.rest.representations.RepresentationBase;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class AbstractMemberResource extends AbstractProcessAreaResource {
    protected static final String PROPERTY_CONTRIBUTOR_HANDLE = "contributorHandle"; //$NON-NLS-1$
    
    /**
     * For a project area the user id sits one segment before this index, at segments[3].
     */
    protected static final int MEMBER_SEGMENT_INDEX_PROJECT_AREA_BASED = 4; 
    
    /**
     * For a team area the user id is read from segments[5], since the path to the area itself is
     * longer.
     */
    protected static final int MEMBER_SEGMENT_INDEX_TEAM_AREA_BASED = 6;
    
    protected final RepresentationBase doGet(String[] segments, IProcessArea processArea, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        IContributorService contributorService = (IContributorService) context.getPeerService(IContributorService.class);
        // The segment is passed here as it stands, whereas addRequestProperties runs it through
        // decodeString first.
        final IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(segments[getMemberSegmentIndex(processArea) - 1]);
        // An unknown user id and a known user who is not a member both lead to null.
        if (contributorHandle != null && isMember(processArea, contributorHandle)) {
            return doGet(segments, processArea, contributorHandle, request, response, context);
        } else {
            return null;
        }
    }

    @Override
    protected boolean addRequestProperties(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        boolean success = super.addRequestProperties(requestProperties, request, response, context);
        // segments and processArea are read from the map only after the base call has reported
        // success.
        if (success) {
            String[] segments = (String[]) requestProperties.get("segments"); //$NON-NLS-1$
            IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
            IContributorService contributorService = (IContributorService) context.getPeerService(IContributorService.class);
            IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(decodeString(segments[getMemberSegmentIndex(processArea) - 1]));
            if (contributorHandle != null && isMember(processArea, contributorHandle)) {
                requestProperties.put(PROPERTY_CONTRIBUTOR_HANDLE, contributorHandle);
            } else {
                // The same 404 covers both an unknown user and a non-member, so the two cases
                // can't be told apart from the response.
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                success = false;
            }
        }
        return success;
    }
    
    /**
     * Compares by item id rather than by object identity, so two different handles to the same
     * contributor match. An area with no members gives false.
     */
    private boolean isMember(IProcessArea processArea, IContributorHandle contributorHandle) {
        IContributorHandle[] members = processArea.getMembers();
        for (IContributorHandle handle : members) {
            if (handle.sameItemId(contributorHandle)) {
                return true;
            }
        }
        return false;
    }
    
    protected int getMemberSegmentIndex(IProcessArea processArea) {
        // Any area that is not an IProjectArea, including null, gets the team-area index.
        if (processArea instanceof IProjectArea) {
            return MEMBER_SEGMENT_INDEX_PROJECT_AREA_BASED;
        } else {
            return MEMBER_SEGMENT_INDEX_TEAM_AREA_BASED;
        }
    }

    /**
     * The contributorHandle passed in has already been found among processArea's members.
     */
    protected abstract RepresentationBase doGet(String[] segments, IProcessArea processArea, IContributorHandle contributorHandle, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException;
}
