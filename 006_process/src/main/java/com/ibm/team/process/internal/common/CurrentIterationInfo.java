package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;

/** One iteration of the chain from a line's outermost current iteration down to the current one, with its type. */
public class CurrentIterationInfo {

	/**
	 * Both fields are null until set, and nothing here ties this type to the iteration's own type
	 * handle.
	 */
	private IIteration fIteration;
	private IIterationType fIterationType;

	public IIteration getIteration() {
		return fIteration;
	}

	public void setIteration(IIteration iteration) {
		fIteration = iteration;
	}

	public IIterationType getIterationType() {
		return fIterationType;
	}

	public void setIterationType(IIterationType type) {
		fIterationType = type;
	}
}
