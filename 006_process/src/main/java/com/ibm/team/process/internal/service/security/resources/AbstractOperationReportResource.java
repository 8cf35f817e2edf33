/*
 * Builds the report that tells a client whether a process operation can run in a process area:
 * per-action permissions, license status and the preconditions configured for the operation.
 * Subclasses only gather request parameters and call getOperationReportRepresentation. That method
 * resolves the area, then asks the area's server process for permissions and advisor declarations.
 * The steps run in a fixed order because the license check depends on the status left by the
 * permission check.
 */
package com.ibm.team.process.internal.service.security.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.rest.representations.security.OperationReportRepresentation;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.security.ProcessSecurityService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractOperationReportResource extends AbstractResource {
	
	/**
	 * overallStatus only ever holds one of these two constants, which is why the license branch
	 * can compare it by reference.
	 */
	public static final String STATUS_OK = "OK";
	public static final String STATUS_ERROR = "ERROR";

	protected OperationReportRepresentation getOperationReportRepresentation(
			final String operationId,
			final String securityContext,
			final String[] actions,
			final boolean isProjectOperation,
			final IRestServiceContext context) throws TeamRepositoryException {

		IProcessArea processArea = ProcessSecurityService.getProcessArea(securityContext, context);
		IProcessServerService processService = (IProcessServerService) context.getPeerService(IProcessServerService.class);
		IServerProcess process = processService.getServerProcess(processArea);
		
		// Structure of the representation:
		// -Whether action(s) are OK
		// -Whether license is OK
		// -List of applicable preconditions
		OperationReportRepresentation representation = new OperationReportRepresentation();
		representation.overallStatus = STATUS_OK;
		representation.licenseInfo = new OperationReportRepresentation.LicenseInfo();
		
		// Get action security info
		boolean[] actionPermissions = null;
		// Project operations are checked through the overloads that take only the operation ID,
		// not the area; the same flag selects the advisor lookup below.
		if (isProjectOperation) {
			actionPermissions = process.getPermittedActions(operationId, actions);
		} else {
			actionPermissions = process.getPermittedActions(processArea, operationId, actions);
		}
		
		// Add action permissions
		representation.actionPermissions = new OperationReportRepresentation.ActionPermission[actions.length];
		// Each result is paired with the action at the same index, so the permission array must be
		// at least as long as actions. Example: actions [a, b] with results [true, false] marks b
		// as not allowed and sets the status to ERROR. An empty actions array leaves the status
		// OK.
		for (int i = 0; i < actions.length; i++) {
			representation.actionPermissions[i] = new OperationReportRepresentation.ActionPermission();
			representation.actionPermissions[i].actionId = actions[i];
			representation.actionPermissions[i].allowed = actionPermissions[i]; 				
			if (! actionPermissions[i]) {
				representation.overallStatus = STATUS_ERROR;
			}
		}
		
		// Get license info
		ILicenseService licenseService = (ILicenseService) context.getPeerService(ILicenseService.class);
		try {
			// assertLicenseAndAssign is called only when every requested action is permitted;
			// otherwise only assertLicense runs. If either call throws LicenseNotGrantedException,
			// its message is recorded and the status is forced to ERROR; other exceptions leave
			// this method.
			if (representation.overallStatus != STATUS_ERROR) {
				licenseService.assertLicenseAndAssign(operationId);
			} else {
				licenseService.assertLicense(operationId);
			}
			representation.licenseInfo.granted = true;
		} catch (LicenseNotGrantedException e) {
			representation.licenseInfo.granted = false;
			representation.licenseInfo.message = e.getMessage();
			representation.overallStatus = STATUS_ERROR;
		}
		// Add the applicable preconditions
		IAdvisorDeclaration[] advisors;
		if (isProjectOperation) {
			advisors = process.getAdvisorDeclarations(operationId);
		} else {
			advisors = process.getAdvisorDeclarations(processArea, operationId);
		}
		// Preconditions are listed whatever the overall status, so a denied report still shows
		// them.
		representation.preconditions = new OperationReportRepresentation.PreconditionRepresentation[advisors.length];
		for (int i = 0; i < advisors.length; i++) {
			IAdvisorDeclaration advisor = advisors[i];
			OperationReportRepresentation.PreconditionRepresentation preconditionRepresentation = new OperationReportRepresentation.PreconditionRepresentation();
			preconditionRepresentation.id = advisor.getIdentifier();
			preconditionRepresentation.name = advisor.getName();
			preconditionRepresentation.description = advisor.getDescription();
			preconditionRepresentation.overrulable = advisor.isOverrulable();
			// The cast requires each configuration element to be an AbstractElement; any other
			// type throws ClassCastException here.
			AbstractElement element = (AbstractElement)advisor.getConfigurationElement();
			preconditionRepresentation.configurationXML = element.toXML(null, null);
			representation.preconditions[i] = preconditionRepresentation;
		}
		
		return representation;
	}
}
