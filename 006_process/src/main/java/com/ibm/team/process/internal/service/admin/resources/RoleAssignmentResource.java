/*
 * Serves a single role assignment of one member of a project area or team area. GET returns the
 * assignment whose role id is the last path segment, and DELETE removes that role from the
 * member's assignments. The process area, the path segments and the contributor are read from
 * request properties. getExpectedSegments picks six or eight segments from the process area's
 * type, the role id is read at that count minus one, and the member's roles come from the server
 * process for that area.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.RoleAssignmentRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.RoleAssignmentsRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RoleAssignmentResource extends AbstractContributorResource {

    private final static int EXPECTED_SEGMENTS_PROJECT_AREA_BASED =
            6; // e.g: /admin-rest/.../projectAreaId/members/contributorId/role-assignments/roleId
    /**
     * Team-area paths put members at index 4, the contributor id at 5, role-assignments at 6 and
     * the role id at 7; project-area paths shift each of these two places left.
     */
    private final static int EXPECTED_SEGMENTS_TEAM_AREA_BASED =
            8; // e.g: /admin-rest/.../projectAreaId/team-areas/teamAreaId/members/contributorId/role-assignments/roleId

    @Override
    protected AbstractRepresentation doGet(Map<String, Object> requestProperties,
            HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
            throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea)requestProperties.get("processArea");
        String[] segments = (String[])requestProperties.get("segments");
        IContributor contributor = (IContributor)requestProperties.get("contributor");

        // memberId is the path segment one before getContributorSegmentIndex, and it is used only
        // to build URLs.
        String memberId = segments[getContributorSegmentIndex(processArea) - 1];
        RoleAssignmentsRepresentation rolesAssignmentRepresentation = new RoleAssignmentsRepresentation();
        IProcessServerService processServerService = (IProcessServerService)context.getPeerService(IProcessServerService.class);
        IServerProcess serverProcess = processServerService.getServerProcess(processArea);
        IRole[] roles = serverProcess.getContributorRoles(contributor, processArea);

        rolesAssignmentRepresentation.assignments = new RoleAssignmentRepresentation[roles.length];
        int expectedSegments = getExpectedSegments(processArea);
        // Returns the first held role whose id equals the last segment; if the member does not
        // hold that role, the result is null.
        for (int i=0; i < roles.length; i++) {
            if (roles[i].getId().equals(segments[expectedSegments - 1])){
                return getRoleAssignmentRepresentation(context, processArea, memberId, roles[i]);
            }
        }
        return null;
    }

    /**
     * Deletes by filtering. For roles [a, b, c] and role id b, newRoles is [a, c]; the lengths 3
     * and 2 differ, so the assignments are saved as [a, c]. Every role with that id is dropped.
     */
    @Override
    protected void doDelete(Map<String, Object> requestProperties, HttpServletRequest request,
            HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        String[] segments = (String[])requestProperties.get("segments");
        IProcessArea basedProcessArea = (IProcessArea)requestProperties.get("processArea");
        IContributor contributor = (IContributor)requestProperties.get("contributor");
        int expectedSegments = getExpectedSegments(basedProcessArea);
        String roleId = segments[expectedSegments - 1]; 
        
        IProcessServerService processServerService = (IProcessServerService) context.getPeerService(IProcessServerService.class);
        IServerProcess serverProcess = processServerService.getServerProcess(basedProcessArea);
        IRole[] roles = serverProcess.getContributorRoles(contributor, basedProcessArea);
        LinkedList<IRole> newRoles = new LinkedList<IRole>();

        for (IRole role2 : roles) {
            if(! role2.getId().equals(roleId)){
                newRoles.add(role2);
            }
        }
        
        // Equal lengths mean the member does not hold the role, so nothing is saved, yet the
        // response is still 200.
        if(roles.length != newRoles.size()){
            basedProcessArea = (IProcessArea)basedProcessArea.getWorkingCopy();
            basedProcessArea.setRoleAssignments(contributor, newRoles.toArray(new IRole[newRoles.size()]));
            IProcessService processService = (IProcessService) context.getPeerService(IProcessService.class);
            processService.saveProcessItem(basedProcessArea);
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }
   
      
    /**
     * Builds the representation of the given role assignment of a member.
     */
    public static RoleAssignmentRepresentation getRoleAssignmentRepresentation(
            IServiceContext context, IProcessArea processArea, String memberId, IRole role)
            throws  TeamRepositoryException {
        RoleAssignmentRepresentation rar = new RoleAssignmentRepresentation();
        
        // The URL is the process area's URL plus members, the encoded member id, role-assignments
        // and the encoded role id; roleUrl is taken from RoleResource's representation of the same
        // role.
        rar.url = makeProcessAreasURL(processArea, new String[]
                {"members", encodeString(memberId), "role-assignments", encodeString(role.getId())}, 
                context);

        rar.roleUrl = RoleResource.getRoleRepresentation(context, processArea, role).url;
        
        return rar;
    }

    /**
     * Only the literal members and role-assignments segments are checked; the contributor and role
     * ids between them may be any text.
     */
    public static boolean isResource(String[] uriSegments) {
        // Check the "members" and "role-assignments" segments preceding the contributor and role ids
        if (uriSegments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED 
                && uriSegments[2].equals("members")
                && uriSegments[4].equals("role-assignments")){
            return true;
        }
        if (uriSegments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED 
                && uriSegments[4].equals("members")
                && uriSegments[6].equals("role-assignments")){
            return true;
        }
        return false;
    }
    
    /**
     * Any process area that is not a project area is treated as team-area based and gets eight
     * segments.
     */
    private static int getExpectedSegments(IProcessArea processArea) {
        if(processArea instanceof IProjectArea){
            return EXPECTED_SEGMENTS_PROJECT_AREA_BASED;
        }
        return EXPECTED_SEGMENTS_TEAM_AREA_BASED;
    }
        
}
