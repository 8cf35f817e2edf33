/*
 * Typed view of a team customization whose root element is a TeamConfigurationElement. Each
 * accessor fetches the root and forwards the call to it. When there is no root, accessors return
 * null or an empty array instead, so callers need not check for a missing root first. The same
 * root is handed to the base class as its team configuration element.
 */
package com.ibm.team.process.internal.common.model.customization;

import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.settings.BehaviorElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.specification.TeamConfigurationElement;

/** The customization of a team area ("team-customization" XML): permissions, behavior, iterations. */
public class TeamCustomizationModel extends AbstractModel {

	public TeamConfigurationElement getRoot() {
		// The cast fails with a ClassCastException if the generated root is of another element
		// class.
		return (TeamConfigurationElement) getRootElement();
	}

	public PermissionsElement getPermissions() {
		return getRoot() == null ? null : getRoot().getPermissions();
	}

	public BehaviorElement getBehavior() {
		return getRoot() == null ? null : getRoot().getBehavior();
	}

	public IterationConfiguration[] getIterationConfigurations() {
		// A new empty array is made on each call when there is no root.
		return getRoot() == null ? new IterationConfiguration[0] : getRoot().getIterationConfigurations();
	}

	public IterationTypeConfiguration[] getIterationTypeConfigurations() {
		return getRoot() == null ? new IterationTypeConfiguration[0] : getRoot().getIterationTypeConfigurations();
	}

	public IterationTypeConfiguration getIterationTypeConfiguration(String id) {
		return getRoot() == null ? null : getRoot().getIterationTypeConfiguration(id);
	}

	@Override
	protected TeamConfigurationElement getTeamConfigurationElement() {
		return getRoot();
	}
}
