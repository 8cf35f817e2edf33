/*
 * Gives typed access to a behavior element's direct children, roles and change-event
 * configurations. For each it offers an array of all such children or one child looked up by id,
 * both through the base class's children and child lookups.
 */
package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** The behavior of a configuration: operation behavior by role, and change event handlers. */
public class BehaviorElement extends AbstractElement {

	public BehaviorElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public BehaviorRoleElement[] getRoleElements() {
		java.util.List<BehaviorRoleElement> roles = children(BehaviorRoleElement.class);
		// The array is sized to the list so toArray fills it rather than allocating another.
		return roles.toArray(new BehaviorRoleElement[roles.size()]);
	}

	public BehaviorRoleElement getRoleElement(String roleId) {
		return child(BehaviorRoleElement.class, roleId);
	}

	public ChangeEventConfiguration[] getChangeEventElements() {
		// Only direct ChangeEventConfiguration children are collected; others are skipped.
		java.util.List<ChangeEventConfiguration> events = children(ChangeEventConfiguration.class);
		return events.toArray(new ChangeEventConfiguration[events.size()]);
	}

	public ChangeEventConfiguration getChangeEventElement(String id) {
		return child(ChangeEventConfiguration.class, id);
	}
}
