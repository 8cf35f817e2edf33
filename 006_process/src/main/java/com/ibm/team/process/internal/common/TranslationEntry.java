/*
 * Plain holder of a locale string and the name and summary text for it, set and read through
 * accessors that check nothing, so any field may be null.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.repository.common.model.Helper;

/** The name and summary of a process definition in one locale. */
public class TranslationEntry extends Helper {

	private String fLocale;
	private String fName;
	private String fSummary;

	public String getLocale() {
		return fLocale;
	}

	public void setLocale(String locale) {
		fLocale = locale;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getSummary() {
		return fSummary;
	}

	public void setSummary(String summary) {
		fSummary = summary;
	}
}
