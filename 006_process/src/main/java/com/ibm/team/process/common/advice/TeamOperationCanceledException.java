/*
 * An exception that can carry an operation report, set either by the constructor or later through
 * setData, which ignores any value that is not a report.
 */
package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.TeamRepositoryException;

/** Thrown when an advisor stops an operation; carries the operation's report. */
public class TeamOperationCanceledException extends TeamRepositoryException {

	private static final long serialVersionUID = 1L;

	private IOperationReport fReport;

	public TeamOperationCanceledException(String message) {
		super(message);
	}

	public TeamOperationCanceledException(String message, IOperationReport report) {
		super(message);
		fReport = report;
	}

	public IOperationReport getReport() {
		return fReport;
	}

	/**
	 * Null or non-report data leaves the current report in place.
	 */
	public void setData(Object data) {
		if (data instanceof IOperationReport) {
			fReport = (IOperationReport) data;
		}
	}
}
