package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** A role definition: id, name, description and cardinality ("single" or "many"). */
public class RoleDefinition extends AbstractElement implements IRole2 {

	public RoleDefinition(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	/**
	 * A "role-id" attribute takes precedence over the element id.
	 */
	public String getId() {
		return getAttribute("role-id") != null ? getAttribute("role-id") : super.getId(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getRoleName() {
		return getAttribute("name"); //$NON-NLS-1$
	}

	public String getRoleLabel() {
		String name = getRoleName();
		// A missing or empty name falls back to the id.
		return name == null || name.length() == 0 ? getId() : name;
	}

	public String getDescription() {
		String description = getAttribute("description"); //$NON-NLS-1$
		// Never null; a missing description gives "".
		return description != null ? description : ""; //$NON-NLS-1$
	}

	/** 1 for a role only one member may hold, 0 for any number. */
	public int getCardinality() {
		// Any other value, a missing attribute included, gives 0.
		return "single".equals(getAttribute("cardinality")) ? 1 : 0; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
