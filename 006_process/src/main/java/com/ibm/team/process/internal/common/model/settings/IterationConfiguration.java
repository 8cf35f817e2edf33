/*
 * Configuration of one iteration, carrying its own permissions and behavior through
 * ConfiguredElement. Child iterations are its direct IterationConfiguration children, so a tree of
 * iterations is walked one level per call.
 */
package com.ibm.team.process.internal.common.model.settings;

import java.util.List;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.IIterationParent;

/** The configuration of an iteration; iterations nest. */
public class IterationConfiguration extends ConfiguredElement implements IIterationConfiguration, IIterationParent {

	public IterationConfiguration(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public IIterationConfiguration[] getChildIterations() {
		// Both methods collect the same direct children; this one types the array for interface
		// callers, the other keeps the concrete class, and neither reaches grandchildren.
		List<IterationConfiguration> children = children(IterationConfiguration.class);
		return children.toArray(new IIterationConfiguration[children.size()]);
	}

	public IterationConfiguration[] getIterationConfigurations() {
		List<IterationConfiguration> children = children(IterationConfiguration.class);
		return children.toArray(new IterationConfiguration[children.size()]);
	}
}
