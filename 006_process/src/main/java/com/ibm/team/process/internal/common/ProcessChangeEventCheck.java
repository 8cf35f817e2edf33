package com.ibm.team.process.internal.common;

import java.sql.Timestamp;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** The checkpoint of the change events the process component has handled: the next time to check from. */
public class ProcessChangeEventCheck extends ProcessItem {

	/**
	 * This type's name also names the meta-data class in ProcessPackage.Literals, so renaming it
	 * renames that class.
	 */
	public static final IItemType ITEM_TYPE = new ItemType("ProcessChangeEventCheck", "com.ibm.team.process", ProcessChangeEventCheck::new, ProcessChangeEventCheckHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	private Timestamp fNextCheckTime;

	public Timestamp getNextCheckTime() {
		return fNextCheckTime;
	}

	public void setNextCheckTime(Timestamp time) {
		fNextCheckTime = time;
	}
}
