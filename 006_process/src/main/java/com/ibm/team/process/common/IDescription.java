package com.ibm.team.process.common;

import com.ibm.team.repository.common.IContent;

/** A summary line and optional rich details of a process item. */
public interface IDescription {

	String getSummary();

	void setSummary(String summary);

	/**
	 * May be absent; the summary holds the one-line text.
	 */
	IContent getDetails();

	void setDetails(IContent details);
}
