/*
 * Carries an iteration type's id, item id and label, each written only through its setter.
 */
package com.ibm.team.process.internal.common.rest;

public class IterationTypeDTO {
	private String id;
	private String itemId;
	private String label;

	public void setId(String id) {
		this.id = id;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
