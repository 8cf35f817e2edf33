package com.ibm.team.process.common.advice;

import com.ibm.team.process.common.IProjectArea;

/** An operation whose behavior is read from the project configuration of a project area. */
public abstract class ProjectOperation extends AdvisableOperation {

	/**
	 * Hands the project area to the base class as the area the operation runs in.
	 */
	public ProjectOperation(String operationId, Object operationData, IProjectArea projectArea) {
		super(operationId, operationData, projectArea);
	}
}
