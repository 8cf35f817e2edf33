package com.ibm.team.process.common;

/** A development line as the process state XML describes it. */
public interface IDevelopmentLineState {

	String getId();

	String getDevelopmentLineName();

	/**
	 * The date as the XML text, not yet parsed.
	 */
	String getStartDateData();

	String getEndDateData();

	boolean isProjectDevelopmentLine();

	IIterationState[] getIterations();
}
