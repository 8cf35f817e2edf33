package com.ibm.team.process.internal.service.security.resources;

import com.ibm.team.process.internal.common.rest.representations.security.OperationReportRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

public class OperationReportResource extends AbstractOperationReportResource {

	/**
	 * Handles "operations/<id>/report", where the operation ID comes from the path.
	 */
	public static final String SECURITY_CONTEXT_PARAMETER = "context";
	public static final String ACTION_PARAMETER = "action";
	public static final String IS_PROJECT_OPERATION_PARAMETER = "isProjectOperation";

	/**
	 * Evaluates the preconditions for the given operation, as well as the security config.
	 * This accepts arguments as follows:
	 * <ul>
	 * <li>context: The PA/TA URL</li>
	 * <li>action (optional): The action to check:
	 *     <list>
	 * 	   <li>[no value] - no action is checked</li>
	 *       <li>[one value] - specific action</li>
	 *     </list></li>
	 * <li>isProjectOperation (optional): for IProjectOperations, use "true" (If the operation is an IOperation, use "false"). Default = "false"</li>
	 * </ul>
	 */
	@Override
	public void get(
		final String relativeUri, 
		final HttpServletRequest request, 
		final HttpServletResponse response, 
		final IRestServiceContext context)
			throws TeamRepositoryException {
		
		String securityContext = request.getParameter(SECURITY_CONTEXT_PARAMETER);
		// Only the context is required; the actions and project flag may be left out.
		if (securityContext == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind(Messages.getClientString("OperationResource.0"), SECURITY_CONTEXT_PARAMETER)); //$NON-NLS-1$
			return;
		}
					
		String[] actions = request.getParameterValues(ACTION_PARAMETER);
		if (actions == null) {
			// A missing action list becomes empty, so no action is checked.
			actions = new String[]{};
		}
		// Anything other than a case-insensitive "true", including absence, counts as false.
		boolean isProjectOperation = Boolean.parseBoolean(request.getParameter(IS_PROJECT_OPERATION_PARAMETER));
		String[] segments = relativeUri.split("/"); //$NON-NLS-1$
		// For "operations/abc/report" the ID is "abc"; routing guarantees three segments.
		String operationId = segments[1];
		OperationReportRepresentation representation = getOperationReportRepresentation(
				operationId,
				securityContext,
				actions,
				isProjectOperation,
				context);
		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, representation.toXmlString());
	}
}
