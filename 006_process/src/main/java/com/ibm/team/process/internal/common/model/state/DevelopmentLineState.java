/*
 * Reads a timeline element of the process state: its name and date attributes as raw strings, its
 * project-timeline flag as a boolean, and its iteration children as an interface-typed array.
 */
package com.ibm.team.process.internal.common.model.state;

import java.util.List;

import com.ibm.team.process.common.IDevelopmentLineState;
import com.ibm.team.process.common.IIterationState;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** A "timeline" of the process state: id, name, dates, whether it is the project's, its iterations. */
public class DevelopmentLineState extends AbstractElement implements IDevelopmentLineState {

	public DevelopmentLineState(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public String getDevelopmentLineName() {
		return getAttribute("name"); //$NON-NLS-1$
	}

	public String getStartDateData() {
		return getAttribute("startDate"); //$NON-NLS-1$
	}

	public String getEndDateData() {
		return getAttribute("endDate"); //$NON-NLS-1$
	}

	public boolean isProjectDevelopmentLine() {
		// Boolean.parseBoolean gives true only for "true" in any letter case; a missing attribute
		// or any other text reads as false.
		return Boolean.parseBoolean(getAttribute("projectTimeline")); //$NON-NLS-1$
	}

	public IIterationState[] getIterations() {
		List<IterationState> children = children(IterationState.class);
		// Only IterationState children are included, copied into a new array typed by the
		// interface each of them implements.
		return children.toArray(new IIterationState[children.size()]);
	}
}
