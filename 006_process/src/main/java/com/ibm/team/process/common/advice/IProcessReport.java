package com.ibm.team.process.common.advice;

/** A report of process work: messages and nested reports; its severity is the highest of all. */
public interface IProcessReport {

	IReportInfo[] getInfos();

	IProcessReport[] getNestedReports();

	/**
	 * The highest severity of its own messages and of all nested reports.
	 */
	int getSeverity();

	void addInfos(IReportInfo[] infos);
}
