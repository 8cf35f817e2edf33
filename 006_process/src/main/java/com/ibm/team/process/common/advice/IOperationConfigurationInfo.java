package com.ibm.team.process.common.advice;

/** Where the behavior of an operation came from (area, line, role), so a client can ask whether it is stale. */
public interface IOperationConfigurationInfo {

	/**
	 * The operation the recorded behavior is for.
	 */
	String getOperationId();
}
