/*
 * Gives typed access to a project configuration's data and initialization children, each fetched
 * through the inherited child lookup by class; the constructor just forwards parent, namespace,
 * name and id.
 */
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.ConfiguredElement;

/** The project configuration: permissions, behavior, configuration data and initialization. */
public class ProjectConfigurationElement extends ConfiguredElement {

	public ProjectConfigurationElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public DataElement getData() {
		return child(DataElement.class);
	}

	public InitializationElement getInitialization() {
		return child(InitializationElement.class);
	}
}
