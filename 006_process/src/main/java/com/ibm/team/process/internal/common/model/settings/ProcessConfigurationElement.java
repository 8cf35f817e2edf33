package com.ibm.team.process.internal.common.model.settings;

import java.util.List;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** Any element of a process configuration without a class of its own. */
public class ProcessConfigurationElement extends AbstractElement {

	public ProcessConfigurationElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	/**
	 * An unchecked cast; it holds only while every child is created as a
	 * ProcessConfigurationElement.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ProcessConfigurationElement> getChildElements() {
		return (List<ProcessConfigurationElement>) super.getChildElements();
	}
}
