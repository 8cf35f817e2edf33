package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** An element with permissions and behavior of its own (team, line, iteration, iteration type). */
public abstract class ConfiguredElement extends AbstractElement {

	public ConfiguredElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	/**
	 * Returns the PermissionsElement child; the model getters pass this result through.
	 */
	public PermissionsElement getPermissions() {
		return child(PermissionsElement.class);
	}

	/**
	 * Returns the BehaviorElement child, found by class like the permissions.
	 */
	public BehaviorElement getBehavior() {
		return child(BehaviorElement.class);
	}
}
