package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.AccessGroupHandle;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;

/** A named group of users and process areas whose context grants read access to items. */
public interface IAccessGroup extends IAuditable, IAccessGroupHandle {

	/**
	 * The type under which the repository names and creates access groups; its two factories build
	 * the item and its handle.
	 */
	IItemType ITEM_TYPE = new ItemType("AccessGroup", "com.ibm.team.process", AccessGroup::new, AccessGroupHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	/** How the context of a process area member counts: its members only, or its whole sub-hierarchy. */
	enum ReadAccessContextType {
		MEMBERS, SUB_HIERARCHY
	}

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	/**
	 * The context id that grants read access to what the group is bound to.
	 */
	UUID getGroupContextId();

	String getOwningApplicationKey();

	boolean isArchived();

	IAccessGroupMember[] getMembers();

	IItemHandle[] getItems();

	/**
	 * The context type decides whether the item's own members count or its whole sub-hierarchy.
	 */
	void add(IItemHandle item, ReadAccessContextType contextType);

	/** Adds an item whose members count. */
	void add(IItemHandle item);
}
