package com.ibm.team.process.internal.common.model.state;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IDevelopmentLineState;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;

/**
 * The process state a project area starts with ("process-state" XML): iteration type definitions
 * and development lines ("timeline") with nested iterations.
 */
public class ProcessStateModel extends AbstractModel {

	@Override
	protected AbstractElement createElement(AbstractElement parent, String namespaceURI, String name) {
		// Every element gets a null id here. Names other than the three below fall to the generic
		// ProcessConfigurationElement, so unknown elements still build a tree.
		switch (name) {
		case "timeline": //$NON-NLS-1$
			return new DevelopmentLineState(parent, namespaceURI, name, null);
		case "iteration": //$NON-NLS-1$
			return new IterationState(parent, namespaceURI, name, null);
		case "iteration-type-definition": //$NON-NLS-1$
			return new IterationTypeDefinition(parent, namespaceURI, name, null);
		default:
			return new ProcessConfigurationElement(parent, namespaceURI, name, null);
		}
	}

	public IterationTypeDefinition[] getIterationTypeDefinitions() {
		List<IterationTypeDefinition> result = new ArrayList<IterationTypeDefinition>();
		// Searches the whole tree from the root, not just its direct children, because definitions
		// may sit at any depth.
		collect(getRootElement(), IterationTypeDefinition.class, result);
		return result.toArray(new IterationTypeDefinition[result.size()]);
	}

	public IDevelopmentLineState[] getDevelopmentLineStates() {
		List<DevelopmentLineState> result = new ArrayList<DevelopmentLineState>();
		collect(getRootElement(), DevelopmentLineState.class, result);
		return result.toArray(new IDevelopmentLineState[result.size()]);
	}

	/** The elements of a class at any depth, stopping at them (their nested ones are their own). */
	private static <T> void collect(AbstractElement element, Class<T> type, List<T> result) {
		// A model with no root element yields an empty array, not an exception.
		if (element == null) {
			return;
		}
		for (AbstractElement child : element.getChildElements()) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			} else {
				// Only non-matching elements are searched further. For root > timeline > timeline,
				// only the outer timeline is returned.
				collect(child, type, result);
			}
		}
	}
}
