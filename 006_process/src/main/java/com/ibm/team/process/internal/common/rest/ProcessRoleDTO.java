/*
 * Describes a process role by id, label and description, with a defined flag and an int
 * cardinality; only the id can be read back through a method.
 */
package com.ibm.team.process.internal.common.rest;

public class ProcessRoleDTO {
	private int cardinality;
	private boolean defined;
	private String description;
	private String id;
	private String label;

	public void setCardinality(int cardinality) {
		this.cardinality = cardinality;
	}

	public void setDefined(boolean defined) {
		this.defined = defined;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
