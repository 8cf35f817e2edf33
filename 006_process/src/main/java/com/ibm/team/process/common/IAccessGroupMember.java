package com.ibm.team.process.common;

import com.ibm.team.repository.common.IItemHandle;

/** A member of an access group: an item (user, process area) and how its context counts. */
public interface IAccessGroupMember {

	IItemHandle getItem();

	/**
	 * Whether the item's members alone get read access, or its whole sub-hierarchy.
	 */
	IAccessGroup.ReadAccessContextType getContextType();
}
