/*
 * Answers a POST asking which of several actions are permitted for one operation in a project
 * area. It reads the context and action request parameters and rejects either missing one with
 * 400. It then checks the operation id from the URI against the declared operation and
 * projectOperation configuration points, returning 404 if none match. Next it resolves the project
 * area from the context URI and asks the server process for a permission flag per action. Finally
 * it writes an XML report whose overall status is OK only when every action is allowed.
 */
package com.ibm.team.process.internal.service.security.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.rest.representations.security.ActionReportRepresentation;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.rest.Resource;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.osgi.util.NLS;

/**
 * Responsible for handling "operation" resource requests.
 * 
 */
public class OperationResource extends Resource {

	/**
	 * The context value is a URI expected to end in /project-areas/{uuid}, and action may be
	 * repeated once per action id.
	 */
	public static final String SECURITY_CONTEXT_PARAMETER = "context"; //$NON-NLS-1$
	public static final String ACTION_PARAMETER = "action"; //$NON-NLS-1$

	/**
	 * ERROR here means at least one requested action was denied, not that the request failed; HTTP
	 * status stays 200 in that case.
	 */
	public static final String STATUS_OK = "OK"; //$NON-NLS-1$
	public static final String STATUS_ERROR = "ERROR"; //$NON-NLS-1$

	@Override
	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response, 
			IServiceContext context) throws TeamRepositoryException {

		// scenario /operation/{operation-id}
		//{operation-id} {action-id, ...}+ {security-context}

		String securityContext = request.getParameter(SECURITY_CONTEXT_PARAMETER);
		if (securityContext == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind(Messages.getClientString("OperationResource.0"), SECURITY_CONTEXT_PARAMETER)); //$NON-NLS-1$
			return;
		}

		// All repeated action parameters are returned in request order, so report entries line up
		// with the order the client sent them.
		String[] actions = request.getParameterValues(ACTION_PARAMETER);
		if (actions == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind(Messages.getClientString("OperationResource.1"), ACTION_PARAMETER)); //$NON-NLS-1$
			return;
		}

		// A relativeUri such as "/myOp" splits into "" and "myOp", so the id is the second
		// segment.
		String [] segments = relativeUri.split("/"); //$NON-NLS-1$
		// segments[0] is empty
		String operationId = segments[1];

		if (!isExistingOperation(operationId, context)) {
			// operation not found
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			writePlainTextResponse(response, NLS.bind(Messages.getClientString("OperationResource.2"), operationId)); //$NON-NLS-1$
			return;
		}

		// This is null when the context URI does not name a project area, and it is passed on to
		// the process service unchanged.
		IProcessArea processArea = getProcessArea(securityContext, context);
		IProcessServerService processService = context.getPeerService(IProcessServerService.class);
		IServerProcess process = processService.getServerProcess(processArea);

		ActionReportRepresentation representation = new ActionReportRepresentation();
		representation.overallStatus = STATUS_OK;
		representation.actionPermissions = new ActionReportRepresentation.ActionPermission[actions.length];

		// The flags are read by position: entry i answers actions[i].
		boolean[] actionPermissions = process.getPermittedActions(processArea, operationId, actions);
		for (int i=0; i<actions.length; i++) {
			representation.actionPermissions[i] = new ActionReportRepresentation.ActionPermission();
			representation.actionPermissions[i].actionId = actions[i];
			representation.actionPermissions[i].allowed = actionPermissions[i];
			// A single denied action switches the overall status to ERROR, and nothing switches it
			// back to OK.
			if (!actionPermissions[i]) {
				representation.overallStatus = STATUS_ERROR;
			}
		}

		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, representation.toXmlString());
	}

	/**
	 * Scans every configurationPoints element and matches only operation or projectOperation
	 * elements whose id attribute equals the requested id; an element without an id never matches.
	 */
	private boolean isExistingOperation(String operationId, IServiceContext context) throws TeamRepositoryException {
		IProcessService processService = context.getPeerService(IProcessService.class);
		IProcessExtensionData processExtensions = processService.getProcessExtensions();
		@SuppressWarnings("unchecked")
		List<IConfigurationElement> configurationElements = processExtensions.getConfigurationElements("configurationPoints"); //$NON-NLS-1$
		for (IConfigurationElement element : configurationElements) {
			String elementName = element.getName();
			if ("operation".equals(elementName) || "projectOperation".equals(elementName)) { //$NON-NLS-1$ //$NON-NLS-2$
				if (operationId.equals(element.getAttribute("id"))) { //$NON-NLS-1$
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Return the IProcessArea represented by the given URI.
	 * @param contextUri a URI ending in:
	 * 	.../project-areas/{projectArea-id}
	 *  
	 * @return the project area, or null if 'contextUri' does not point to a project area
	 * @throws TeamRepositoryException
	 */
	private IProcessArea getProcessArea(String contextUri, IServiceContext context) throws TeamRepositoryException {
		int index = contextUri.indexOf("/project-areas/"); //$NON-NLS-1$
		// Requiring index > 0 means a context that starts directly with /project-areas/ is treated
		// as unknown.
		if (index > 0) {
			// For ".../process/project-areas/ABC" this yields "project-areas/ABC", which splits
			// into two segments; any extra trailing segment makes the count differ from 2 and
			// yields null.
			String relativeUrl = contextUri.substring(index+1);
			String [] segments = relativeUrl.split("/"); //$NON-NLS-1$
			if (segments.length == 2) {
				String uuid = segments[1]; // segments[0] is "project-areas"
				IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
				// The handle is fetched with the COMPLETE profile and cast to a project area.
				return (IProjectArea)context.getPeerService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
			}
		}
		return null; // unknown security context URI
	}
}
