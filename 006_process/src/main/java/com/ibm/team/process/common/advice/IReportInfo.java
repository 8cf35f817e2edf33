package com.ibm.team.process.common.advice;

/** One message of an operation report. Severity: 0 ok, 1 info, 2 warning, 4 error. */
public interface IReportInfo {

	/**
	 * The values rise with severity, so the greatest value is the worst; ERROR is 4, not 3.
	 */
	int OK = 0;
	int INFO = 1;
	int WARNING = 2;
	int ERROR = 4;

	String getIdentifier();

	int getSeverity();

	void setSeverity(int severity);

	String getSummary();

	String getDescription();
}
