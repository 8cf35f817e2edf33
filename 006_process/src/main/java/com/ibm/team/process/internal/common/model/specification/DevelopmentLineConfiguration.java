/*
 * Configuration of a development line, with its own permissions and behavior through
 * ConfiguredElement. Its top-level iterations are its direct IterationConfiguration children.
 * Lookup by id walks the whole nested tree through each iteration's child iterations.
 */
package com.ibm.team.process.internal.common.model.specification;

import java.util.List;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.IIterationParent;
import com.ibm.team.process.internal.common.model.settings.ConfiguredElement;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;

/** The configuration of a development line ("timeline") and its iterations. */
public class DevelopmentLineConfiguration extends ConfiguredElement implements IIterationParent {

	public DevelopmentLineConfiguration(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public IIterationConfiguration[] getIterations() {
		List<IterationConfiguration> children = children(IterationConfiguration.class);
		// Only top-level iterations; nested ones come from each iteration's getChildIterations.
		return children.toArray(new IIterationConfiguration[children.size()]);
	}

	public IterationConfiguration[] getIterationConfigurations() {
		List<IterationConfiguration> children = children(IterationConfiguration.class);
		return children.toArray(new IterationConfiguration[children.size()]);
	}

	/** The iteration with the id, searched through the nested iterations. */
	public IterationConfiguration getIterationConfiguration(String id) {
		return find(getIterations(), id);
	}

	/**
	 * Depth-first, each iteration checked before its children: with A holding A1 and A2, then B, a
	 * search for "A2" checks A, A1, A2 and stops before B; a null id never matches and yields
	 * null.
	 */
	private static IterationConfiguration find(IIterationConfiguration[] iterations, String id) {
		for (IIterationConfiguration iteration : iterations) {
			if (id != null && id.equals(iteration.getId())) {
				// getChildIterations only returns IterationConfiguration children, so the cast
				// holds at every depth.
				return (IterationConfiguration) iteration;
			}
			IterationConfiguration found = find(iteration.getChildIterations(), id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
