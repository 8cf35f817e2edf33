/*
 * Gives two URLs: one leading to the operations list and one to the operation reports.
 */
package com.ibm.team.process.internal.common.rest.representations.security;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class ProcessSecurityRepresentation extends AbstractRepresentation {
	public String operationReportsUrl;
	public String operationsUrl;
}
