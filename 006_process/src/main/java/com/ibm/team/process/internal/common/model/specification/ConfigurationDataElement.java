package com.ibm.team.process.internal.common.model.specification;

import java.util.List;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;

/** A configuration-data element: data a component reads from the project's process, by id. */
public class ConfigurationDataElement extends AbstractElement implements IProcessConfigurationData {

	/**
	 * Not read from the XML; false until setInheritedFromProcessProvider is called.
	 */
	private boolean fInheritedFromProcessProvider;

	public ConfigurationDataElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	/**
	 * An unchecked cast; it holds only while every child is a ProcessConfigurationElement.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<ProcessConfigurationElement> getChildElements() {
		return (List<ProcessConfigurationElement>) super.getChildElements();
	}

	/**
	 * Returns every child, whatever its class.
	 */
	public IProcessConfigurationElement[] getElements() {
		return getChildren();
	}

	/** The url of the instance the data describes, if it names one. */
	public String getInstanceUrl() {
		return getAttribute("instanceUrl"); //$NON-NLS-1$
	}

	public boolean isInheritedFromProcessProvider() {
		return fInheritedFromProcessProvider;
	}

	public void setInheritedFromProcessProvider(boolean inherited) {
		fInheritedFromProcessProvider = inherited;
	}
}
