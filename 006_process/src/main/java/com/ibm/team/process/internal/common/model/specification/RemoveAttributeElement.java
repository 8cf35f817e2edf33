package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.common.IRemoveAttribute;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** Removes an attribute ("name") of the element a modify element names. */
public class RemoveAttributeElement extends AbstractElement implements IRemoveAttribute {

	public RemoveAttributeElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	/**
	 * The attribute to remove is named by this element's own "name" attribute, not by its XML
	 * element name.
	 */
	public String getAttributeName() {
		return getAttribute("name"); //$NON-NLS-1$
	}
}
