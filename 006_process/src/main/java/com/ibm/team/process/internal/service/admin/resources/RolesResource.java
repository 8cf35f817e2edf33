/*
 * Lists every role a project or team area defines. Each role is turned into a representation
 * through RoleResource, so ids, labels and URLs match those of the single-role resource. The order
 * follows the array returned by the area's server process.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.RoleRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.RolesRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RolesResource extends AbstractProcessAreaResource {

    public static final String ROLES_SEGMENT = "roles";

    /**
     * A collection path ends at "roles": index 2 for a project area, index 4 for a team area, and
     * no role-id segment after it.
     */
    private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 3;
    private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 5;

    @Override
    protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest request,
            HttpServletResponse response, IRestServiceContext restServiceContext) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$

        IProcessServerService serverPS = restServiceContext.getPeerService(IProcessServerService.class);
        IServerProcess serverProcess = serverPS.getServerProcess(processArea);
        IRole[] processAreaRoles = serverProcess.getRoles(processArea);

        RolesRepresentation rolesRep = new RolesRepresentation();
        // The array is sized from the server process result, so an area with no roles yields an
        // empty, non-null list.
        rolesRep.roles = new RoleRepresentation[processAreaRoles.length];

        for (int i = 0; i < processAreaRoles.length; i++) {
            // Each role's URL is resolved separately, which may fetch the project area and team
            // area ancestors once per role.
            rolesRep.roles[i] = RoleResource.getRoleRepresentation(restServiceContext, processArea,
                    processAreaRoles[i]);
        }

        return rolesRep;
    }

    /**
     * The counts here are one smaller than in RoleResource.isResource, so a path that names a
     * specific role is never taken for the collection.
     */
    public static boolean isResource(String[] segments) {
        if (segments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED && segments[2].equals("roles")) { //$NON-NLS-1$
            return true;
        }
        if (segments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED && segments[4].equals("roles")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

}
