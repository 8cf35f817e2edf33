/*
 * Describes one member: the user as the top-level UserRepresentation with id and name, its role
 * assignments inline, and URLs to read and edit those assignments.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class MemberRepresentation extends AbstractRepresentation {
	public RoleAssignmentsRepresentation roleAssignments;
	public String roleAssignmentsEditorUrl;
	public String roleAssignmentsUrl;
	public String url;
	public UserRepresentation user;
	public String userUrl;
}
