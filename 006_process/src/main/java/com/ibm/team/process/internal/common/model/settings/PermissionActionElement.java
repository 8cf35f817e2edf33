/*
 * A permitted action whose sub-actions are its direct PermissionActionElement children, given as
 * an array or one by id.
 */
package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** A permitted action; actions nest ("modify" holds "modify/name"...). */
public class PermissionActionElement extends AbstractElement {

	public PermissionActionElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public PermissionActionElement[] getChildren() {
		// Only one level is returned; deeper actions are reached by calling getChildren on each
		// result.
		java.util.List<PermissionActionElement> actions = children(PermissionActionElement.class);
		return actions.toArray(new PermissionActionElement[actions.size()]);
	}

	public PermissionActionElement getAction(String id) {
		return child(PermissionActionElement.class, id);
	}
}
