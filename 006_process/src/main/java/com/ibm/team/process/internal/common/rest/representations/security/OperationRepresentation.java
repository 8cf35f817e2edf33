/*
 * Names an operation by its id and gives the URL of that operation's report.
 */
package com.ibm.team.process.internal.common.rest.representations.security;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class OperationRepresentation extends AbstractRepresentation {
	public String operationId;
	public String operationReportUrl;
}
