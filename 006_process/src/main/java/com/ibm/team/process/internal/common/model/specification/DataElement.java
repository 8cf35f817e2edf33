/*
 * Configuration data of a project configuration. The data elements and the deltas are both its
 * direct children; data can be listed or found by id, deltas only listed.
 */
package com.ibm.team.process.internal.common.model.specification;

import java.util.List;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** The configuration data of a project configuration, with the deltas to a provider's data. */
public class DataElement extends AbstractElement {

	public DataElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public ConfigurationDataElement[] getConfigurationData() {
		List<ConfigurationDataElement> data = children(ConfigurationDataElement.class);
		// Only direct ConfigurationDataElement children are collected.
		return data.toArray(new ConfigurationDataElement[data.size()]);
	}

	public ConfigurationDataElement getConfigurationData(String id) {
		return child(ConfigurationDataElement.class, id);
	}

	public ConfigurationDataDeltaElement[] getConfigurationDataDeltas() {
		// Deltas have no lookup by id here; callers scan this array.
		List<ConfigurationDataDeltaElement> deltas = children(ConfigurationDataDeltaElement.class);
		return deltas.toArray(new ConfigurationDataDeltaElement[deltas.size()]);
	}
}
