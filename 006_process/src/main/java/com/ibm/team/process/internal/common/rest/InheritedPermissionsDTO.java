/*
 * Carries a list of permissions with its context, context id, process area id, name and context,
 * and a final-in-parent flag, all set through setters, while the permissions list starts empty.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class InheritedPermissionsDTO {
	private int context;
	private String contextId;
	private boolean finalInParent;
	private List permissions = new ArrayList();
	private int processAreaContext;
	private String processAreaId;
	private String processAreaName;

	public void setContext(int context) {
		this.context = context;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public void setFinalInParent(boolean finalInParent) {
		this.finalInParent = finalInParent;
	}

	/**
	 * The live list is returned, so callers add entries to it in place; no setter replaces it.
	 */
	public List getPermissions() {
		return permissions;
	}

	public void setProcessAreaContext(int processAreaContext) {
		this.processAreaContext = processAreaContext;
	}

	public void setProcessAreaId(String processAreaId) {
		this.processAreaId = processAreaId;
	}

	public void setProcessAreaName(String processAreaName) {
		this.processAreaName = processAreaName;
	}
}
