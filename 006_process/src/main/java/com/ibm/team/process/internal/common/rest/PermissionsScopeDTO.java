/*
 * Records one scope as an int context plus a context id, both set only.
 */
package com.ibm.team.process.internal.common.rest;

public class PermissionsScopeDTO {
	private int context;
	private String contextId;

	public void setContext(int context) {
		this.context = context;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}
}
