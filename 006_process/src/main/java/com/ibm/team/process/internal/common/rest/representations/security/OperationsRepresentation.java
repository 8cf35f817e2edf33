/*
 * Holds a list of operations, each with its id and the URL of its report.
 */
package com.ibm.team.process.internal.common.rest.representations.security;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class OperationsRepresentation extends AbstractRepresentation {
	public OperationRepresentation[] operations;
}
