/*
 * Answers a GET with the IDs of the operations and project operations declared for an owning
 * application, each paired with the URL of its report. getOperations reads the application's
 * process extension data and keeps the id attribute of each configuration element named operation
 * or projectOperation. IDs keep the order in which the elements are returned. The report URLs are
 * built from the same segment constants that ProcessSecurityService uses for routing, so each one
 * maps back to OperationReportResource.
 */
package com.ibm.team.process.internal.service.security.resources;

import com.ibm.team.process.internal.common.rest.representations.security.OperationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.security.OperationsRepresentation;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.security.ProcessSecurityService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IConfigurationElement;

public class OperationsResource extends AbstractResource {

	/**
	 * Generates list of operations that an operation report (check security) can be requested for.
	 * Unlike the other methods, this one has only one parameter (as compared to security context, project operation id, etc):
	 * <ul>
	 * <li>owningApp (optional): The process owning application.</li>
	 * </ul>
	 */
	@Override
	public void get(
		final String relativeUri, 
		final HttpServletRequest request, 
		final HttpServletResponse response, 
		final IRestServiceContext context) 
			throws TeamRepositoryException {

		// The owning application key comes from the request through the inherited helper and is
		// passed unchanged to the extension lookup.
		String owningApp = getOwningApplicationKey(request, response, context);
		
		List<String> operations = getOperations(owningApp, context);
		
		// Add the operations and their report URLs to the return value
		OperationsRepresentation representation = new OperationsRepresentation();
		representation.operations = new OperationRepresentation[operations.size()];
		for (int i = 0; i < operations.size(); i++) {
			representation.operations[i] = new OperationRepresentation();
			representation.operations[i].operationId = operations.get(i);	
			// Example: operation ID x gives <repository URL>/process-security/operations/x/report.
			// The part after the service root splits into the three segments the router requires.
			representation.operations[i].operationReportUrl = 
					context.getTeamRepositoryURL() + "/" + ProcessSecurityService.SEGMENT_SECURITY_SERVICE_ROOT + "/" + ProcessSecurityService.SEGMENT_OPERATIONS + "/" + operations.get(i) + "/" + ProcessSecurityService.SEGMENT_REPORT;
		}
		
		// put in representation and return
		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, representation.toXmlString());
	}
	
	private List<String> getOperations(final String owningApp, final IServiceContext context) throws TeamRepositoryException {
		
		List<String> operations = new ArrayList<String>();
		
		IProcessService processService = (IProcessService)context.getPeerService(IProcessService.class);
		IProcessExtensionData pisd = processService.getProcessExtensions(owningApp, null);
		// Only elements under configurationPoints are scanned. Elements with other names are
		// skipped, and duplicate IDs are kept as they come.
		List<IConfigurationElement> elements = pisd.getConfigurationElements("configurationPoints");
		for (IConfigurationElement element : elements) {
			String elementName = element.getName(); 
			if ("operation".equals(elementName) 
					|| "projectOperation".equals(elementName)) { 
				operations.add(element.getAttribute("id"));
			}
		}
						
		return operations;
	}
}
