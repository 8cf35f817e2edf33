/*
 * Carries iteration values: dates, flags, ids, the parent's item id and a list of child entries.
 * Scalars are set one by one, and the iterations list starts empty while its getter hands out the
 * live list.
 */
package com.ibm.team.process.internal.common.rest;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IterationDTO {
	private boolean completed;
	private boolean current;
	private Date endDate;
	private boolean hasDeliverable;
	private String id;
	private String itemId;
	private String iterationTypeItemId;
	/**
	 * Filled by callers through getIterations; it is raw-typed, so nothing restricts what goes in.
	 */
	private List iterations = new ArrayList();
	private String label;
	private boolean leaf;
	private String parentItemId;
	private Date startDate;
	private String stateId;

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	public void setCurrent(boolean current) {
		this.current = current;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setHasDeliverable(boolean hasDeliverable) {
		this.hasDeliverable = hasDeliverable;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public void setIterationTypeItemId(String iterationTypeItemId) {
		this.iterationTypeItemId = iterationTypeItemId;
	}

	public List getIterations() {
		return iterations;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Set on its own; nothing here keeps it in step with whether the iterations list is empty.
	 */
	public void setLeaf(boolean leaf) {
		this.leaf = leaf;
	}

	public void setParentItemId(String parentItemId) {
		this.parentItemId = parentItemId;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public void setStateId(String stateId) {
		this.stateId = stateId;
	}
}
