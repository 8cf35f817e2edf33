/*
 * Carries contributor values. Scalars are set one by one, while the process area and role lists
 * start empty and their getters return the live lists, so callers add entries in place.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class ContributorDTO {
	private boolean archived;
	private String emailAddress;
	private String itemId;
	private String name;
	private List processAreas = new ArrayList();
	private List processRoles = new ArrayList();
	private String userId;

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	/**
	 * This is the only scalar the class lets callers read back.
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List getProcessAreas() {
		return processAreas;
	}

	public List getProcessRoles() {
		return processRoles;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
