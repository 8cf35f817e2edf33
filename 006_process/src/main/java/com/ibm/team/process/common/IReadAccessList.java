/*
 * Holds the contributors of a read access list, bound to one project area.
 */
package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.ReadAccessList;
import com.ibm.team.process.internal.common.ReadAccessListHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** The users besides the members who may read a project area. */
public interface IReadAccessList extends IProcessItem, IReadAccessListHandle {

	/**
	 * Ties "ReadAccessList" to constructors for the item and its handle.
	 */
	IItemType ITEM_TYPE = new ItemType("ReadAccessList", "com.ibm.team.process", ReadAccessList::new, ReadAccessListHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	IProjectAreaHandle getProjectArea();

	void setProjectArea(IProjectAreaHandle projectArea);

	/**
	 * No add or remove method is declared here, so the list can only be read through this
	 * interface.
	 */
	IContributorHandle[] getContributors();
}
