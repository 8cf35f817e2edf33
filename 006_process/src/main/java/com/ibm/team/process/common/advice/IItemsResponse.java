package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.IItem;

/** The items a save gave back to the client, with the report of the operation. */
public interface IItemsResponse {

	IItem[] getClientItems();

	/**
	 * The first of the client items.
	 */
	IItem getFirstClientItem();

	void setClientItems(IItem[] items);

	IOperationReport getOperationReport();

	void setOperationReport(IOperationReport report);
}
