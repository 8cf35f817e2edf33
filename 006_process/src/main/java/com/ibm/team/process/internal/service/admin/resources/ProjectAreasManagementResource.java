/*
 * Answers a GET with an XML representation that carries the URL of the project-area management
 * page for the application that owns the request. The page's hideTeams flag is carried over when
 * the request sets it. As in the template resource, an owning key that can't be determined, or a
 * null key, gives 400 with the same client message.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreasManagementRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.Resource;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectAreasManagementResource extends Resource {

	private static final String HIDE_TEAMS = "hideTeams"; //$NON-NLS-1$

	private static final String MANAGE_PROJECT_AREAS_SEGMENT = "manageProjectAreas"; //$NON-NLS-1$

    private static final int EXPECTED_SEGMENTS = 1;

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
        String appId = null;
        try {
			appId = ApplicationVisibilityUtil.getOwningApplicationKey(request, context);
        } catch (TeamRepositoryException e) {	// could not determine application
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("ProcessManagementResource.0"));
			return;
		}
        if (appId != null) {
            // StringBuffer is used so the optional hideTeams parameter can be appended after the
            // base URL and owning key are in place.
            StringBuffer url = new StringBuffer(context.getRequestTeamRepositoryURL() + "/" + MANAGE_PROJECT_AREAS_SEGMENT + "?" + "owningApplicationKey" + "=" + appId); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            // parseBoolean is true only for "true", ignoring case. A missing parameter (null) or
            // any other value leaves the URL unchanged, and "TRUE" is written back as "true".
            if (Boolean.parseBoolean(request.getParameter(HIDE_TEAMS))) {
                url.append("&").append(HIDE_TEAMS).append("=").append("true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
            ProjectAreasManagementRepresentation rep = new ProjectAreasManagementRepresentation();
            rep.url = url.toString();
            response.setStatus(HttpServletResponse.SC_OK);
            writeXmlResponse(response, rep.toXmlString());
		} else {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ProcessManagementResource.0"));
        }
	}

    public static boolean isResource(String[] uriSegments) {
        // Only a path of exactly one segment equal to "manageProjectAreas" matches. Longer paths
        // and other names return false.
        if (uriSegments.length == EXPECTED_SEGMENTS && uriSegments[0].equals(MANAGE_PROJECT_AREAS_SEGMENT)) {
            return true;
        }
        return false;
    }
}
