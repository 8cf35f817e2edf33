package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;

/**
 * Defines an operation used during the save of a ProcessItem, which allow the
 * operations's clients to access both the items submitted by the original caller
 * of the save operation and the items that were really saved.
 */
public interface IProcessItemSaveOperation {

	/**
	 * Items as actually persisted; they may differ from getItems, which returns what the caller
	 * submitted.
	 */
	IProcessItem[] getSavedItems();
	
	IProcessItem[] getItems();

	IProcessArea getProcessArea();
	
}
