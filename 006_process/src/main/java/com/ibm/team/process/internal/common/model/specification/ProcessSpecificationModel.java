/*
 * Reads a parsed process specification through its root element, casting it to
 * ProcessSpecificationElement and handing out its project configuration, team configuration and
 * role definitions. Each getter returns null when there is no root, and the override passes the
 * team configuration to the inherited hook.
 */
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.settings.RoleDefinitions;

/** The process specification of a project area or definition ("process-specification" XML). */
public class ProcessSpecificationModel extends AbstractModel {

	public ProcessSpecificationElement getRoot() {
		// A root of any other element type makes this cast throw ClassCastException, while a null
		// root casts to null.
		return (ProcessSpecificationElement) getRootElement();
	}

	public ProjectConfigurationElement getProjectConfiguration() {
		return getRoot() == null ? null : getRoot().getProjectConfiguration();
	}

	public TeamConfigurationElement getTeamConfiguration() {
		return getRoot() == null ? null : getRoot().getTeamConfiguration();
	}

	public RoleDefinitions getRoleDefinitionsElement() {
		return getRoot() == null ? null : getRoot().getRoleDefinitionsElement();
	}

	@Override
	protected TeamConfigurationElement getTeamConfigurationElement() {
		return getTeamConfiguration();
	}
}
