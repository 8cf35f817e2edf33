package com.ibm.team.process.internal.common.model.settings;

import com.ibm.team.process.internal.common.advice.ConfigurationSource;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** The configuration of one operation for one role; its source tells where it was found. */
public abstract class OperationConfiguration extends AbstractElement {

	/**
	 * Null until setSource is called; it is not read from the XML.
	 */
	private ConfigurationSource fSource;

	public OperationConfiguration(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public ConfigurationSource getSource() {
		return fSource;
	}

	public void setSource(ConfigurationSource source) {
		fSource = source;
	}

	/** The id of the role whose element holds this operation. */
	public String getRoleId() {
		// The parent is the role element, so its id is the role id. Without a parent the result is
		// null.
		AbstractElement parent = getParentElement();
		return parent == null ? null : parent.getId();
	}
}
