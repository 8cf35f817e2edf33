/*
 * Permissions of one operation for a role: a description attribute and the permitted actions, read
 * from direct PermissionActionElement children as an array or by id.
 */
package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** The actions of an operation a role may perform. */
public class OperationPermissionsConfiguration extends OperationConfiguration {

	public OperationPermissionsConfiguration(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public String getDescription() {
		// Returns the attribute as the base class gives it, with no default.
		return getAttribute("description"); //$NON-NLS-1$
	}

	public PermissionActionElement[] getActions() {
		java.util.List<PermissionActionElement> actions = children(PermissionActionElement.class);
		return actions.toArray(new PermissionActionElement[actions.size()]);
	}

	public PermissionActionElement getAction(String id) {
		return child(PermissionActionElement.class, id);
	}
}
