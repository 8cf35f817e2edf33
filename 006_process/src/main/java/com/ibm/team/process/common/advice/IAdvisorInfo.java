package com.ibm.team.process.common.advice;

/** A problem an advisor reports; it may carry data for the client. */
public interface IAdvisorInfo extends IReportInfo {

	void setData(Object data);

	/**
	 * Data the advisor attached for the client; null unless set.
	 */
	Object getData();

	/** The object the problem is about, if the advisor named one. */
	Object getProblemObject();

	void setProblemObject(Object problemObject);
}
