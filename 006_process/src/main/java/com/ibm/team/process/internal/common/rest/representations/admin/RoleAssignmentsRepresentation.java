/*
 * Wraps role assignments in an array; MemberRepresentation holds one of these inline.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RoleAssignmentsRepresentation extends AbstractRepresentation {
	public RoleAssignmentRepresentation[] assignments;
}
