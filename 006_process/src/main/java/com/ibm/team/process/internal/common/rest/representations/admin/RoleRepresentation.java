/*
 * One role: its id, label, description and URL, all kept as strings.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RoleRepresentation extends AbstractRepresentation {
	public String description;
	public String id;
	public String label;
	public String url;
}
