package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IIterationHandle;

/** The current iteration of a development line. */
public class CurrentIterationInfo {

	private IIterationHandle fIteration;
	private String fDevelopmentLineId;

	public IIterationHandle getIteration() {
		return fIteration;
	}

	public void setIteration(IIterationHandle iteration) {
		fIteration = iteration;
	}

	public String getDevelopmentLineId() {
		return fDevelopmentLineId;
	}

	public void setDevelopmentLineId(String id) {
		fDevelopmentLineId = id;
	}
}
