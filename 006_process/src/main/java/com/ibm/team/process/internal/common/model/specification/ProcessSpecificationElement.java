/*
 * Root of a process specification, giving typed access to its direct children: the role
 * definitions, the project configuration and the team configuration, one of each.
 */
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.RoleDefinitions;

/** The root of a process specification. */
public class ProcessSpecificationElement extends AbstractElement {

	public ProcessSpecificationElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public RoleDefinitions getRoleDefinitionsElement() {
		// A single child lookup by class, so one RoleDefinitions child is returned even if the
		// text holds several.
		return child(RoleDefinitions.class);
	}

	public ProjectConfigurationElement getProjectConfiguration() {
		return child(ProjectConfigurationElement.class);
	}

	public TeamConfigurationElement getTeamConfiguration() {
		return child(TeamConfigurationElement.class);
	}
}
