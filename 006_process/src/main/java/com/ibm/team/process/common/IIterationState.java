package com.ibm.team.process.common;

/** An iteration as the process state XML describes it. */
public interface IIterationState {

	String getId();

	String getIterationName();

	String getIterationTypeId();

	String getStartDateData();

	String getEndDateData();

	/**
	 * Marks the line's current iteration in the XML.
	 */
	boolean isCurrent();

	boolean hasDeliverable();

	IIterationState[] getChildIterations();
}
