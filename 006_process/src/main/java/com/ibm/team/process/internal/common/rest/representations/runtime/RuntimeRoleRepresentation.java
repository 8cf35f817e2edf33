/*
 * Describes one role by id, name and description, with its cardinality kept as a string rather
 * than a number.
 */
package com.ibm.team.process.internal.common.rest.representations.runtime;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class RuntimeRoleRepresentation extends AbstractRepresentation {
	public String cardinality;
	public String description;
	public String id;
	public String name;
}
