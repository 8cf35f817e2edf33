package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.common.ISetAttribute;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** Sets an attribute ("name", "value") of the element a modify element names. */
public class SetAttributeElement extends AbstractElement implements ISetAttribute {

	public SetAttributeElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public String getAttributeName() {
		return getAttribute("name"); //$NON-NLS-1$
	}

	/**
	 * The new value comes from the "value" attribute, whereas SetTextElement takes its value from
	 * the element's text.
	 */
	public String getValue() {
		return getAttribute("value"); //$NON-NLS-1$
	}
}
