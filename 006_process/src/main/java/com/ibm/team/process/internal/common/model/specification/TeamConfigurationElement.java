/*
 * Exposes the development line, iteration type and iteration children of a team configuration,
 * either all of one class as an array or one by id. Each array getter copies the inherited
 * children list into a new array of exactly its size, so an empty list gives a zero-length array
 * and changing the array leaves the element's children as they were.
 */
package com.ibm.team.process.internal.common.model.specification;

import java.util.List;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.internal.common.ITeamConfiguration;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.IIterationParent;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.settings.ConfiguredElement;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;

/**
 * The team configuration of a specification (or the root of a team customization): permissions,
 * behavior, development lines and iteration types.
 */
public class TeamConfigurationElement extends ConfiguredElement implements IIterationParent, ITeamConfiguration {

	public TeamConfigurationElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public DevelopmentLineConfiguration[] getDevelopmentLineConfigurations() {
		List<DevelopmentLineConfiguration> lines = children(DevelopmentLineConfiguration.class);
		// The array is passed in at the list's size, so toArray fills that array rather than
		// allocating another one.
		return lines.toArray(new DevelopmentLineConfiguration[lines.size()]);
	}

	public DevelopmentLineConfiguration getDevelopmentLineConfiguration(String id) {
		return child(DevelopmentLineConfiguration.class, id);
	}

	public IterationTypeConfiguration[] getIterationTypeConfigurations() {
		List<IterationTypeConfiguration> types = children(IterationTypeConfiguration.class);
		return types.toArray(new IterationTypeConfiguration[types.size()]);
	}

	public IterationTypeConfiguration getIterationTypeConfiguration(String id) {
		return child(IterationTypeConfiguration.class, id);
	}

	/** The iterations configured directly (in a team customization). */
	public IterationConfiguration[] getIterationConfigurations() {
		List<IterationConfiguration> iterations = children(IterationConfiguration.class);
		return iterations.toArray(new IterationConfiguration[iterations.size()]);
	}
}
