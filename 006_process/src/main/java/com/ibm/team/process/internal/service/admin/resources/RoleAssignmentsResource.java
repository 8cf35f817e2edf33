/*
 * Exposes one contributor's role assignments in a project or team area over REST. GET reads the
 * contributor's roles from the area's server process. DELETE clears them. POST and PUT parse an
 * XML body, match each role URL against the roles the area defines, and apply the result. The
 * handlers take the area and contributor from requestProperties, which the routing code must have
 * filled in. Changes are made on a working copy of the area and saved through IProcessService. The
 * static helpers report failure by writing an error status and message and returning false, which
 * tells the caller not to save.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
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
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;

import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;

public class RoleAssignmentsResource extends AbstractContributorResource {

    /**
     * isResource compares against the literal "role-assignments" rather than this constant, so a
     * change here has to be made there as well.
     */
    public static final String ROLE_ASSIGNMENTS_SEGMENT = "role-assignments";

    /**
     * The segment count for a project-area path: index 2 must be "members" and index 4
     * "role-assignments". A team-area path adds two segments, which moves those checks to indexes
     * 4 and 6.
     */
    private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 5;
    private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 7;

    @Override
    protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest request,
            HttpServletResponse response, IRestServiceContext restServiceContext) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
        IContributor contributor = (IContributor) requestProperties.get("contributor"); //$NON-NLS-1$
        // The REST context is passed as a plain IServiceContext, so the static helper can also be
        // called from other resources.
        return getRoleAssignmentsRepresentation(restServiceContext, processArea, contributor);
    }

    @Override
    protected void doDelete(Map<String, Object> requestProperties, HttpServletRequest request,
            HttpServletResponse response, IServiceContext serviceContext) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
        IContributor contributor = (IContributor) requestProperties.get("contributor"); //$NON-NLS-1$
        
        // The fetched area is never edited directly; the role change goes onto a working copy, and
        // that copy is what saveProcessItem stores.
        processArea = (IProcessArea) processArea.getWorkingCopy();
        // An empty role array is how this handler removes every role the contributor holds in this
        // area.
        processArea.setRoleAssignments(contributor, new IRole[0]);
        IProcessService processService = serviceContext.getPeerService(IProcessService.class);
        processService.saveProcessItem(processArea);
        
        response.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    protected void doPost(Map<String, Object> requestProperties, HttpServletRequest request,
            HttpServletResponse response, IServiceContext serviceContext) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
        IContributor contributor = (IContributor) requestProperties.get("contributor"); //$NON-NLS-1$
        RoleAssignmentsRepresentation roleAssignmentsRep = new RoleAssignmentsRepresentation();
        // Any exception while reading or parsing the body, I/O errors included, becomes a 400 with
        // a plain-text message, and nothing is changed or saved.
        try {
            Document assignmentDocument = getXmlDocument(request.getInputStream());
            roleAssignmentsRep.fromXml(assignmentDocument.getDocumentElement());
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("RoleAssignmentsResource.BadXmlData")); //$NON-NLS-1$
            return;
        }
        // The working copy is taken only after the body has parsed, so a malformed request never
        // touches the area.
        processArea = (IProcessArea) processArea.getWorkingCopy();
        // The area is saved only when the helper returns true; on false the helper has already set
        // the status and written the error body.
        if (postRoleAssignments(response, serviceContext, processArea, contributor, roleAssignmentsRep,
                requestProperties)) {
            IProcessService processService = serviceContext.getPeerService(IProcessService.class);
            processService.saveProcessItem(processArea);
            response.setStatus(HttpServletResponse.SC_CREATED);
        }
    }

    @Override
    protected void doPut(Map<String, Object> requestProperties, HttpServletRequest request,
            HttpServletResponse response, IServiceContext serviceContext) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
        IContributor contributor = (IContributor) requestProperties.get("contributor"); //$NON-NLS-1$
        RoleAssignmentsRepresentation roleAssignmentsRep = new RoleAssignmentsRepresentation();
        try {
            Document assignmentDocument = getXmlDocument(request.getInputStream());
            roleAssignmentsRep.fromXml(assignmentDocument.getDocumentElement());
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("RoleAssignmentsResource.BadXmlData")); //$NON-NLS-1$
            return;
        }
        processArea = (IProcessArea) processArea.getWorkingCopy();
        if (putRoleAssignments(response, serviceContext, processArea, contributor, roleAssignmentsRep,
                requestProperties)) {
            IProcessService processService = serviceContext.getPeerService(IProcessService.class);
            processService.saveProcessItem(processArea);
            response.setStatus(HttpServletResponse.SC_CREATED);
        }
    }

    /**
     * POST treats a missing or empty assignment list as success: no roles are added, the Location
     * header still names the collection, and doPost still saves and answers 201. Entries are
     * checked in order and the first bad one ends the call. Because addRoleAssignments runs only
     * after the loop, a failure leaves no partial change on the working copy.
     */
    public static boolean postRoleAssignments(HttpServletResponse response, IServiceContext serviceContext,
            IProcessArea processArea, IContributorHandle contributorHandle,
            RoleAssignmentsRepresentation roleAssignmentsRep, Map<String, Object> requestProperties)
            throws TeamRepositoryException {
        // Base of the Location header; "relativeUri" is expected in requestProperties from the
        // routing code.
        String resourceUrl = serviceContext.getTeamRepositoryURL() + "/process/" + requestProperties.get("relativeUri"); //$NON-NLS-1$ //$NON-NLS-2$

        if (roleAssignmentsRep != null && roleAssignmentsRep.assignments != null
                && roleAssignmentsRep.assignments.length != 0) {

            IProcessServerService serverPS = serviceContext.getPeerService(IProcessServerService.class);
            IServerProcess serverProcess = serverPS.getServerProcess(processArea);
            // The roles defined for this area act as the lookup table, so only roles the area's
            // process defines can be assigned.
            IRole[] allRoles = serverProcess.getRoles(processArea);

            LinkedList<IRole> assignedRoles = new LinkedList<IRole>();

            for (RoleAssignmentRepresentation roleAssignmentRep : roleAssignmentsRep.assignments) {
                if (roleAssignmentRep.roleUrl == null || roleAssignmentRep.roleUrl.trim().length() == 0) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    writePlainTextResponse(response,
                            Messages.getClientString("RoleAssignmentsResource.RoleUrlEmpty")); //$NON-NLS-1$
                    return false;
                }
                // Only the last path segment of the role URL is used, and it is decoded into a
                // role id. For example, ".../roles/dev" yields "dev". String.split drops trailing
                // empty strings, so ".../roles/dev/" also yields "dev".
                String[] segments = roleAssignmentRep.roleUrl.split("/"); //$NON-NLS-1$
                String requestedRoleId = decodeString(segments[segments.length - 1]);
                IRole requestedRole = getRole(allRoles, requestedRoleId);
                if (requestedRole == null) {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    writePlainTextResponse(response,
                            NLS.bind(Messages.getClientString("RoleAssignmentsResource.RoleNotFound"), //$NON-NLS-1$
                                    encodeString(requestedRoleId), new Object[0]));
                    return false;
                }
                // With exactly one assignment, Location points at that role, for example base +
                // "/dev". With two or more, it stays at the collection URL.
                if (roleAssignmentsRep.assignments.length == 1) {
                    resourceUrl = resourceUrl + "/" + encodeString(requestedRole.getId()); //$NON-NLS-1$
                }
                assignedRoles.add(requestedRole);
            }

            if (assignedRoles.size() > 0) {
                processArea.addRoleAssignments(contributorHandle, assignedRoles
                        .toArray(new IRole[assignedRoles.size()]));
            }
        }

        // Carriage returns and line feeds are removed so the header value cannot be broken across
        // lines.
        response.setHeader("Location", resourceUrl.replaceAll("[\n\r]", "")); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        return true;
    }

    /**
     * Same resolution as postRoleAssignments, with two differences. An empty or missing list is
     * rejected with 400 here. The validated roles go to setRoleAssignments instead of
     * addRoleAssignments. The first invalid entry still stops the call before the area is
     * modified.
     */
    public static boolean putRoleAssignments(HttpServletResponse response, IServiceContext serviceContext,
            IProcessArea processArea, IContributorHandle contributorHandle,
            RoleAssignmentsRepresentation roleAssignmentsRep, Map<String, Object> requestProperties)
            throws TeamRepositoryException {
        String resourceUrl = serviceContext.getTeamRepositoryURL() + "/process/" + requestProperties.get("relativeUri"); //$NON-NLS-1$ //$NON-NLS-2$

        if (roleAssignmentsRep == null || roleAssignmentsRep.assignments == null
                || roleAssignmentsRep.assignments.length == 0) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("RoleAssignmentsResource.RoleAssignmentsEmpty")); //$NON-NLS-1$
            return false;
        }

        IProcessServerService serverPS = serviceContext.getPeerService(IProcessServerService.class);
        IServerProcess serverProcess = serverPS.getServerProcess(processArea);
        IRole[] allRoles = serverProcess.getRoles(processArea);

        LinkedList<IRole> assignedRoles = new LinkedList<IRole>();
        for (RoleAssignmentRepresentation roleAssignmentRep : roleAssignmentsRep.assignments) {
            if (roleAssignmentRep.roleUrl == null || roleAssignmentRep.roleUrl.trim().length() == 0) {
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                writePlainTextResponse(response, Messages.getClientString("RoleAssignmentsResource.RoleUrlEmpty")); //$NON-NLS-1$
                return false;
            }
            String[] segments = roleAssignmentRep.roleUrl.split("/"); //$NON-NLS-1$
            String requestedRoleId = decodeString(segments[segments.length - 1]);
            IRole requestedRole = getRole(allRoles, requestedRoleId);
            if (requestedRole == null) {
                response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                writePlainTextResponse(response,
                        NLS.bind(Messages.getClientString("RoleAssignmentsResource.RoleNotFound"), //$NON-NLS-1$
                                encodeString(requestedRoleId), new Object[0]));
                return false;
            }
            if (roleAssignmentsRep.assignments.length == 1) {
                resourceUrl = resourceUrl + "/" + encodeString(requestedRole.getId()); //$NON-NLS-1$
            }
            assignedRoles.add(requestedRole);
        }
        // setRoleAssignments is called only after every entry has resolved, so an unknown role
        // anywhere in the list leaves the working copy untouched.
        processArea.setRoleAssignments(contributorHandle, assignedRoles.toArray(new IRole[assignedRoles.size()]));
        response.setHeader("Location", resourceUrl.replaceAll("[\n\r]", "")); //$NON-NLS-1$//$NON-NLS-2$ //$NON-NLS-3$
        return true;
    }

    /**
     * Linear search by exact, case-sensitive id equality. Returns null when the id is absent or
     * when the area reports no roles.
     */
    private static IRole getRole(IRole[] allRoles, String roleId) {
        if (allRoles != null) {
            for (IRole role : allRoles) {
                if (role.getId().equals(roleId)) {
                    return role;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Builds one entry per role returned by getContributorRoles, in the same order. Each entry
     * comes from RoleAssignmentResource and is keyed by the contributor's user id. A contributor
     * with no roles gets an empty, non-null array.
     */
    public static RoleAssignmentsRepresentation getRoleAssignmentsRepresentation(IServiceContext serviceContext,
            IProcessArea processArea, IContributor contributor) throws TeamRepositoryException {
        RoleAssignmentsRepresentation roleAssignmentsRep = new RoleAssignmentsRepresentation();

        IProcessServerService serverPS = serviceContext.getPeerService(IProcessServerService.class);
        IServerProcess serverProcess = serverPS.getServerProcess(processArea);
        IRole[] contributorRoles = serverProcess.getContributorRoles(contributor, processArea);

        roleAssignmentsRep.assignments = new RoleAssignmentRepresentation[contributorRoles.length];
        for (int i = 0; i < contributorRoles.length; i++) {
            roleAssignmentsRep.assignments[i] = RoleAssignmentResource.getRoleAssignmentRepresentation(
                    serviceContext, processArea, contributor.getUserId(), contributorRoles[i]);
        }
        return roleAssignmentsRep;
    }

    /**
     * Matches only by segment count and the fixed words at two positions; the other segments are
     * not inspected here.
     */
    public static boolean isResource(String[] segments) {
        if (segments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED
                && segments[2].equals("members") //$NON-NLS-1$
                && segments[4].equals("role-assignments")) { //$NON-NLS-1$
            return true;
        }
        if (segments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED
                && segments[4].equals("members") //$NON-NLS-1$
                && segments[6].equals("role-assignments")) { //$NON-NLS-1$
            return true;
        }
        return false;
    }

}
