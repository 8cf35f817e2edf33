package com.ibm.team.process.internal.common.model.specification;

import java.util.List;

import com.ibm.team.process.common.IModifyElement;
import com.ibm.team.process.internal.common.model.AbstractElement;

/**
 * A change of a configuration-data delta: the path (attribute "path", elements joined by "/") of
 * the element it changes, and its set-attribute, remove-attribute and set-text children.
 */
public class ModifyElement extends AbstractElement implements IModifyElement {

	public ModifyElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	/**
	 * Returns the "path" attribute as stored.
	 */
	public String getPath() {
		return getAttribute("path"); //$NON-NLS-1$
	}

	/**
	 * Children are of several kinds (set-attribute, remove-attribute, set-text), so they are typed
	 * as AbstractElement.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<AbstractElement> getChildElements() {
		return (List<AbstractElement>) super.getChildElements();
	}
}
