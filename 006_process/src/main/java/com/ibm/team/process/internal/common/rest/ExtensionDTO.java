/*
 * Carries extension values set field by field. The id can be read back, and the items list starts
 * empty and is returned live, so callers append to it directly.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.List;

public class ExtensionDTO {
	private int context;
	private boolean deprecated;
	private String description;
	private boolean hasXMLConverter;
	private String id;
	private String imageUrl;
	private List items = new ArrayList();
	private String name;

	public void setContext(int context) {
		this.context = context;
	}

	public void setDeprecated(boolean deprecated) {
		this.deprecated = deprecated;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHasXMLConverter(boolean hasXMLConverter) {
		this.hasXMLConverter = hasXMLConverter;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	/**
	 * Returns the stored list itself, not a copy, and the list is raw-typed, so any object can be
	 * added.
	 */
	public List getItems() {
		return items;
	}

	public void setName(String name) {
		this.name = name;
	}
}
