/*
 * Holds role assignments as an array of role representations, each with an id, name, description
 * and cardinality.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RuntimeRoleAssignmentsRepresentation extends AbstractRepresentation {
	public RuntimeRoleRepresentation[] assignments;
}
