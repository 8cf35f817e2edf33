/*
 * Creates problem and exception infos and collects report infos added to it.
 */
package com.ibm.team.process.common.advice;


/** Collects the problems advisors report. */
public interface IAdvisorInfoCollector {

	IAdvisorInfo createProblemInfo(String summary, String description, String type);

	IReportInfo createExceptionInfo(String summary, Throwable throwable);

	void addInfo(IReportInfo info);
}
