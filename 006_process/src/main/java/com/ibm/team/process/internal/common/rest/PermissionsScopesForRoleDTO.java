/*
 * Groups permission scope entries under one role id; the list starts empty and is filled through
 * getPermissionScopes.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class PermissionsScopesForRoleDTO {
	private List permissionScopes = new ArrayList();
	private String roleId;

	public List getPermissionScopes() {
		return permissionScopes;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
}
