/*
 * Holds role definitions as children; getRoles filters the direct children to RoleDefinition,
 * while getChildElements returns them all.
 */
package com.ibm.team.process.internal.common.model.settings;

import java.util.List;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** The role definitions of a specification or customization. */
public class RoleDefinitions extends AbstractElement {

	public RoleDefinitions(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<AbstractElement> getChildElements() {
		// An unchecked cast of the base list, typing it as plain AbstractElement children.
		return (List<AbstractElement>) super.getChildElements();
	}

	public List<RoleDefinition> getRoles() {
		return children(RoleDefinition.class);
	}
}
