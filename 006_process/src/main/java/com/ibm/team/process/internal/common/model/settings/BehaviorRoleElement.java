/*
 * Gives typed access to the operation behavior configurations directly under one role's behavior
 * element, either all as an array or one by operation id.
 */
package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** The operation behaviors of one role. */
public class BehaviorRoleElement extends AbstractElement {

	public BehaviorRoleElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public OperationBehaviorConfiguration[] getOperations() {
		// Only direct OperationBehaviorConfiguration children are collected.
		java.util.List<OperationBehaviorConfiguration> ops = children(OperationBehaviorConfiguration.class);
		return ops.toArray(new OperationBehaviorConfiguration[ops.size()]);
	}

	public OperationBehaviorConfiguration getOperation(String id) {
		return child(OperationBehaviorConfiguration.class, id);
	}
}
