package com.ibm.team.process.internal.service.security.resources;

import com.ibm.team.process.internal.common.rest.representations.security.OperationReportRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

/**
 * Same report as the path form, but the operation ID is taken from a query parameter.
 */
public class OperationReportsResource extends AbstractOperationReportResource {

	public static final String OPERATION_ID_PARAMETER = "operationId";
	public static final String SECURITY_CONTEXT_PARAMETER = "context";
	public static final String ACTION_PARAMETER = "action";
	public static final String IS_PROJECT_OPERATION_PARAMETER = "isProjectOperation";

	/**
	 * Evaluates the preconditions for the given operation as well as the security config.
	 * This accepts arguments as follows:
	 * <ul>
	 * <li>operationId: The ID of the process operation to check</li>
	 * <li>context: The process area URL</li>
	 * <li>action (optional): The action to check:
	 *     <list>
	 * 	   <li>[no value] - no action is checked</li>
	 *       <li>[one value] - specific action</li>
	 *     </list></li>
	 * <li>isProjectOperation (optional): for project operations, use "true" (if the operation is a regular operation, use "false"). Default="false"</li>
	 * </ul>
	 */
	@Override
	public void get(
		final String relativeUri, 
		final HttpServletRequest request, 
		final HttpServletResponse response, 
		final IRestServiceContext context)
			throws TeamRepositoryException {
		
		String operationId = request.getParameter(OPERATION_ID_PARAMETER); 
		// Operation ID and context are both required and are checked in that order, so a request
		// missing both reports only the operation ID.
		if (operationId == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind(Messages.getClientString("OperationResource.0"), OPERATION_ID_PARAMETER)); //$NON-NLS-1$
			return;
		}
		
		String securityContext = request.getParameter(SECURITY_CONTEXT_PARAMETER);
		if (securityContext == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind(Messages.getClientString("OperationResource.0"), SECURITY_CONTEXT_PARAMETER)); //$NON-NLS-1$
			return;
		}
					
		String[] actions = request.getParameterValues(ACTION_PARAMETER);
		// When there are no action values, the report holds only the license and precondition
		// data.
		if (actions == null) {
			actions = new String[]{};
		}
		// Boolean.parseBoolean treats a missing value as false.
		boolean isProjectOperation = Boolean.parseBoolean(request.getParameter(IS_PROJECT_OPERATION_PARAMETER));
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
