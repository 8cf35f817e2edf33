/*
 * Reads an iteration element of the process state: its name, type id and dates as raw attribute
 * strings, its current and has-deliverable flags as booleans, and its nested iteration elements,
 * which are themselves IterationState and can be walked the same way.
 */
package com.ibm.team.process.internal.common.model.state;

import java.util.List;

import com.ibm.team.process.common.IIterationState;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** An "iteration" of the process state: id, name, type, dates, flags, and nested iterations. */
public class IterationState extends AbstractElement implements IIterationState {

	public IterationState(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public String getIterationName() {
		return getAttribute("name"); //$NON-NLS-1$
	}

	public String getIterationTypeId() {
		return getAttribute("type"); //$NON-NLS-1$
	}

	public String getStartDateData() {
		return getAttribute("startDate"); //$NON-NLS-1$
	}

	public String getEndDateData() {
		return getAttribute("endDate"); //$NON-NLS-1$
	}

	public boolean isCurrent() {
		// parseBoolean treats a missing attribute, or any text but "true" in any case, as false,
		// so an iteration counts as current only when it is marked so.
		return Boolean.parseBoolean(getAttribute("current")); //$NON-NLS-1$
	}

	public boolean hasDeliverable() {
		return Boolean.parseBoolean(getAttribute("has-deliverable")); //$NON-NLS-1$
	}

	public IIterationState[] getChildIterations() {
		List<IterationState> children = children(IterationState.class);
		return children.toArray(new IIterationState[children.size()]);
	}
}
