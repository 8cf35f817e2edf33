/*
 * Answers a GET with an XML representation that carries the URL of the process-template management
 * page for the application that owns the request. If the owning key can't be determined, or it
 * comes back null, the response is 400 with one client message. isResource matches only a
 * one-segment path.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.internal.common.rest.representations.admin.ProcessTemplatesManagementRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.Resource;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessTemplatesManagementResource extends Resource {

	private static final String MANAGE_PROCESS_TEMPLATES_SEGMENT = "manageProcessTemplates"; //$NON-NLS-1$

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
            ProcessTemplatesManagementRepresentation rep = new ProcessTemplatesManagementRepresentation();
			// For repository URL R and key K this gives
			// R/manageProcessTemplates?owningApplicationKey=K, and the key is appended without
			// encoding.
			rep.url = context.getRequestTeamRepositoryURL() + "/" + MANAGE_PROCESS_TEMPLATES_SEGMENT + "?" + "owningApplicationKey" + "=" + appId; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            response.setStatus(HttpServletResponse.SC_OK);
            writeXmlResponse(response, rep.toXmlString());
		}
		else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("ProcessManagementResource.0"));
		}
	}
	
    public static boolean isResource(String[] uriSegments) {
        // ["manageProcessTemplates"] matches, while ["manageProcessTemplates", "x"] fails on
        // length before any comparison is made.
        if (uriSegments.length == EXPECTED_SEGMENTS && uriSegments[0].equals(MANAGE_PROCESS_TEMPLATES_SEGMENT))
            return true;
        return false;
    }
}
