/*
 * Describes one permission by id, name and description, plus an items list filled in place through
 * getItems; only the id and the list can be read back.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class PermissionDTO {
	private String description;
	private String id;
	private List items = new ArrayList();
	private String name;

	public void setDescription(String description) {
		this.description = description;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List getItems() {
		return items;
	}

	public void setName(String name) {
		this.name = name;
	}
}
