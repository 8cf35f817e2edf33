package com.ibm.team.process.internal.common.advice;

/** Where a role's permissions for an operation were found, and the actions they permit. */
public class PermissionSource extends ConfigurationSource {

	/**
	 * Starts empty; the given array is kept as is, not copied.
	 */
	private String[] fPermittedActions = new String[0];

	public String[] getPermittedActions() {
		return fPermittedActions;
	}

	public void setPermittedActions(String[] actions) {
		fPermittedActions = actions;
	}
}
