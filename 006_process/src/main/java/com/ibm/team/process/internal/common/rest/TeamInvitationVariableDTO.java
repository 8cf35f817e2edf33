/*
 * Describes one team invitation variable by key, label and description, each written only through
 * its setter.
 */
package com.ibm.team.process.internal.common.rest;

public class TeamInvitationVariableDTO {
	private String description;
	private String key;
	private String label;

	public void setDescription(String description) {
		this.description = description;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
