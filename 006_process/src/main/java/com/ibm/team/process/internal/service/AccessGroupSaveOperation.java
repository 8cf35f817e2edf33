/*
 * Saves an access group through AccessGroupService as an advisable operation and keeps the saved
 * result for getSavedAccessGroup. getActions names the kind of change by comparing the new state
 * with fPreviousState. It reports archive when the archived flag changed, or when a new group is
 * created already archived. It reports create for a new group, and modify when any tracked field
 * differs. The helper methods compare values that may be null, and they compare member lists
 * without regard to order.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupMember;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class AccessGroupSaveOperation extends AdvisableOperation {
	
	public static final String OPERATION_ID = "com.ibm.team.process.server.saveAccessGroup"; //$NON-NLS-1$
	
	public static final String ACTION_ARCHIVE = "archive"; //$NON-NLS-1$
	public static final String ACTION_CREATE = "create"; //$NON-NLS-1$
	public static final String ACTION_MODIFY = "modify"; //$NON-NLS-1$
	
	private AccessGroupService fAccessGroupService;
	private IAccessGroup fAccessGroup;
	private IAccessGroup fPreviousState;
	
	/**
	 * Null until run has completed.
	 */
	private IAccessGroup fSavedAccessGroup;
	
	public AccessGroupSaveOperation(AccessGroupService service, IAccessGroup fAccessGroup, IAccessGroup fPreviousState, IProcessArea processArea) {
		super(OPERATION_ID, fAccessGroup, processArea);
		this.fAccessGroupService = service;
		this.fAccessGroup = fAccessGroup;
		this.fPreviousState = fPreviousState;
	}
	
	public IAccessGroup getSavedAccessGroup() {
		return fSavedAccessGroup;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
		fSavedAccessGroup = fAccessGroupService.doSave(fAccessGroup, fPreviousState);
		return null;
	}
	
	public String[] getActions() {
		ArrayList<String> actions = new ArrayList<String>();
		if (archivedStatusChanged())
			actions.add(ACTION_ARCHIVE);
		if (fAccessGroup.isNewItem())
			actions.add(ACTION_CREATE);
		if (modified())
			actions.add(ACTION_MODIFY);
		// An existing group saved with no differences still reports modify, so the returned array
		// is never empty.
		if (actions.size() == 0)
			actions.add(ACTION_MODIFY);
		return actions.toArray(new String[actions.size()]);
	}
	
	private boolean archivedStatusChanged() {
		// A new group has no earlier state to compare against, so only creating it as archived
		// counts as an archive change.
		if (fAccessGroup.isNewItem())
			return fAccessGroup.isArchived();
		// XOR is true exactly when the two archived flags differ.
		return fAccessGroup.isArchived() ^ fPreviousState.isArchived();
	}
	
	private boolean modified() {
		if (fAccessGroup.isNewItem())
			return false;
		// These casts need both states to be AccessGroup instances, or a ClassCastException is
		// thrown.
		if (!equalItemHandles(((AccessGroup)fPreviousState).getClaimingItem(), ((AccessGroup)fAccessGroup).getClaimingItem()))
			return true;
		if (!equalObjects(fPreviousState.getContextId(), fAccessGroup.getContextId()))
			return true;
		if (!equalObjects(fPreviousState.getDescription(), fAccessGroup.getDescription()))
			return true;
		if (!equalObjects(fPreviousState.getGroupContextId(), fAccessGroup.getGroupContextId()))
			return true;
		if (!equalMembers(fPreviousState.getMembers(), fAccessGroup.getMembers()))
			return true;
		if (!equalObjects(fPreviousState.getName(), fAccessGroup.getName()))
			return true;
		if (!equalObjects(fPreviousState.getOwningApplicationKey(), fAccessGroup.getOwningApplicationKey()))
			return true;
		if (!equalItemHandles(((AccessGroup)fPreviousState).getOwningItem(), ((AccessGroup)fAccessGroup).getOwningItem()))
			return true;
		if (((AccessGroup)fPreviousState).isPrivateGroup() != ((AccessGroup)fAccessGroup).isPrivateGroup())
			return true;

		return false;
	}

	private boolean equalObjects(Object previousObject, Object newObject) {
		// Same reference, including both null, is equal; a null previous value with a non-null new
		// value is unequal; otherwise equals decides.
		if (previousObject != newObject) {
			if (previousObject == null || !previousObject.equals(newObject))
				return false;
		}
		return true;
	}
	
	private boolean equalItemHandles(IItemHandle previousHandle, IItemHandle newHandle) {
		if (previousHandle != newHandle) {
			// Handles are matched by item id only, so two handles to different states of one item
			// count as equal.
			if (previousHandle == null || !previousHandle.sameItemId(newHandle))
				return false;
		}
		return true;
	}

	/**
	 * Compares the members as multisets of (item, context type) pairs. For example, previous
	 * [(A,t1),(A,t2)] and new [(A,t2),(A,t1)] build A→[t1,t2], and both removals succeed, so they
	 * are equal. New [(A,t1),(A,t1)] fails on its second t1.
	 */
	private boolean equalMembers(IAccessGroupMember[] previousMembers, IAccessGroupMember[] newMembers) {
		if (previousMembers.length != newMembers.length)
			return false;
		ItemHandleAwareHashMap previousMemberMap = new ItemHandleAwareHashMap();
		for (IAccessGroupMember previousMember : previousMembers) {
			if (previousMemberMap.containsKey(previousMember.getItem())) {
				List list = (List)previousMemberMap.get(previousMember.getItem());
				list.add(previousMember.getContextType());
			} else {
				List list = new ArrayList();
				list.add(previousMember.getContextType());
				previousMemberMap.put(previousMember.getItem(), list);
			}
		}
		for (IAccessGroupMember newMember : newMembers) {
			List list = (List)previousMemberMap.get(newMember.getItem());
			// List.remove removes one occurrence, so repeated context types must match in count.
			if (list == null || !list.remove(newMember.getContextType())) {
				return false;
			}
			// The key is dropped once its types are used up, so a later member with the same item
			// finds null and fails.
			if (list.isEmpty())
				previousMemberMap.remove(newMember.getItem());
		}
		if (previousMemberMap.size() == 0)
			return true;
		return false;
	}

}
