/*
 * Holds access group values that are filled in through setters; the class declares no getters and
 * does no checking or copying, storing each value as it is passed.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.List;

public class AccessGroupDTO {
	private boolean archived;
	private String description;
	private String itemId;
	/**
	 * Unlike the list fields of the other transfer classes here, this one starts null and is set
	 * as a whole by setMembers, which keeps the caller's list.
	 */
	private List members;
	private String name;
	private String owningApplicationKey;
	private boolean privateGroup;
	private String stateId;

	public void setArchived(boolean archived) {
		this.archived = archived;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setMembers(List members) {
		this.members = members;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOwningApplicationKey(String owningApplicationKey) {
		this.owningApplicationKey = owningApplicationKey;
	}

	public void setPrivateGroup(boolean privateGroup) {
		this.privateGroup = privateGroup;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}
}
