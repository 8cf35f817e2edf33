package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** The handlers configured for a change event category ("event" with an id). */
public class ChangeEventConfiguration extends AbstractElement {

	public ChangeEventConfiguration(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	/**
	 * Returns every child, whatever its class.
	 */
	public IProcessConfigurationElement[] getElements() {
		return getChildren();
	}
}
