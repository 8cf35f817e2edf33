package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.common.ISetText;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** Sets the text of the element a modify element names (its own text). */
public class SetTextElement extends AbstractElement implements ISetText {

	public SetTextElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	/**
	 * Never null: an element with no text gives the empty string.
	 */
	public String getValue() {
		return getText() == null ? "" : getText(); //$NON-NLS-1$
	}
}
