/*
 * Answers a GET at the service root with the two entry URLs of the process-security service. Both
 * are built from the repository URL and the same segment constants the router matches, so a client
 * can reach the operation list and the operation-reports resource without knowing their paths.
 */
package com.ibm.team.process.internal.service.security.resources;

import com.ibm.team.process.internal.common.rest.representations.security.ProcessSecurityRepresentation;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.security.ProcessSecurityService;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessSecurityResource extends AbstractResource {

	@Override
	public void get(
		final String relativeUri, 
		final HttpServletRequest request, 
		final HttpServletResponse response, 
		final IRestServiceContext context) 
			throws TeamRepositoryException {
		
		ProcessSecurityRepresentation representation = new ProcessSecurityRepresentation();
		String repoURL = context.getTeamRepositoryURL();
		representation.operationsUrl = appendSegments(repoURL, ProcessSecurityService.SEGMENT_SECURITY_SERVICE_ROOT, ProcessSecurityService.SEGMENT_OPERATIONS);
		// This URL takes operationId and context as query parameters, whereas each URL in the
		// operations list carries the operation ID in its path.
		representation.operationReportsUrl = appendSegments(repoURL, ProcessSecurityService.SEGMENT_SECURITY_SERVICE_ROOT, ProcessSecurityService.SEGMENT_OPERATION_REPORTS);
		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, representation.toXmlString());
	}

}
