/*
 * The operations one role is permitted, read as the direct OperationPermissionsConfiguration
 * children, either all as an array or one by operation id.
 */
package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** The operations one role may perform. */
public class PermissionsRoleElement extends AbstractElement {

	public PermissionsRoleElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public OperationPermissionsConfiguration[] getOperations() {
		// Children of any other element class are skipped.
		java.util.List<OperationPermissionsConfiguration> ops = children(OperationPermissionsConfiguration.class);
		return ops.toArray(new OperationPermissionsConfiguration[ops.size()]);
	}

	public OperationPermissionsConfiguration getOperation(String id) {
		return child(OperationPermissionsConfiguration.class, id);
	}
}
