package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;

/** The behavior of the operations that initialize a project area ("operation" elements). */
public class InitializationElement extends AbstractElement {

	public InitializationElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	/**
	 * Directly under this element, getRoleId returns this element's id, not a role id.
	 */
	public OperationBehaviorConfiguration getOperation(String id) {
		return child(OperationBehaviorConfiguration.class, id);
	}
}
