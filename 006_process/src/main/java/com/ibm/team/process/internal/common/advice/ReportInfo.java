/*
 * A mutable message with identifier, severity, summary, description, a free data object and an
 * optional problem object, all set through plain setters. ProcessReport.addInfos reads the
 * severity to raise the report's own.
 */
package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.IAdvisorInfo;

/** One message of a report: identifier, severity, summary, description, optional data. */
public class ReportInfo implements IAdvisorInfo {

	private String fIdentifier;
	/**
	 * Defaults to 0 when never set; ProcessReport keeps the maximum, so an unset severity never
	 * raises a report's.
	 */
	private int fSeverity;
	private String fSummary;
	private String fDescription;
	private Object fData;
	/**
	 * Kept apart from fData; this class only stores and returns both.
	 */
	private Object fProblemObject;

	public String getIdentifier() {
		return fIdentifier;
	}

	public void setIdentifier(String identifier) {
		fIdentifier = identifier;
	}

	public int getSeverity() {
		return fSeverity;
	}

	public void setSeverity(int severity) {
		fSeverity = severity;
	}

	public String getSummary() {
		return fSummary;
	}

	public void setSummary(String summary) {
		fSummary = summary;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public Object getProblemObject() {
		return fProblemObject;
	}

	public void setProblemObject(Object problemObject) {
		fProblemObject = problemObject;
	}

	public Object getData() {
		return fData;
	}

	public void setData(Object data) {
		fData = data;
	}
}
