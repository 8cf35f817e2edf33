/*
 * Holds only URL strings, one each for attachments, available roles, configuration data, operation
 * reports and role assignments.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProcessRuntimeRepresentation extends AbstractRepresentation {
	public String attachmentsUrl;
	public String availableRolesUrl;
	public String configDataUrl;
	public String operationReportsUrl;
	public String roleAssignmentsUrl;
}
