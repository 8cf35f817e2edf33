package com.ibm.team.process.common;

/** The configuration of an iteration in a process specification. */
public interface IIterationConfiguration {

	String getId();

	/**
	 * Nested iterations, configured the same way.
	 */
	IIterationConfiguration[] getChildIterations();
}
