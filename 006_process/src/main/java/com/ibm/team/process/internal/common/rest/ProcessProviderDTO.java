/*
 * Describes a process provider by item id, name and summary, with lists of displayable locales,
 * supported locales and roles. The three lists start empty, have no setters and are filled in
 * place through their getters.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class ProcessProviderDTO {
	private List displayableLocales = new ArrayList();
	private String itemId;
	private String name;
	private List roles = new ArrayList();
	private String summary;
	private List supportedLocales = new ArrayList();

	public List getDisplayableLocales() {
		return displayableLocales;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List getRoles() {
		return roles;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public List getSupportedLocales() {
		return supportedLocales;
	}
}
