/*
 * Holds the available roles as an array of role representations, each carrying an id, name,
 * description and cardinality.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class AvailableRolesRepresentation extends AbstractRepresentation {
	public RuntimeRoleRepresentation[] availableRoles;
}
