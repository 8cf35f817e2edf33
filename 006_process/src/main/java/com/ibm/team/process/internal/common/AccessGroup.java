/*
 * Holds an access group's name, description, context id, owning application key, archived and
 * private flags, owning and claiming items, and an ordered member list. Each member pairs an item
 * handle with a read access context type. add replaces any member naming the same item, so a list
 * filled only through add has at most one entry per item id. getMembers and getItems build new
 * arrays from that list in its order.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupMember;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Item;

/**
 * An access group: a named set of items (users, process areas) whose context grants read access.
 * A private group belongs to the item that owns it; a claimed group is used by another item.
 */
public class AccessGroup extends Auditable implements IAccessGroup {

	private String fName;
	private String fDescription;
	private UUID fGroupContextId;
	private String fOwningApplicationKey;
	private boolean fArchived;
	private boolean fPrivateGroup;
	private IItemHandle fOwningItem;
	private IItemHandle fClaimingItem;
	private List<IAccessGroupMember> fMembers = new ArrayList<IAccessGroupMember>();

	@Override
	protected void copyFrom(Item source) {
		// Replaces the member list with a new list of the same members, so later calls to add
		// change a list this object alone holds.
		fMembers = new ArrayList<IAccessGroupMember>(fMembers);
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public UUID getGroupContextId() {
		return fGroupContextId;
	}

	public void setGroupContextId(UUID contextId) {
		fGroupContextId = contextId;
	}

	public String getOwningApplicationKey() {
		return fOwningApplicationKey;
	}

	public void setOwningApplicationKey(String key) {
		fOwningApplicationKey = key;
	}

	public boolean isArchived() {
		return fArchived;
	}

	public void setArchived(boolean archived) {
		fArchived = archived;
	}

	public boolean isPrivateGroup() {
		return fPrivateGroup;
	}

	public void setPrivateGroup(boolean privateGroup) {
		fPrivateGroup = privateGroup;
	}

	public IItemHandle getOwningItem() {
		return fOwningItem;
	}

	public void setOwningItem(IItemHandle item) {
		fOwningItem = item;
	}

	public IItemHandle getClaimingItem() {
		return fClaimingItem;
	}

	public void setClaimingItem(IItemHandle item) {
		fClaimingItem = item;
	}

	public IAccessGroupMember[] getMembers() {
		return fMembers.toArray(new IAccessGroupMember[fMembers.size()]);
	}

	public IItemHandle[] getItems() {
		IItemHandle[] items = new IItemHandle[fMembers.size()];
		// Reads each member's item in list order, so index i here matches index i of getMembers.
		for (int i = 0; i < items.length; i++) {
			items[i] = fMembers.get(i).getItem();
		}
		return items;
	}

	public void add(IItemHandle item) {
		// Uses MEMBERS as the context type when none is given.
		add(item, ReadAccessContextType.MEMBERS);
	}

	/** Adds an item, or changes how an item already in the group counts. */
	public void add(final IItemHandle item, final ReadAccessContextType contextType) {
		// Drops any entry for the same item id first, then appends, so re-adding an item moves it
		// to the end with the new type. Example: members [a, b], add(a, SUB_HIERARCHY) gives [b,
		// a].
		fMembers.removeIf(member -> member.getItem().sameItemId(item));
		fMembers.add(new IAccessGroupMember() {
			public IItemHandle getItem() {
				return item;
			}

			public ReadAccessContextType getContextType() {
				return contextType;
			}
		});
	}
}
