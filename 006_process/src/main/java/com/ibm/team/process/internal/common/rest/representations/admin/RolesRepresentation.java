/*
 * Wraps an array of roles; null until a caller assigns it.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RolesRepresentation extends AbstractRepresentation {
	public RoleRepresentation[] roles;
}
