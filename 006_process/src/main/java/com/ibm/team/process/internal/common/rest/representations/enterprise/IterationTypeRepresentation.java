/*
 * One iteration type with id, item id, name, description, a last modified string and an archived
 * flag defaulting to false.
 */
package com.ibm.team.process.internal.common.rest.representations.enterprise;

import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;

public class IterationTypeRepresentation extends AbstractRepresentation {
	public boolean archived;
	public String description;
	public String id;
	public String itemId;
	public String lastModified;
	public String name;
}
