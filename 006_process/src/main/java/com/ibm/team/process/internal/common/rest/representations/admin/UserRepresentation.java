/*
 * One user as id and name; nested classes of the same name elsewhere in this package shadow it.
 */
package com.ibm.team.process.internal.common.rest.representations.admin;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class UserRepresentation extends AbstractRepresentation {
	public String id;
	public String name;
}
