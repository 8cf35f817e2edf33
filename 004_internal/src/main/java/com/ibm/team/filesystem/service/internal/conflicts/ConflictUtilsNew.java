/*
 * Turns the item conflict reports for one workspace component into logical changes and sorts them
 * into conflicts, pending work and deferred work. The constructor indexes the reports by item id;
 * calcLogicalConflicts then builds the changes through ChangeUtils and prefetches the selected
 * configuration's states. It checks each change against that configuration, pulling the
 * conflicting ones out of the pending map. Next it links changes by id into dependency pairs and
 * moves every pending change reachable from a conflict into deferred work. Last, PathCalculator
 * computes paths for all three sets. The getters only return meaningful results after
 * calcLogicalConflicts has run.
 */
package com.ibm.team.filesystem.service.internal.conflicts;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOPackage;
import com.ibm.team.filesystem.common.internal.dto.LogicalChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflict;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.changes.ChangeUtils;
import com.ibm.team.filesystem.service.internal.changes.DiffUtil;
import com.ibm.team.filesystem.service.internal.changes.PathCalculator;
import com.ibm.team.filesystem.service.internal.changes.VersionableCache;
import com.ibm.team.filesystem.service.internal.util.ScmServiceIteratorFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.service.IScmItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * selectedVersionables and incompleteMerges are created once in the constructor and never cleared,
 * so a second call to calcLogicalConflicts on the same instance starts with the entries left by
 * the first.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ConflictUtilsNew {

	/*
	 * Change aggregation stuff
	 */
	private ChangeUtils changeUtils;
	
	/*
	 * The conflict reports to process
	 */
	private Collection<IItemConflictReport> conflictReports;
	
	/*
	 * map of item reports
	 */
	private HashMap conflictReportMap;
	
	/*
	 * master change list
	 */
	private HashMap<UUID, LogicalChange> pendingWork;
	
	/*
	 * The changes that cause conflicts
	 */
	private Collection<LogicalConflict> logicalConflicts;
	
	/*
	 * List of Changes that must be deferred until the conflict is resolved
	 */
	private Collection deferredWork;
	
	// Holds the item id of every change passed to createConflict and of every change moved to
	// deferred work by deferWork; it is only added to within this class.
	private HashSet incompleteMerges;
	
	/*
	 * Services
	 */
	private ServiceHelper services;
	private IWorkspaceHandle workspace;
	private IComponentHandle component;
	
	/*
	 * Util objects
	 */
	private HashMap<UUID, IVersionable> selectedVersionables;
	// Passed to every configuration query here, and to ChangeUtils and PathCalculator, so all
	// lookups use the same synchronization times.
	private ISynchronizationTimes[] syncTimes;
	// Assigned in calcLogicalChanges from ChangeUtils, so it is null until then and fetchState may
	// only be called after that step.
	private VersionableCache cachedVersionables;
	
	// Used only to construct ChangeUtils in calcLogicalChanges.
	private final RemoteRepoDescriptor remoteDescriptor;
	
	// Keeps the report collection as passed and builds conflictReportMap from it; later code takes
	// a missing entry in that map to mean an item that has no report.
	public ConflictUtilsNew(IWorkspaceHandle workspace, IComponentHandle component, Collection<IItemConflictReport> conflictReports, RemoteRepoDescriptor remoteDescriptor, ServiceHelper serviceHelper, ISynchronizationTimes[] syncTimes) {
		this.conflictReports = conflictReports;
		this.remoteDescriptor = remoteDescriptor;
		this.services = serviceHelper;
		this.workspace = workspace;
		this.component = component;
		this.syncTimes = syncTimes;
		selectedVersionables = new HashMap<UUID, IVersionable>();
		incompleteMerges = new HashSet();
		conflictReportMap = new HashMap(conflictReports.size());
		Iterator iConflicts = conflictReports.iterator();
		while (iConflicts.hasNext()) {
			IItemConflictReport report = (IItemConflictReport)iConflicts.next();
			// Keyed by item id, so if two reports name the same item the later one in iteration
			// order replaces the earlier.
			conflictReportMap.put(report.item().getItemId(), report);
		}
	}


// Map key pairing an entry name with the item id of its parent folder, used to match a change that
// vacates a name slot with a change that fills the same slot; either field may be null.
private class NameParent {
	public UUID parentItemId;
	public String name;
	public NameParent(String name, UUID parentItemId) {
		this.name = name;
		this.parentItemId = parentItemId;
	}
	
	/**
	 * Combines both fields with the usual multiplier of 31, treating null as 0, so equal keys
	 * always hash alike.
	 */
	public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((parentItemId == null) ? 0 : parentItemId.hashCode());
        return result;
	}
	public boolean equals(Object obj) {
        if (this == obj)
                return true;
        if (obj == null)
                return false;
        // Compares exact runtime classes, so only NameParent instances can be equal to one
        // another.
        if (getClass() != obj.getClass())
                return false;
        final NameParent other = (NameParent) obj;
        // Two keys are equal only when both names are null or equal and both parent ids are null
        // or equal.
        if (name == null) {
                if (other.name != null)
                        return false;
        } else if (!name.equals(other.name))
                return false;
        if (parentItemId == null) {
                if (other.parentItemId != null)
                        return false;
        } else if (!parentItemId.equals(other.parentItemId))
                return false;
        return true;
	}
		
}

// Requires pendingWork (keyed by item id) and logicalConflicts to be final for this run. Both sets
// go into one set of lookup maps so conflicts and pending changes can be linked to each other.
private void calculateDependencies() {
	HashMap<NameParent, List<LogicalChange>> moveDeleteMap = new HashMap<NameParent, List<LogicalChange>>();
	HashMap<UUID, List<LogicalChange>> addMap = new HashMap<UUID, List<LogicalChange>>();
	HashMap<UUID, List<LogicalChange>> deleteMap = new HashMap<UUID, List<LogicalChange>>();
	
	// All lookup maps are filled before any linking starts, so a link is found whichever of the
	// two changes is iterated first.
	buildTempMaps(moveDeleteMap, addMap, deleteMap, logicalConflicts);
	buildTempMaps(moveDeleteMap, addMap, deleteMap, pendingWork.values());
	
	calcDependencies(moveDeleteMap, addMap, deleteMap, logicalConflicts);
	calcDependencies(moveDeleteMap, addMap, deleteMap, pendingWork.values());
	
	// Deferred work is rebuilt from scratch on every call.
	deferredWork = new ArrayList();
	// Re-keyed by change id because the dependent and related lists hold the ids generated in
	// completeChanges, not item ids.
	HashMap<UUID, LogicalChange> pendingWorkMap = new HashMap<UUID, LogicalChange>(pendingWork.size());
	for (Iterator i = pendingWork.values().iterator();i.hasNext();) {
		LogicalChange change = (LogicalChange)i.next();
		pendingWorkMap.put(change.getId(), change);
	}
	
	// Every pending change reachable from a conflict through either list is deferred. Example: a
	// conflicting delete whose dependent list holds the id of an add A causes A to be removed,
	// marked deferred, and A's own linked changes to be followed in turn.
	Iterator iConflicts = logicalConflicts.iterator();
	while (iConflicts.hasNext()) {
		LogicalChange conflict = (LogicalChange)iConflicts.next();
		deferWork(conflict.getDependentChanges(), pendingWorkMap);
		deferWork(conflict.getRelatedChanges(), pendingWorkMap);
	}
	// Restores the item-id keying that getPendingWork and the rest of the class expect, keeping
	// only what was not deferred.
	pendingWork = new HashMap(pendingWorkMap.size());
	for (Iterator i = pendingWorkMap.values().iterator();i.hasNext();) {
		LogicalChange change = (LogicalChange)i.next();
		pendingWork.put(change.item().getItemId(), change);
	}
}



// Removing each change from the map before recursing is what ends the walk: links are stored in
// both directions, so revisiting an already deferred change finds nothing and stops. Ids that are
// not in the map, such as those of conflicts, are skipped.
private void deferWork(List dependentChanges, HashMap pendingWorkMap) {
	Iterator i = dependentChanges.iterator();
	while (i.hasNext()) {
		UUID id = (UUID)i.next();
		LogicalChange change = (LogicalChange)pendingWorkMap.remove(id);
		if (change != null) {
			/* kind 3: deferred */
			change.setKind(3);
			deferredWork.add(change);
			incompleteMerges.add(change.getItem().getItemId());
			deferWork(change.getDependentChanges(), pendingWorkMap);
			deferWork(change.getRelatedChanges(), pendingWorkMap);
		}
	}
}

// Links change pairs by adding each one's change id to the other's dependent or related list;
// deferWork follows both lists, so deferring either end of a pair defers the other. Changes
// flagged 32 are never linked here as the subject, though they can be the target of a link.
private void calcDependencies(HashMap<NameParent, List<LogicalChange>> moveDeleteMap,
		HashMap<UUID, List<LogicalChange>> addMap,
		HashMap<UUID, List<LogicalChange>> deleteMap, 
		Collection<? extends LogicalChange> changes ) {
	
	Iterator iChanges = changes.iterator();
	while (iChanges.hasNext()) {
		// The branches are tested in order add, move, delete, so a change that carries several of
		// these flags is handled only by the first one it matches.
		LogicalChange change = (LogicalChange)iChanges.next();
		/* change types: 1 add, 2 delete, 4 content, 8 move, 32 conflict */
		if (change.isChangeType(1) && !change.isChangeType(32)) {
			/* Add case */
			/* if the this add is a member of an add, the parent should be added before this.  if the parent add is a deletion, but not the deletion case, this add should happen 
			 * after the parent is moved
			 */
			List<LogicalChange> parentAdd = addMap.get(change.getDestinationParent().getItemId());
			// addMap is keyed by the item each add creates, so a hit means this change's
			// destination folder is itself being added.
			if (parentAdd != null) {
				/* if this add is a member of an add, both this and the added parent should be defered if this add is defered due to lack of path */
				Iterator iParents = parentAdd.iterator();
				while (iParents.hasNext()) {
					LogicalChange parentAddChange = (LogicalChange)iParents.next();
					parentAddChange.getDependentChanges().add(change.getId());
					change.getRelatedChanges().add(parentAddChange.getId());
				}
			}
			
			/* if a add/delete occurs, it must occur after the delete of item currently at that name */
			NameParent key = new NameParent(change.getName(), change.getDestinationParent().getItemId());
			List<LogicalChange> oldItem = moveDeleteMap.get(key);
			if (oldItem != null) {
				Iterator iOldItem = oldItem.iterator();
				while (iOldItem.hasNext()) {
					LogicalChange oldItemChange = (LogicalChange)iOldItem.next();
					oldItemChange.getDependentChanges().add(change.getId());
					change.getRelatedChanges().add(oldItemChange.getId());
				}
			}
		} else if (change.isChangeType(8) && !change.isChangeType(32)) {
				/* Move case */
			
			/* if the this move is a member of an add, the parent should be added before this.  if the parent add is a deletion, but not the deletion case, this add should happen 
			 * after the parent is moved
			 */
			List<LogicalChange> parentAdd = addMap.get(change.getDestinationParent().getItemId());
			if (parentAdd != null) {
				/* if this add is a member of an add, both this and the added parent should be defered if this add is defered due to lack of path */
				Iterator iParents = parentAdd.iterator();
				while (iParents.hasNext()) {
					LogicalChange parentAddChange = (LogicalChange)iParents.next();
					parentAddChange.getDependentChanges().add(change.getId());
					change.getRelatedChanges().add(parentAddChange.getId());
				}
			}
				
			// Matches the move's target name slot against any move or delete that vacates the same
			// slot.
			NameParent key = new NameParent(change.getName(), change.getDestinationParent().getItemId());
			List<LogicalChange> oldItem = moveDeleteMap.get(key);
			if (oldItem != null) {
				Iterator iOldItem = oldItem.iterator();
				while (iOldItem.hasNext()) {
					LogicalChange oldItemChange = (LogicalChange)iOldItem.next();
					oldItemChange.getDependentChanges().add(change.getId());
					change.getRelatedChanges().add(oldItemChange.getId());
				}
			}
			
			/* logical parent must be dropped before we can move this item, therefore add ril for the move/delete to this change */
			List<LogicalChange> delete = deleteMap.get(change.getSourceParent().getItemId());
			if (delete != null) {
				Iterator iDelete = delete.iterator();
				while (iDelete.hasNext()) {
					LogicalChange deleteChange = (LogicalChange)iDelete.next();
					change.getDependentChanges().add(deleteChange.getId());
					deleteChange.getRelatedChanges().add(change.getId());
				}
			}
		} else if (change.isChangeType(2) && !change.isChangeType(32)) {
			/* if a deletion occurs, it must occur after the deletion of the parent */
			List<LogicalChange> parentDelete = deleteMap.get(change.getSourceParent().getItemId());
			if (parentDelete != null) {
				Iterator iParents = parentDelete.iterator();
				while (iParents.hasNext()) {
					LogicalChange parentDeleteChange = (LogicalChange)iParents.next();
					change.getDependentChanges().add(parentDeleteChange.getId());
					parentDeleteChange.getRelatedChanges().add(change.getId());
				}
			}
		}
	}
}

/**
 * Builds the lookup maps used for calculating the dependencies.
 */
private void buildTempMaps( HashMap<NameParent, List<LogicalChange>> moveDeleteMap,
		HashMap<UUID, List<LogicalChange>> addMap,
		HashMap<UUID, List<LogicalChange>> deleteMap, 
		Collection<? extends LogicalChange> work ) {
	
	// Every list starts with capacity 2 and is created on first use for its key.
	Iterator<? extends LogicalChange> iWork = work.iterator();
	while (iWork.hasNext()) {
		LogicalChange change = (LogicalChange)iWork.next();
		
		// A move is indexed under its old name and source parent, the slot it leaves free.
		if (change.isChangeType(8) && !change.isChangeType(32)) {
			/* Move case */
			NameParent key = new NameParent(change.getOldName(), change.getSourceParent().getItemId());
			List<LogicalChange> changes = moveDeleteMap.get(key);
			if (changes == null) {
				changes = new ArrayList<LogicalChange>(2);
				moveDeleteMap.put(key, changes);
			}
			changes.add(change);
			
		} else if(change.isChangeType(2)) {
			
			// Only non-conflict deletes claim their name slot, but every delete, conflict-flagged
			// or not, is indexed by item id just below, so child deletes and moves can still be
			// linked to a conflicting folder delete.
			if (!change.isChangeType(32)) {
				/* if a move or delete occurs, it must occur after the delete of item currently at that name */
				NameParent key = new NameParent(change.getName(), change.getSourceParent().getItemId());
				List<LogicalChange> changes = moveDeleteMap.get(key);
				if (changes == null) {
					changes = new ArrayList<LogicalChange>(2);
					moveDeleteMap.put(key, changes);
				}
				changes.add(change);
			}
			
			UUID key2 = change.getItem().getItemId();
			List<LogicalChange> changes = deleteMap.get(key2);
			if (changes == null) {
				changes = new ArrayList<LogicalChange>(2);
				deleteMap.put(key2, changes);
			}
			changes.add(change);
			
		} else  if(change.isChangeType(1)) {
			UUID key = change.getItem().getItemId();
			List<LogicalChange> changes = addMap.get(key);
			if (changes == null) {
				changes = new ArrayList<LogicalChange>(2);
				addMap.put(key, changes);
			}
			changes.add(change);
		}
	}
	
}

// Returns the live list; it is null before calcLogicalConflicts runs.
public Collection getConflicts() {
	return logicalConflicts;
}

// Returns a view over the current pending map's values, so it reflects the map built by the last
// call to calculateDependencies.
public Collection getPendingWork() {
	return pendingWork.values();
}

// Null until calculateDependencies has run.
public Collection getDeferredWork() {
	return deferredWork;
}

// Classifies each pending change against the selected configuration. A change that yields at least
// one conflict is removed from pending work, unless a combined move and content change is cut down
// to the half that still applies. Then comes the dependency pass, and finally path calculation
// over every change.
public void calcLogicalConflicts(ConfigurationHandle configHandle, IRepositoryProgressMonitor monitor)
		throws TeamRepositoryException {
	logicalConflicts = new ArrayList<LogicalConflict>();
	// Cancellation is checked between each costly phase, so a cancelled monitor stops the run
	// before the next repository query batch.
	services.checkCancelled(monitor);

	pendingWork = calcLogicalChanges();
	// Must follow calcLogicalChanges because it reads pendingWork to decide which items to
	// prefetch.
	initSelectedCache(configHandle);

	// A snapshot copy, so changes removed from pendingWork later in this loop can still be found
	// when deciding whether an existing item is moving out of the way.
	HashMap<UUID, ILogicalChange> allChanges = new HashMap<UUID, ILogicalChange>(pendingWork);
	
	services.checkCancelled(monitor);

	Iterator iChanges = pendingWork.values().iterator();
	while (iChanges.hasNext()) {
		LogicalChange proposedChange = (LogicalChange)iChanges.next();
		boolean changeConflicted = false;
		
		UUID itemId = proposedChange.getItem().getItemId();
		// A change ChangeUtils already flagged as a conflict becomes a conflict with no recorded
		// cause.
		if (proposedChange.isChangeType(32)) {
			/* Already marked as a conflict, don't need to do anything with this */
			LogicalConflict conflict = createConflict(proposedChange, 11, null);
			changeConflicted = true;
			logicalConflicts.add(conflict);
		} else if (proposedChange.isChangeType(1)) {
			/* Check for an add-add */
			LogicalConflict addAddConflict = null;
			IFolderHandle parentHandle = proposedChange.getDestinationParent();
			String proposedName = proposedChange.getName();
			IVersionableHandle existingParent = getSelected(configHandle, parentHandle);
			
			// getSelected returns null for both absent and deleted items. A missing parent with
			// its own report is not a conflict here; the dependency pass links this add to that
			// parent's add.
			if (existingParent == null || existingParent.getStateId().equals(ItemUtil.DELETED_UUID)) {
				/* check if the parent was added from our rep for this item id, if not note a conflict */
				ItemConflictReport parentReport = (ItemConflictReport)conflictReportMap.get(parentHandle.getItemId());
				if (parentReport == null) {
					/* the parent was deleted */
					LogicalConflict conflict = createConflict(proposedChange, 2, parentHandle);
					changeConflicted = true;
					logicalConflicts.add(conflict);
				}
			} else {
				IVersionableHandle child = getChild(configHandle, parentHandle, proposedName);
				
				// Another item already holds the proposed name in the proposed parent.
				if (child != null && !itemId.equals(child.getItemId())) {
					/* Something has the same name */
					ILogicalChange blockedChange = allChanges.get(child.getItemId());
					// It is not a conflict when that other item has a pending move or delete out
					// of this same parent. Example: adding x into F while F holds a different x
					// that is pending deletion from F is allowed.
					if (blockedChange == null || !parentHandle.sameItemId(blockedChange.oldParent()) || !(blockedChange.isChangeType(8) || blockedChange.isChangeType(2))) {
						if (addAddConflict == null) {
							addAddConflict = createConflict(proposedChange, 1, child);
							changeConflicted = true;
							logicalConflicts.add(addAddConflict);
						} else {
							addAddConflict.getConflicts().add(parentHandle);            
						}
					}
				}
			}
			
			// Checks whether the item being added already exists in the selected configuration.
			IVersionable current = getSelected(configHandle, proposedChange.getItem());
			/* Check for overwriting an item or an add of a different existing item */
			if (current != null && !current.getStateId().equals(ItemUtil.DELETED_UUID)) {
				// The item exists in a different state than the one this add would produce.
				if ((proposedChange.afterState() != null) && !current.sameStateId(proposedChange.afterState())) {
					if (addAddConflict == null) {
						/* This is an add-add */
						addAddConflict = createConflict(proposedChange, 1, proposedChange.getItem());
						changeConflicted = true;
						logicalConflicts.add(addAddConflict);
					} else {
						/* Just add this item as an additional cause */
						addAddConflict.getConflicts().add(proposedChange.getItem());
					}
				}
				String actualName = current.getName();
				IVersionableHandle actualParent = current.getParent();
				// The item exists at another name or parent; if a conflict already exists, the
				// item's actual parent is added as one more cause.
				if (!proposedName.equals(actualName) || !parentHandle.sameItemId(actualParent)) {
					if (addAddConflict == null) {
						/* This is an add(to location X) and an add(to location Y) */
						addAddConflict = createConflict(proposedChange, 1, proposedChange.getItem());
						changeConflicted = true;
						logicalConflicts.add(addAddConflict);
					} else {
						addAddConflict.getConflicts().add(actualParent);
					}
					
				}
			}
			
		} else if (proposedChange.isChangeType(2)) {
			// A non-null selected contributor state means the item still exists on the selected
			// side, so the delete may clash with changes made there.
			ItemConflictReport report = (ItemConflictReport)conflictReportMap.get(itemId);
			/* If the item report is null, the delete was calculated by our progaming algorithm and has no conflicts */
			if (report != null && report.getSelectedContributorStateId() != null) {
				
				/* check for Extra changes in the children */
				if (proposedChange.getItem() instanceof IFolderHandle) {
				LogicalConflict conflict = null;
				Collection<IVersionableHandle> children = 
				services.getScmService().configurationChildEntriesMultiple(ServiceConfigurationProvider.FACTORY.create(workspace, component), 	new IFolderHandle[] {(IFolderHandle)proposedChange.getItem()}, syncTimes, null)[0].getEntries().values();
					Iterator iChildren = children.iterator();
					while (iChildren.hasNext()) {
						IVersionableHandle child = (IVersionableHandle)iChildren.next();
						boolean childCausesConflict = false;
						ItemConflictReport childReport = (ItemConflictReport)conflictReportMap.get(child.getItemId());
						if (childReport == null) {
							// error case: new item was added
							childCausesConflict = true;
						} else if (childReport.getProposedContributorState() != null) {
							/* child was added on the other side */
							if (childReport.getCommonAncestorStateId() == null) {
								/* child was added in the conflict stream */
								childCausesConflict = true;
							} else {
								/* child was not added by one side, but check to see if we deleted the parent and the other repo moved the child up in the Drop */
								IVersionable before = fetchState(childReport.getCommonAncestorState());
								if (!before.getParent().sameItemId(proposedChange.item())) {
									/* OK, this child item is in the plan file, but it's parent doesn't match the plan file, so we've missed something */
									childCausesConflict = true;
								}
							}
						}
						if (childCausesConflict) {
							if (conflict == null) {
								/* This is the first attempt to conflict: OK to make a delete-child */
								conflict = createConflict(proposedChange, 3, null);
								changeConflicted = true;
								logicalConflicts.add(conflict);
							}
							conflict.getConflicts().add(child);
						}
					}
				}

				// Only when the selected side changed the item since the common ancestor are its
				// location and content compared.
				if (!report.getSelectedContributorStateId().equals(report.getCommonAncestorStateId())) {
					/* The item modified in the conflict stream, so we may have a conflict */ 
					IVersionable current = getSelected(configHandle, proposedChange.item());
					if (current != null && !current.getStateId().equals(ItemUtil.DELETED_UUID)) {
						// The parent and the name are each compared with nulls handled, so a null
						// on one side and a value on the other also counts as a move.
						if ((current.getParent() != null && !current.getParent().sameItemId(proposedChange.getSourceParent())) 
								|| (current.getName() != null && !current.getName().equals(proposedChange.getName())
								|| (current.getParent() == null && proposedChange.getSourceParent() != null) 
								|| (current.getName() == null && proposedChange.getName() != null)) ) {
							/* The item was moved */
							LogicalConflict conflict = createConflict(proposedChange, 4, current.getParent());
							changeConflicted = true;
							logicalConflicts.add(conflict);			
						}
						// Content is compared only when the selected state differs from the state
						// the delete started from, and only the 4 bit of DiffUtil.compare raises a
						// conflict.
						if (!current.sameStateId(proposedChange.beforeState())) {
							IVersionable before = fetchState(proposedChange.beforeState());
							int diff = DiffUtil.compare(before, current); 
							if ((diff & 4) == 4) {
								/* We could also be flagging a change to the permissions on the delete, but that one we want to blow over */
								LogicalConflict conflict = createConflict(proposedChange, 5, report.getItem());
								conflict.setSelectedChangeDetails(DiffUtil.getChangeDetails(before, current));
								changeConflicted = true;
								logicalConflicts.add(conflict);
							}
						}
					}
				}	
			}
		} else {
			// These flags record which half of a combined move and content change conflicted, so
			// the block further down can keep the half that still applies.
			boolean moveConflicted = false;
			boolean modifyConflicted = false;
			boolean moveApplied = false;
			/* Handle move combined with content change */
			if (proposedChange.isChangeType(4)) {
				ItemConflictReport report = (ItemConflictReport)conflictReportMap.get(itemId);
				// No selected state means the item is gone on the selected side, so the content
				// change has nothing to apply to.
				if (report.getSelectedContributorStateId() == null) {
					LogicalConflict conflict = createConflict(proposedChange, 10, proposedChange.getItem());
					conflict.setChangeType(4);
					changeConflicted = true;
					modifyConflicted = true;
					logicalConflicts.add(conflict);
				} else if (!report.getSelectedContributorStateId().equals(report.getCommonAncestorStateId())) {
					IVersionable selected = getSelected(configHandle, proposedChange.item());
					IVersionable before = fetchState(proposedChange.beforeState());
					int diffSelected = DiffUtil.compare(before, selected); 
					if ((diffSelected & 4) == 4) {
						IVersionable proposed = fetchState(proposedChange.afterState());
						int diffProposed = DiffUtil.compare(selected, proposed); 
						if ((diffProposed & 4) == 4) {
							LogicalConflict conflict = createConflict(proposedChange, 9, proposedChange.getItem());
							conflict.setChangeType(4);
							conflict.setName(selected.getName());
							conflict.setSourceParent(selected.getParent());
							conflict.setDestinationParent(selected.getParent());
							conflict.setSelectedChangeDetails(DiffUtil.getChangeDetails(before, selected));
							changeConflicted = true;
							modifyConflicted = true;
							logicalConflicts.add(conflict);
						}
					}
				}
			} 
			
			if ((proposedChange.isChangeType(8))) {
				IVersionable selected = getSelected(configHandle, proposedChange.getItem());
				IFolder destinationParent = (IFolder)getSelected(configHandle, proposedChange.getDestinationParent());
				// The item already sits at the proposed parent and name, so the move counts as
				// applied.
				if (selected != null && !selected.getStateId().equals(ItemUtil.DELETED_UUID) && proposedChange.getDestinationParent().sameItemId(selected.getParent()) && proposedChange.getName().equals(selected.getName())) {
					/* The item is already at the proposed location */
					moveApplied = true;
				} else {
					/* Item doesn't exist, was moved, or was renamed */
					
					LogicalConflict moveDeleteConflict = null;
					// A conflict is raised only if the item is neither at the move's source slot
					// nor at its target slot; the selected parent is recorded as the cause.
					if (selected != null && !selected.getStateId().equals(ItemUtil.DELETED_UUID)) {
						if ((!proposedChange.getSourceParent().sameItemId(selected.getParent()) || !proposedChange.getOldName().equals(selected.getName()))
								&& (!proposedChange.getDestinationParent().sameItemId(selected.getParent()) || !proposedChange.getName().equals(selected.getName()))) {
							/* The item was moved */
							LogicalConflict conflict = createConflict(proposedChange, 6, selected.getParent());
							conflict.setChangeType(8);
							changeConflicted = true;
							moveConflicted = true;
							logicalConflicts.add(conflict);			
						}
					} else {
						// The item is absent or deleted on the selected side; the same conflict
						// may gain the missing destination parent as a second cause below.
						moveDeleteConflict = createConflict(proposedChange, 8, proposedChange.getItem());
						moveDeleteConflict.setChangeType(8);
						changeConflicted = true;
						moveConflicted = true;
						logicalConflicts.add(moveDeleteConflict);
					}
					
					// Only the destination parent's current entry under the target name is
					// checked.
					if (destinationParent != null && !destinationParent.getStateId().equals(ItemUtil.DELETED_UUID)) {
						IVersionableHandle existingEntry = getChild(configHandle, destinationParent, proposedChange.getName());
						if (existingEntry != null && !existingEntry.sameItemId(proposedChange.getItem())) {
							IItemConflictReport existingItemReport = (IItemConflictReport)conflictReportMap.get(existingEntry.getItemId());
							
							// An item without a conflict report already occupies the destination name
							if (existingItemReport == null) {
								// An occupant that has its own report is left to the dependency
								// pass, which orders the move after the occupant vacates the name.
								LogicalConflict conflict = createConflict(proposedChange, 7, existingEntry);
								conflict.setChangeType(8);
								changeConflicted = true;
								moveConflicted = true;
								logicalConflicts.add(conflict);
							}
						}
					} else {
						/* check if the parent was added from our rep for this item id, if not note a conflict */
						ItemConflictReport destParentReport = (ItemConflictReport)conflictReportMap.get(proposedChange.getDestinationParent().getItemId());
						// A missing destination parent is accepted only when it has a report that
						// does not show it deleted on the selected side. A report with a selected
						// state, or with no common ancestor, counts as the parent arriving in this
						// merge.
						if (destParentReport == null || ((destParentReport.getSelectedContributorStateId() == null) && (destParentReport.getCommonAncestorStateId() != null))) {
							if (moveDeleteConflict == null) {
								moveDeleteConflict = createConflict(proposedChange, 8, proposedChange.getDestinationParent());
								moveDeleteConflict.setChangeType(8);
								changeConflicted = true;
								moveConflicted = true;
								logicalConflicts.add(moveDeleteConflict);
							} else {
								moveDeleteConflict.getConflicts().add(proposedChange.getDestinationParent());
							}
						}
					}
				}
			}
			/* 12: move and content change */
			if (changeConflicted && proposedChange.isChangeType(12)) {
				if (!moveConflicted && modifyConflicted) {
					if (moveApplied) {
						/* don't need to redo the move, already done */
					} else {
						changeConflicted = false;
						((BasicChange)proposedChange).setChangeType(8);
					}
				} else if(!modifyConflicted && moveConflicted){
					IVersionable selected = getSelected(configHandle, proposedChange.getItem());
					IVersionable proposed = fetchState(proposedChange.afterState());
					int diff = DiffUtil.compare(selected, proposed); 
					if ((diff & 4) == 4) {
						/* Content differs, keep only the content change at the current location */
						changeConflicted = false;
						((BasicChange)proposedChange).setChangeType(4);
						((BasicChange)proposedChange).setSourceParent(selected.getParent());
						((BasicChange)proposedChange).setDestinationParent(selected.getParent());
						((BasicChange)proposedChange).setName(selected.getName());
					}
				}
			}
		}

		// Removing through the iterator is what allows pendingWork to shrink during this loop;
		// allChanges still holds the removed change.
		if (changeConflicted) {
			/* All conflicts are managed separately, so remove them from the change list */
			iChanges.remove();
		}
	}
	
	services.checkCancelled(monitor);
	// Runs only after every change has been classified, because it needs the final pending and
	// conflict sets.
	calculateDependencies();
	/* calcualte the paths and finish up */
	ArrayList all = new ArrayList(pendingWork.values());
	all.addAll(deferredWork);
	all.addAll(logicalConflicts);
	
	services.checkCancelled(monitor);
	PathCalculator pathCalculator = new PathCalculator(services, syncTimes);
	pathCalculator.calculatePaths(workspace, component, all);

}

// Reads from the cache filled by ChangeUtils, so it only works after calcLogicalChanges.
private IVersionable fetchState(IVersionableHandle versionableHandle) throws TeamRepositoryException {
	IVersionable versionable = cachedVersionables.fetchState(versionableHandle);
	return versionable;
}	

// Returns the entry under the given name in the parent folder in configHandle.
private IVersionableHandle getChild(ConfigurationHandle configHandle,
		IFolderHandle parent, String proposedName) throws TeamRepositoryException {
	return services.getScmFsService().trustedGetChildByName(configHandle, parent, proposedName);
}

// Prefetches in one batch the selected states that the classification loop will ask getSelected
// for. Adds and moves need both item and parent; deletes and content changes need the item only
// when the selected side changed it. Conflict-flagged changes are skipped.
private void initSelectedCache(ConfigurationHandle configHandle) throws TeamRepositoryException {
	/* get selected variables */
	HashMap<UUID, IVersionableHandle> itemsToFetch = new HashMap<UUID, IVersionableHandle>(pendingWork.size());
	Iterator<LogicalChange> iAdds = pendingWork.values().iterator();
	while (iAdds.hasNext()) {
		ILogicalChange change = iAdds.next();
		if (!change.isChangeType(32)) {
			if (change.isChangeType(1)) {
				itemsToFetch.put(change.parent().getItemId(), change.parent());
				itemsToFetch.put(change.item().getItemId(), change.item());
				continue;
			}
			if (change.isChangeType(2)) {
				ItemConflictReport report = (ItemConflictReport)conflictReportMap.get(change.item().getItemId());
				if ((report != null) 
					&& (report.getSelectedContributorStateId() != null) 
					&& !report.getSelectedContributorStateId().equals(report.getCommonAncestorStateId())) {
					itemsToFetch.put(change.item().getItemId(), change.item());
				}
				continue;
			}
			// No continue follows this branch, so a change carrying both content and move flags
			// also gets its parent fetched by the move check.
			if (change.isChangeType(4)) {
				ItemConflictReport report = (ItemConflictReport)conflictReportMap.get(change.item().getItemId());
				if ((report != null) 
					&& (report.getSelectedContributorStateId() != null) 
					&& !report.getSelectedContributorStateId().equals(report.getCommonAncestorStateId())) {
					itemsToFetch.put(change.item().getItemId(), change.item());
				}
			}
			if (change.isChangeType(8)) {
				itemsToFetch.put(change.parent().getItemId(), change.parent());
				itemsToFetch.put(change.item().getItemId(), change.item());	
			}
		}
	}

	// Items that come back deleted are stored as null so getSelected knows they were already
	// looked up and does not query again.
	IItemServiceIterator iFullStuff = ScmServiceIteratorFactory.INSTANCE.createRetrieveItemsFromConfigIterator(services.getScmFsService(), configHandle, itemsToFetch.values().toArray(new IVersionableHandle[itemsToFetch.size()]), IScmService.COMPLETE, syncTimes);
	while (iFullStuff.hasNext()) {
		IVersionable versionable = (IVersionable)iFullStuff.next();
		if (!versionable.getStateId().equals(ItemUtil.DELETED_UUID)) {
			selectedVersionables.put(versionable.getItemId(), versionable);
		} else {
			selectedVersionables.put(versionable.getItemId(), null);
		}
	}
}

// A null value stored under a present key means known absent or deleted; only a key not yet in the
// cache triggers a single-item query, and its result is cached, null included.
private IVersionable getSelected(ConfigurationHandle configHandle, IVersionableHandle versionableHandle) throws TeamRepositoryException {
	UUID key = versionableHandle.getItemId();
	IVersionable selected = selectedVersionables.get(key);
	if (selected == null && !selectedVersionables.containsKey(key)) {
		IVersionable[] items = services.getScmFsService().retrieveItemsFromConfig(configHandle, new IVersionableHandle[] {versionableHandle}, IScmItemService.COMPLETE, syncTimes);
		if (items[0] != null && !items[0].getStateId().equals(ItemUtil.DELETED_UUID)) {
			selected = items[0];
		} else {
			selected = null;
		}
		selectedVersionables.put(key, selected);
	}
	return selected;
}
/**
 * Convert the conflict reports into logical changes, keyed by item id.
 */
private HashMap<UUID, LogicalChange> calcLogicalChanges() throws TeamRepositoryException {
	// Each report is wrapped in a ConflictWrapper so ChangeUtils can treat it as an update.
	ArrayList updates = new ArrayList(conflictReports.size());
    Iterator<IItemConflictReport> i = conflictReports.iterator();
	while (i.hasNext()) {
		IItemConflictReport conflictReport = i.next();
		updates.add(new ConflictWrapper(conflictReport));		
	}
	changeUtils = new ChangeUtils(updates, FilesystemDTOPackage.eINSTANCE.getLogicalChange(), false, false, false, Collections.EMPTY_MAP, remoteDescriptor, services, syncTimes);
	changeUtils.calcLogicalChanges();
	cachedVersionables = changeUtils.getCachedVersionables();
	HashMap<UUID, LogicalChange> allChanges = new HashMap<UUID, LogicalChange>();
	// All lists go into one map keyed by item id, so if an item appears in more than one list the
	// later list's change replaces the earlier one; noops are added last.
	completeChanges(changeUtils.getAdds(), allChanges);
	completeChanges(changeUtils.getDeletes(), allChanges);
	completeChanges(changeUtils.getMoves(), allChanges);
	completeChanges(changeUtils.getModifies(), allChanges);
	completeChanges(changeUtils.getNoops(), allChanges);
	return allChanges;
	
}

// Each change gets a freshly generated id, which is what the dependency lists refer to, and is
// marked pending.
private void completeChanges( List<BasicChange> changes, HashMap<UUID, LogicalChange> allChanges) {
	Iterator<BasicChange> i = changes.iterator();
	while (i.hasNext()) {
		LogicalChange  logicalChange= (LogicalChange )i.next();
		logicalChange.setId(UUID.generate());
		/* kind 2: pending */
		logicalChange.setKind(2);
		allChanges.put(logicalChange.item().getItemId(), logicalChange);
	}
}
	
	// Copies every set, persistent EMF feature of the change onto a new conflict, then marks it as
	// a conflict with the given type. The cause, when given, becomes the first entry of its
	// conflicts list, and the item id is recorded in incompleteMerges.
	private LogicalConflict createConflict(LogicalChange proposedChange, int conflictType, IVersionableHandle conflictCause) {
		LogicalConflict conflict =  FilesystemDTOFactory.eINSTANCE.createLogicalConflict();
		
		for (Iterator iFeat = ((EObject)proposedChange).eClass().getEAllStructuralFeatures().iterator();iFeat.hasNext();) {
			EStructuralFeature feature =  (EStructuralFeature)iFeat.next();
			if (((EObject)proposedChange).eIsSet(feature) && ItemUtil.isPersistent(((EObject)proposedChange).eClass(), feature)) {
				((EObject)conflict).eSet(feature, ((EObject)proposedChange).eGet(feature));
			}
		}
		/* kind 1: conflict */
		conflict.setKind(1);
		conflict.setConflictType(conflictType);
		if (conflictCause != null) {
			conflict.getConflicts().add(conflictCause);
		}
		incompleteMerges.add(conflict.getItem().getItemId());
		return conflict;
	}


	
// Returns a newly created ConflictResolutionReport; this method sets none of its fields.
public static ConflictResolutionReport emptyResolutionReport (ServiceHelper services, IWorkspaceHandle workspaceHandle) throws TeamRepositoryException {
	ConflictResolutionReport result = (ConflictResolutionReport)FilesystemDTOFactory.eINSTANCE.createConflictResolutionReport();

	return result;
}	
}
