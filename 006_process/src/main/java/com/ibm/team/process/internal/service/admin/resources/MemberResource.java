/*
 * Serves one member of a project or team area: GET returns the member's links and role
 * assignments, and DELETE removes the member. The process area and contributor arrive already
 * resolved in the request properties, so these methods only read them. getMemberRepresentation
 * builds the member URLs from the process area's URL plus members and the encoded user id. It also
 * adds links to the user and to the role-assignments editor, and can inline the user's id and
 * name. isResource matches a four-segment path and a six-segment path, each with members just
 * before the user id.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.MemberRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.RoleAssignmentsRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.UserRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * URI:<br>
 * Sample1: https://localhost:9443/ccm/process/project-areas/_uuid/members/Username <br>
 * Sample2: https://localhost:9443/ccm/process/task/_uuid/members/Username <br> (same URI template)<br>
 * Template1: {server}/process/project-areas/{storable-uuid}/members/{member-name} <br>
 * Template2: {server}/process/task/{storable-uuid}/members/{member-name}
 *
 * GET - Get information about a member<br>
 * DELETE - Delete a project's (non-project admin) member <br>
 *
 * Properties:
 * - PROCESS_AREA_PROPERTY : processArea - IProjectArea
 * - CONTRIBUTOR_PROPERTY : contributor - IContributor
 *
 */
public class MemberResource extends AbstractContributorResource {

    private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 4;
    private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 6;

    /**
     * Path of the role-assignments editor widget; getMemberRepresentation appends it to the
     * repository URL.
     */
    private final static String PATH_ROLE_ASSIGNMENTS_WIDGET = "/" + "_ajax-modules" + "/" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + "com.ibm.team.process.manageProcessRolesAssignmentWidget"; //$NON-NLS-1$

    @Override
    protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response,
            IRestServiceContext context) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
        IContributor contributor = (IContributor) requestProperties.get("contributor"); //$NON-NLS-1$

        // Role assignments are computed first and embedded whole in the member representation, not
        // only linked.
        RoleAssignmentsRepresentation roleAssignmentsRep = RoleAssignmentsResource.getRoleAssignmentsRepresentation(context, processArea, contributor);

        // Inline user info is added only for the query value true in any case; by default the user
        // appears only through userUrl.
        boolean includeInlineUserInfo = Boolean.parseBoolean(request.getParameter("includeInlineUserInfo")); //$NON-NLS-1$

        return getMemberRepresentation(context, processArea, contributor, roleAssignmentsRep, includeInlineUserInfo);
    }

    @Override
    protected void doDelete(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
            throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
        IContributor contributor = (IContributor) requestProperties.get("contributor"); //$NON-NLS-1$

        // The removal is made on a working copy of the area and takes effect only when
        // saveProcessItem stores it. A failing save propagates as TeamRepositoryException before
        // status 200 is set.
        processArea = (IProcessArea) processArea.getWorkingCopy();
        processArea.removeMember(contributor);
        context.getPeerService(IProcessService.class).saveProcessItem(processArea);
        response.setStatus(HttpServletResponse.SC_OK);
    }

    public static MemberRepresentation getMemberRepresentation(IServiceContext context, IProcessArea processArea, IContributor contributor,
            RoleAssignmentsRepresentation roleAssignmentsRepresentation) throws TeamRepositoryException {
        // Callers without the flag get no inline user info.
        return getMemberRepresentation(context, processArea, contributor, roleAssignmentsRepresentation, false);
    }

    public static MemberRepresentation getMemberRepresentation(IServiceContext context, IProcessArea processArea, IContributor contributor,
            RoleAssignmentsRepresentation roleAssignmentsRepresentation, boolean includeInlineUserInfo) throws TeamRepositoryException {
        String userId = contributor.getUserId();
        // The encoded id goes into this resource's own URLs, while the contributor service gets
        // the raw id. Example: for user id U the member URL is the process area URL plus
        // members/<encoded U>, and the role assignments URL adds role-assignments.
        String encodedUserId = encodeString(userId);

        MemberRepresentation representation = new MemberRepresentation();

        representation.url = makeProcessAreasURL(processArea, new String[] { "members", encodedUserId }, context); //$NON-NLS-1$
        representation.userUrl = context.getPeerService(IContributorService.class).getURIForUserId(userId);
        representation.roleAssignmentsUrl = makeProcessAreasURL(processArea, new String[] { "members", encodedUserId, //$NON-NLS-1$
                "role-assignments" }, context); //$NON-NLS-1$
        representation.roleAssignments = roleAssignmentsRepresentation;
        // Editor URL: the repository URL and widget path, then the query parameters memberUrl (the
        // member URL above) and rolesUrl (the process area URL plus roles), appended as they were
        // built.
        representation.roleAssignmentsEditorUrl = new StringBuilder(String.valueOf(context.getTeamRepositoryURL())).append(PATH_ROLE_ASSIGNMENTS_WIDGET)
                .append("?memberUrl=").append(representation.url).append("&rolesUrl=") //$NON-NLS-1$ //$NON-NLS-2$
                .append(makeProcessAreasURL(processArea, new String[] { "roles" }, context)).toString(); //$NON-NLS-1$

        if (includeInlineUserInfo) {
            UserRepresentation user = new UserRepresentation();
            user.id = userId;
            user.name = contributor.getName();
            representation.user = user;
        }


        return representation;
    }

    public static boolean isResource(String[] uriSegments) {
        // segments: /project-areas/<id>/members/<memberId>
        if (uriSegments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED && uriSegments[2].equals("members")) { //$NON-NLS-1$
            return true;
        }

        // segments: /project-areas/<id>/team-areas/<id>/members/<memberId>
        if (uriSegments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED && uriSegments[4].equals("members")) { //$NON-NLS-1$
            return true;
        }

        return false;
    }

}
