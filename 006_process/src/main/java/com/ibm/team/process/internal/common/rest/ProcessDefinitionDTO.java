/*
 * Carries a process definition: item, process and state ids, name and summary with their default
 * forms, details, and lists of locales, roles and translated names and summaries. Every string is
 * set only, while every list is created empty, has no setter and is filled through its getter, so
 * each list reference stays the same object for the life of the instance.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class ProcessDefinitionDTO {
	private String defaultName;
	private String defaultSummary;
	private String details;
	/**
	 * Displayable and supported locales are separate lists, and nothing here keeps one a subset of
	 * the other.
	 */
	private List displayableLocales = new ArrayList();
	private String itemId;
	private String name;
	private String processId;
	private List roles = new ArrayList();
	private String stateId;
	private String summary;
	private List supportedLocales = new ArrayList();
	private List translatedNames = new ArrayList();
	private List translatedSummaries = new ArrayList();

	public void setDefaultName(String defaultName) {
		this.defaultName = defaultName;
	}

	public void setDefaultSummary(String defaultSummary) {
		this.defaultSummary = defaultSummary;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	public List getDisplayableLocales() {
		return displayableLocales;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setProcessId(String processId) {
		this.processId = processId;
	}

	public List getRoles() {
		return roles;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public List getSupportedLocales() {
		return supportedLocales;
	}

	public List getTranslatedNames() {
		return translatedNames;
	}

	public List getTranslatedSummaries() {
		return translatedSummaries;
	}
}
