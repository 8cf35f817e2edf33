/*
 * A plain data holder for one user preference: its name, data type, default value and required
 * flag, all kept as strings, with none typed as a boolean.
 */
package com.ibm.team.process.internal.common.rest.representations.event.gadgets;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class UserPrefRepresentation extends AbstractRepresentation {
	public String datatype;
	public String default_value;
	public String name;
	public String required;
}
