package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.common.IRemoveAttribute;
import com.ibm.team.process.common.ISetAttribute;
import com.ibm.team.process.common.ISetText;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** One change inside a modify element: set-attribute (name, value), remove-attribute (name), set-text. */
public class ModificationElement extends AbstractElement implements ISetAttribute, IRemoveAttribute, ISetText {

	public ModificationElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public String getAttributeName() {
		return getAttribute("name"); //$NON-NLS-1$
	}

	public String getValue() {
		return "set-text".equals(getName()) ? getText() : getAttribute("value"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
