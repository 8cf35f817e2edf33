/*
 * One role assignment as its own URL and the URL of the assigned role.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RoleAssignmentRepresentation extends AbstractRepresentation {
	public String roleUrl;
	public String url;
}
