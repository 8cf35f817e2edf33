/*
 * Carries an array of items and an operation report back to a client. The array starts empty
 * rather than null, and getFirstClientItem returns null when it is empty.
 */
package com.ibm.team.process.internal.common.advice;

import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IItem;

/** Items given back to a client with the report of the operation that produced them. */
public class ItemsResponse implements IItemsResponse {

	private IItem[] fClientItems = new IItem[0];
	private IOperationReport fOperationReport;

	public IItem[] getClientItems() {
		return fClientItems;
	}

	public IItem getFirstClientItem() {
		return fClientItems.length == 0 ? null : fClientItems[0];
	}

	/**
	 * Stores the given array itself, without copying.
	 */
	public void setClientItems(IItem[] items) {
		fClientItems = items;
	}

	public IOperationReport getOperationReport() {
		return fOperationReport;
	}

	public void setOperationReport(IOperationReport report) {
		fOperationReport = report;
	}
}
