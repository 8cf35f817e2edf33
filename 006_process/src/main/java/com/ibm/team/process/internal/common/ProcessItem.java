/*
 * Shared base of the process items. It holds a name and a Description that starts non-null and is
 * replaced by its own copy() in copyFrom.
 */
package com.ibm.team.process.internal.common;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;

/** Base of the process items: a name and a description. */
public abstract class ProcessItem extends Auditable implements IProcessItem {

	private String fName;
	private Description fDescription = new Description();

	@Override
	protected void copyFrom(Item source) {
		fDescription = (Description) fDescription.copy();
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public IDescription getDescription() {
		return fDescription;
	}

	/**
	 * Subclasses override this with their own number; ProcessChangeEventCheck doesn't, so it
	 * reports 0.
	 */
	public int getProcessItemType() {
		return 0;
	}
}
