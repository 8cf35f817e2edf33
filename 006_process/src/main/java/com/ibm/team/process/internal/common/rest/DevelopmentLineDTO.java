/*
 * Holds development line values filled in through setters, with only the item id readable back;
 * values are stored as passed, with no checks.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.Date;

public class DevelopmentLineDTO {
	private String description;
	private Date endDate;
	private String id;
	private String itemId;
	private String label;
	private boolean projectTimeline;
	private Date startDate;
	private String stateId;
	private String summary;

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Stores the Date reference itself, so later changes to that Date object show up here too.
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * This is the only field with a getter.
	 */
	public String getItemId() {
		return itemId;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setProjectTimeline(boolean projectTimeline) {
		this.projectTimeline = projectTimeline;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}
}
