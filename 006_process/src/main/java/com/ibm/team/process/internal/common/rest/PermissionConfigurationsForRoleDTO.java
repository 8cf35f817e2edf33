/*
 * Groups permission entries under one role id; getPermissions hands out the live list so callers
 * add entries in place.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class PermissionConfigurationsForRoleDTO {
	private List permissions = new ArrayList();
	private String roleId;

	public List getPermissions() {
		return permissions;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
}
