/*
 * Describes a process area by item id and name, plus a raw children list that starts empty and is
 * filled through getChildren.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class ProcessAreaDTO {
	private List children = new ArrayList();
	private String itemId;
	private String name;

	public List getChildren() {
		return children;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setName(String name) {
		this.name = name;
	}
}
