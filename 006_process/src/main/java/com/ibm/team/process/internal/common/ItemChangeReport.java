/*
 * Collects deleted and updated items in two lists that keep the order of adding and allow
 * duplicates; the getters return new arrays, so callers cannot change the lists through them.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.repository.common.IItem;

/** The items an operation deleted and updated, in the order it reported them. */
public class ItemChangeReport implements IItemChangeReport {

	private final List<IItem> fDeleted = new ArrayList<IItem>();
	private final List<IItem> fUpdated = new ArrayList<IItem>();

	public void addDeleted(IItem item) {
		fDeleted.add(item);
	}

	public void addUpdated(IItem item) {
		fUpdated.add(item);
	}

	public void addUpdated(IItem[] items) {
		// Appends the array's items in array order.
		fUpdated.addAll(Arrays.asList(items));
	}

	public IItem[] getDeletedProcessItems() {
		return fDeleted.toArray(new IItem[fDeleted.size()]);
	}

	public IItem[] getUpdatedProcessItems() {
		return fUpdated.toArray(new IItem[fUpdated.size()]);
	}
}
