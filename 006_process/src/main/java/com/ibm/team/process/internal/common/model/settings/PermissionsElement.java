/*
 * Permissions of a configuration, read as the direct PermissionsRoleElement children, either all
 * as an array or one by role id.
 */
package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** The permissions of a configuration, by role. */
public class PermissionsElement extends AbstractElement {

	public PermissionsElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public PermissionsRoleElement[] getRoleElements() {
		// Only direct PermissionsRoleElement children are collected.
		java.util.List<PermissionsRoleElement> roles = children(PermissionsRoleElement.class);
		return roles.toArray(new PermissionsRoleElement[roles.size()]);
	}

	public PermissionsRoleElement getRoleElement(String roleId) {
		return child(PermissionsRoleElement.class, roleId);
	}
}
