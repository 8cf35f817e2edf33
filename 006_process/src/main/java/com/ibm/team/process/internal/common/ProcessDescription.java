/*
 * Plain value holder, not an item, for a process's name, summary string, detail content and
 * content path. The setters store values as given, with no checks.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.Helper;

/** The description of the process a project area runs: its name, summary, details and content path. */
public class ProcessDescription extends Helper {

	private String fName;
	private String fDescSummary;
	private IContent fDescDetails;
	private String fProcessContentPath;

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getDescSummary() {
		return fDescSummary;
	}

	public void setDescSummary(String summary) {
		fDescSummary = summary;
	}

	public IContent getDescDetails() {
		return fDescDetails;
	}

	/**
	 * The details are an IContent, unlike the summary, which is a plain string.
	 */
	public void setDescDetails(IContent details) {
		fDescDetails = details;
	}

	public String getProcessContentPath() {
		return fProcessContentPath;
	}

	public void setProcessContentPath(String path) {
		fProcessContentPath = path;
	}
}
