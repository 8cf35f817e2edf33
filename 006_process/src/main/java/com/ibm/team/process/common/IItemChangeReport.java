package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItem;

/** The items an operation deleted and updated. */
public interface IItemChangeReport {

	void addDeleted(IItem item);

	void addUpdated(IItem item);

	/**
	 * Adds every item of the array as updated.
	 */
	void addUpdated(IItem[] items);

	IItem[] getDeletedProcessItems();

	IItem[] getUpdatedProcessItems();
}
