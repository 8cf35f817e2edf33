/*
 * Holds an iteration type's id, project area and archived flag; its summary goes into the
 * description object that getDescription returns.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProjectAreaHandle;

/** An iteration type of a project area. */
public class IterationType extends ProcessItem implements IIterationType {

	private String fId;
	private IProjectAreaHandle fProjectArea;
	private boolean fArchived;

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		fId = id;
	}

	/** The name, or the id when there is no name. */
	public String getLabel() {
		String name = getName();
		// A null or empty name falls back to the id.
		return name == null || name.length() == 0 ? fId : name;
	}

	public void setDescSummary(String summary) {
		// Writes into the existing description object rather than replacing it.
		getDescription().setSummary(summary);
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public void setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
	}

	public boolean isArchived() {
		return fArchived;
	}

	public void setArchived(boolean archived) {
		fArchived = archived;
	}

	@Override
	public int getProcessItemType() {
		return 7;
	}
}
