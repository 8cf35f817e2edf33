/*
 * Holds a summary string and a details content for a process item; the summary starts as an empty
 * string rather than null, while details start unset.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.model.Helper;

/** The summary and details of a named process item. */
public class Description extends Helper implements IDescription {

	private String fSummary = ""; //$NON-NLS-1$
	private IContent fDetails;

	public String getSummary() {
		return fSummary;
	}

	public void setSummary(String summary) {
		fSummary = summary;
	}

	public IContent getDetails() {
		return fDetails;
	}

	public void setDetails(IContent details) {
		fDetails = details;
	}
}
