/*
 * Serves the list of a project area's administrators as a representation holding one user URL per
 * administrator. doGet reads the administrator handles from the project area, fetches each
 * contributor in full through the repository item service, and turns its user ID into a URI
 * through the contributor service; isResource tells callers whether a split request path targets
 * this resource.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAdminsRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectAdminsResource extends AbstractProjectAreaResource {

    public static final String PROJECT_ADMINS_SEGMENT = "project-admins"; //$NON-NLS-1$

    /**
     * A matching path has exactly three segments, with this resource's segment as the third one,
     * at index 2.
     */
    private static final int EXPECTED_SEGMENTS = 3;

    @Override
    protected AbstractRepresentation doGet(String[] uriSegments, IProjectArea projectArea, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
                    throws TeamRepositoryException {
        ProjectAdminsRepresentation projectAdminsRepresentation = new ProjectAdminsRepresentation();
        IContributorHandle[] contributorHandles = projectArea.getAdministrators();
        // With a null or empty administrator array the users field is never assigned, so the
        // representation is returned without any user entries.
        if (contributorHandles != null && contributorHandles.length > 0) {
            ProjectAdminsRepresentation.UserRepresentation[] users = new ProjectAdminsRepresentation.UserRepresentation[contributorHandles.length];
            for (int i = 0; i < contributorHandles.length; i++) {
                // Each handle is fetched with COMPLETE so the contributor's user ID can be read,
                // and the entries in users keep the order of the handles returned by
                // getAdministrators.
                IContributor contributor = (IContributor) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(contributorHandles[i], IRepositoryItemService.COMPLETE);
                ProjectAdminsRepresentation.UserRepresentation representation = new ProjectAdminsRepresentation.UserRepresentation();
                representation.url = ((IContributorService) context.getPeerService(IContributorService.class)).getURIForUserId(contributor.getUserId());
                users[i] = representation;
            }
            projectAdminsRepresentation.users = users;
        }
        return projectAdminsRepresentation;
    }

    /**
     * A three-element array whose third element is project-admins matches; the same segment at
     * another index, or an array of any other length, does not.
     */
    public static boolean isResource(String[] uriSegments) {
        if (uriSegments.length == EXPECTED_SEGMENTS && PROJECT_ADMINS_SEGMENT.equals(uriSegments[2])) {
            return true;
        } else {
            return false;
        }
    }

}
