/*
 * Describes a single role of a project or team area. doGet looks the role up by the last URL
 * segment, among the roles the area's server process defines. getRoleRepresentation copies the
 * role's id, label and description and computes its URL. The URL points at the highest area in the
 * hierarchy that still defines the role: the project area if it does, otherwise the topmost
 * ancestor in an unbroken chain of team areas that define it. isFoundIn repeats the role lookup
 * for each area visited on that walk.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.RoleRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RoleResource extends AbstractProcessAreaResource {

    /**
     * A project-area role path has "roles" at index 2; a team-area path adds two segments and
     * moves "roles" to index 4.
     */
    private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 4;
    private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 6;

    @Override
    protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest request,
            HttpServletResponse response, IRestServiceContext restServiceContext) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
        String[] segments = (String[]) requestProperties.get("segments"); //$NON-NLS-1$

        IProcessServerService serverPS = restServiceContext.getPeerService(IProcessServerService.class);
        IServerProcess serverProcess = serverPS.getServerProcess(processArea);
        IRole[] processAreaRoles = serverProcess.getRoles(processArea);

        // The role id is taken from the path as is, with no decoding, and must equal the role id
        // exactly.
        String roleId = segments[segments.length - 1];
        for (int i = 0; i < processAreaRoles.length; i++) {
            if (roleId.equals(processAreaRoles[i].getId())) {
                return getRoleRepresentation(restServiceContext, processArea, processAreaRoles[i]);
            }
        }
        // When no role matches, null is returned; how it becomes an HTTP response depends on the
        // caller.
        return null;
    }

    public static RoleRepresentation getRoleRepresentation(IServiceContext serviceContext, IProcessArea processArea,
            IRole role) throws TeamRepositoryException {
        RoleRepresentation rep = new RoleRepresentation();
        rep.id = role.getId();
        // Roles that are not IRole2 have no separate label, so their id is used as the label.
        rep.label = getLabel(role);
        rep.description = role.getDescription();
        rep.url = getResourceUrl(processArea, role, serviceContext);
        return rep;
    }

    private static String getLabel(IRole role) {
        if (role instanceof IRole2) {
            return ((IRole2) role).getRoleLabel();
        } else {
            return role.getId();
        }
    }

    /**
     * Uses the same positions as RolesResource.isResource but needs one more segment, the role id,
     * so a path matches only one of the two.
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

    /**
     * Example: team area T has parent P, P has parent G, and the project area is A. If A defines
     * the role, the URL is built on A. Otherwise, if P defines it and G does not, the URL is built
     * on P. If P does not define it, the URL is built on T itself. T is never checked, so a role T
     * lacks still gets T's URL.
     */
    public static String getResourceUrl(IProcessArea processAreaInDefinition, IRole role,
            IServiceContext restServiceContext) throws TeamRepositoryException {
        String[] segments = new String[] { "roles", encodeString(role.getId()) }; //$NON-NLS-1$

        // The project area is fetched in full so its team area hierarchy can be read.
        IProjectArea projectArea = (IProjectArea) restServiceContext.getPeerService(IRepositoryItemService.class).fetchItem(
                processAreaInDefinition.getProjectArea(), IRepositoryItemService.COMPLETE);
        if (isFoundIn(role, projectArea, restServiceContext)) {
            return makeProcessAreasURL(projectArea, segments, restServiceContext);
        }
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        // Reached only when the project area does not define the role, so the given area must be a
        // team area here or the cast fails.
        ITeamAreaHandle parentHandle = hierarchy.getParent((ITeamArea) processAreaInDefinition);
        // Walk up the team area hierarchy as long as the parents still define the role
        IProcessArea closestFoundArea = processAreaInDefinition;
        while (parentHandle != null) {
            ITeamArea parentTeamArea = (ITeamArea) restServiceContext.getPeerService(IRepositoryItemService.class).fetchItem(
                    parentHandle, IRepositoryItemService.COMPLETE);
            // The walk stops at the first parent that lacks the role, even if an ancestor above it
            // defines the role again.
            if (isFoundIn(role, parentTeamArea, restServiceContext)) {
                closestFoundArea = parentTeamArea;
                parentHandle = hierarchy.getParent(parentTeamArea);
            } else {
                break;
            }
        }
        return makeProcessAreasURL(closestFoundArea, segments, restServiceContext);
    }

    /**
     * Compares by id alone and asks the server process again on every call, which means one lookup
     * per area visited in getResourceUrl.
     */
    private static boolean isFoundIn(IRole role, IProcessArea processArea, IServiceContext restServiceContext)
            throws TeamRepositoryException {
        IProcessServerService serverPS = restServiceContext.getPeerService(IProcessServerService.class);
        IServerProcess serverProcess = serverPS.getServerProcess(processArea);
        IRole[] processAreaRoles = serverProcess.getRoles(processArea);
        for (int i = 0; i < processAreaRoles.length; i++) {
            if (role.getId().equals(processAreaRoles[i].getId())) {
                return true;
            }
        }
        return false;
    }
}
