/*
 * Turns a list of accepted logical changes and user-chosen conflict resolutions into server
 * commits for one workspace, one batch commit per component. The constructor rejects changes that
 * cannot be resolved and indexes the resolutions by component and item id. run groups the changes
 * per component, and calcOps turns each change into entries in five item-id-keyed maps: save,
 * delete, inject (revert), mark-as-merged and subtree delete. Those maps cancel each other out as
 * changes are processed: a pending delete blocks later injects and saves, and a save removes a
 * pending inject. ChangeSetUtils then assigns the entries to change sets, and commit sends them in
 * one batchCommit, wrapping a failure together with any resolutions already committed.
 */
package com.ibm.team.filesystem.service.internal.operations;

import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.internal.ConflictResolutionFailed;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LogicalChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.common.internal.dto.Resolution;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.filesystem.service.internal.changes.ChangeSetUtils;
import com.ibm.team.filesystem.service.internal.changes.DiffUtil;
import com.ibm.team.filesystem.service.internal.conflicts.ConflictUtilsNew;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.IScmItemService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Relies on ConflictsOperation for the grouping helpers (organizeChanges, organizeChangesById,
 * organizeRawConflicts, addPredecessorInfo) that run and commit call.
 */
public class ApplyAcceptedOperation extends ConflictsOperation {
    private ServiceHelper services;
    private IWorkspaceHandle workspaceHandle;
	/**
	 * Keyed first by component item id, then by item id; a second resolution for the same item in
	 * the same component replaces the first.
	 */
	private Map<UUID, Map<UUID, ConflictResolution2>> resolutions;
	/**
	 * Passed through unchanged to ChangeSetUtils, createChangeSet and batchCommit.
	 */
	private ISynchronizationTimes[] syncTimes;

    /**
     * validate runs as an argument to super, so a rejected change throws before any field is set;
     * logicalConflictReport must be a LogicalConflictReport or the cast throws ClassCastException.
     */
    public ApplyAcceptedOperation(ServiceHelper services, IWorkspaceHandle workspaceHandle, List<ILogicalChange> changesToOverride, List<ConflictResolution2> conflictResolutions, IUpdateReport conflictReport, ILogicalConflictReport logicalConflictReport, ISynchronizationTimes[] syncTimes) {
        super(validate(changesToOverride), (LogicalConflictReport)logicalConflictReport, conflictReport);
        this.services = services;
        this.workspaceHandle = workspaceHandle;
        this.resolutions = new HashMap();
        // Example: resolutions r1 for item A and r2 for item B, both in component C, produce {C:
        // {A: r1, B: r2}}; an empty list leaves the map empty and getResolution then always
        // returns null.
        for (ConflictResolution2 conflictResolution : conflictResolutions) {
        	Map<UUID, ConflictResolution2> resolutionsByComponent = resolutions.get(conflictResolution.getComponent().getItemId());
        	if (resolutionsByComponent == null) {
        		resolutionsByComponent = new HashMap();
        		resolutions.put(conflictResolution.getComponent().getItemId(), resolutionsByComponent);
        	}
        	resolutionsByComponent.put(conflictResolution.getItem().getItemId(), conflictResolution);
        }
        this.syncTimes = syncTimes;
    }
    
    /**
     * Returns its argument unchanged so it can be used inline in the super call; an empty list
     * passes. The cast to ILogicalConflict assumes that every change whose kind() is 1 implements
     * that interface.
     */
    private static List<ILogicalChange> validate(List<ILogicalChange> changesToOverride) {
    	for (ILogicalChange change : changesToOverride) {
    		if (change.isChangeType(32) || (change.kind() == 1 && ((ILogicalConflict)change).conflictType() == 11)) {
    			throw new IllegalArgumentException("Changes missing details or unknown conflicts can not be resolved");
    		}
    	}
    	return changesToOverride;
    }

    /**
     * Builds the report one component at a time, so a component whose commit succeeds stays in
     * result even if a later component fails; result gains at most one Resolution per component.
     */
    public ConflictResolutionReport run(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
		// the goal is to generate operations for undo and resolution
		// sort changes by component - commit per component
  		
		ConflictResolutionReport result = ConflictUtilsNew.emptyResolutionReport(services, workspaceHandle);

		// The maps below are filled by the inherited organize helpers and then read per component
		// by item id.
		Map<UUID, List<ILogicalChange>> allChangesByComponent = new HashMap();
		Map<UUID, Map<UUID, Integer>> proposedChangesByComponent = new HashMap(); // map of a map by component id of item ids -> change type mask
		
		Map<UUID, Map<UUID, ILogicalChange>> allChangesByIdByComponent = new HashMap(); 
		Map<UUID, Set<UUID>> unappliedModifiesByComponent = new HashMap();
		Map<UUID, Set<UUID>> unappliedMovesByComponent = new HashMap();

		// Filled by organizeChanges; its order decides the order in which components are
		// committed.
		List<IComponentHandle> components = new ArrayList();
		organizeChanges(allChangesByComponent, proposedChangesByComponent, unappliedModifiesByComponent, unappliedMovesByComponent, components);		
		organizeChangesById(allChangesByIdByComponent);
		
		ChangeSetUtils changeSetUtils = new ChangeSetUtils(services, workspaceHandle, syncTimes);
		
		for (IComponentHandle component : components) {
			// Clears ChangeSetUtils state so relations and change-set choices from the previous
			// component do not carry over.
			changeSetUtils.reset(component);
			
			// Raw conflict reports for this component, keyed by item id; calcOps ignores most
			// change types whose item has no entry here.
			Map<UUID, IItemConflictReport> rawConflictByItemId = organizeRawConflicts(component);
			
			List<ILogicalChange> changesForComponent = allChangesByComponent.get(component.getItemId());
			
			// Fresh per component; each maps item id to the handle or state for one kind of commit
			// instruction, so a later entry for the same id replaces an earlier one.
			Map<UUID, IVersionableHandle> injectVersionables = new HashMap();
			Map<UUID, IVersionableHandle> deleteVersionables = new HashMap();
			Map<UUID, IVersionable> saveVersionables = new HashMap();
			Map<UUID, IVersionableHandle> markAsMergeVersionables = new HashMap();
			Map<UUID, IVersionableHandle> subtreeDeletes = new HashMap();
			
			Set<UUID> unappliedModifies = unappliedModifiesByComponent.get(component.getItemId());
            Set<UUID> unappliedMoves = unappliedMovesByComponent.get(component.getItemId());
            Map<UUID, ILogicalChange> allChangesById = allChangesByIdByComponent.get(component.getItemId());
            Map<UUID, Integer> proposedChanges = proposedChangesByComponent.get(component.getItemId());
			
			// Cancellation is checked once per component, before any change in it is processed, so
			// a component already being processed runs through to its commit.
			services.checkCancelled(monitor);

            // Changes are processed in list order and the maps are shared across them, so a later
            // change can cancel or block what an earlier one scheduled.
            for (ILogicalChange change : changesForComponent) {
                calcOps(component, proposedChanges, unappliedModifies, unappliedMoves, change, rawConflictByItemId, changeSetUtils, injectVersionables, deleteVersionables, saveVersionables, markAsMergeVersionables, subtreeDeletes);
                recordRelation(change, allChangesById, changeSetUtils);
            }        

			// Drops mark-as-merged entries for items that already have a save, delete, inject or
			// subtree-delete instruction; Iterator.remove is used because the map is changed while
			// it is being iterated.
			for (Iterator<Map.Entry<UUID, IVersionableHandle>>i = markAsMergeVersionables.entrySet().iterator(); i.hasNext(); ) {
				IVersionableHandle markAsMerged = i.next().getValue();
				if (saveVersionables.containsKey(markAsMerged.getItemId()) ||
						deleteVersionables.containsKey(markAsMerged.getItemId()) ||
						injectVersionables.containsKey(markAsMerged.getItemId()) ||
						subtreeDeletes.containsKey(markAsMerged.getItemId())) {
					i.remove();
				}
			}
						
			// The collection order here (save, delete, inject, merge, subtree delete) must match
			// the indexes 0 to 4 that commit reads from each change set's list array.
			Map<IChangeSet, List<IVersionableHandle>[]> changeSetsToCommit = changeSetUtils.organizeChangeSets(new Collection[]{saveVersionables.values(), 
					deleteVersionables.values(), injectVersionables.values(), markAsMergeVersionables.values(), subtreeDeletes.values()}); // attach items to change sets based on related information
			commit(component, changeSetsToCommit, changeSetUtils.getDefaultChangeset(component), rawConflictByItemId, unappliedModifies, unappliedMoves, result, monitor);
		}

		return result;
	}

    /**
     * Links this change's item to the item of each related change, so organizeChangeSets can use
     * those links when it places items into change sets.
     */
    private void recordRelation(ILogicalChange change, Map<UUID, ILogicalChange> allChangesById, ChangeSetUtils changeSetUtils) {
        for (Iterator i = ((LogicalChange)change).getRelatedChanges().iterator(); i.hasNext(); ) {
            // Each related id is looked up in this component's change map, so the related change
            // is expected to be in the same component.
            UUID requiredChangeId = (UUID) i.next();
            ILogicalChange requiredChange = allChangesById.get(requiredChangeId);
            if (!change.item().sameItemId(requiredChange.item())) { // skip changes with the same item id - this indicates the before and after states of the same change
                changeSetUtils.saveRelation(change.item(), requiredChange.item());
            }
        }
    }

    /**
     * Merges every map entry that resolves to the same change set id into one ICommitParameter,
     * records each distinct change set once in a single Resolution, and sends all of them in one
     * batchCommit for the component.
     */
    private void commit(IComponentHandle component, Map<IChangeSet, List<IVersionableHandle>[]> changeSetsToCommit, IChangeSetHandle defaultChangeSet, Map<UUID, IItemConflictReport> rawConflictByItemId, Set<UUID> unappliedModifies, Set<UUID> unappliedMoves, ConflictResolutionReport result, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // commit to server - batch process all the change sets and implied commit parameters
        try {
            HashMap<UUID, ICommitParameter> commitParmeters = new HashMap(changeSetsToCommit.size());
            Resolution resolution = FilesystemDTOFactory.eINSTANCE.createResolution();
            for (Map.Entry<IChangeSet, List<IVersionableHandle>[]> entry : changeSetsToCommit.entrySet()) {
                // Index positions follow the array built in run: 0 save, 1 delete, 2 inject, 3
                // merge, 4 subtree delete.
                List[] toCommit = entry.getValue();
                List<IVersionable> savedItems = toCommit[0];
                List<IVersionableHandle> deletedItemHandles = toCommit[1];
                List<IVersionableHandle> injectedItemHandles = toCommit[2];
                List<IVersionableHandle> mergedItemHandles = toCommit[3];
                List<IFolderHandle> deleteSubtreeHandles = toCommit[4];
                
                List<PredecessorInfo> predecessorInfo = new ArrayList();
                // Rebuilt for each change set; items listed here get no predecessor information,
                // because their merge has not been fully applied.
                HashSet<UUID> incompleteMerges = new HashSet(unappliedModifies);
                incompleteMerges.addAll(unappliedMoves); // moves and modifies are treated the same way
                
                setPredecessorInfo(savedItems, rawConflictByItemId, incompleteMerges, predecessorInfo);
                setPredecessorInfo(deletedItemHandles, rawConflictByItemId, incompleteMerges, predecessorInfo);
                setPredecessorInfo(injectedItemHandles, rawConflictByItemId, incompleteMerges, predecessorInfo);
                setPredecessorInfo(mergedItemHandles, rawConflictByItemId, incompleteMerges, predecessorInfo);
                setPredecessorInfo(deleteSubtreeHandles, rawConflictByItemId, incompleteMerges, predecessorInfo);
                
                // Skips change sets that have no instructions before any default change set is
                // created, so no empty change set is made on the server.
                if (savedItems.isEmpty() && deletedItemHandles.isEmpty() && injectedItemHandles.isEmpty() && mergedItemHandles.isEmpty() && deleteSubtreeHandles.isEmpty()  && predecessorInfo.isEmpty()) {
                    continue;
                }
                IChangeSetHandle changeSetHandle = entry.getKey();
                // A map holds at most one null key, so at most one new change set is created per
                // call, and only when no default change set exists.
                if (changeSetHandle == null) { // create change set for items without change set
                    if (defaultChangeSet != null) {
                        changeSetHandle = defaultChangeSet;
                    } else {
                        changeSetHandle = (IChangeSetHandle) services.getScmService().createChangeSet(workspaceHandle, component, Messages.getString("ApplyAcceptedOperation.0"), true, IScmService.DELTA_PER_INVOCATION, syncTimes, monitor).getItem(); //$NON-NLS-1$
                    }
                }
                // Looked up by item id, so the default change set used for the null key and an
                // entry keyed by that same change set share one parameter.
                ICommitParameter commitParameter = commitParmeters.get(changeSetHandle.getItemId());
                if (commitParameter == null) {
                    // Only the first parameter for each change set records it in the Resolution,
                    // so each change set is listed once.
                    resolution.getChangeSet().add(changeSetHandle);
                    commitParameter = ICommitParameter.FACTORY.create(changeSetHandle);
                    commitParmeters.put(changeSetHandle.getItemId(), commitParameter);
                }
                commitParameter.addFoldersToDeleteSubtree(deleteSubtreeHandles);
                commitParameter.addItemsToDelete(deletedItemHandles);
                commitParameter.addItemsToMarkAsMerge(mergedItemHandles);
                commitParameter.addItemsToRevert(injectedItemHandles);
                commitParameter.addItemsToSave(savedItems);
                commitParameter.addPredecessorInformation(predecessorInfo);
            }
            // The array type requires the factory to return CommitParameter instances; otherwise
            // toArray throws ArrayStoreException.
            CommitParameter[] instructions = commitParmeters.values().toArray(new CommitParameter[commitParmeters.size()]);
            // With no instructions nothing is sent and no Resolution is added, so components with
            // nothing to commit leave result unchanged.
            if (instructions.length > 0) {
                WorkspaceUpdateReportResult report = services.getScmService().batchCommit(workspaceHandle, instructions, IScmService.DELTA_PER_INVOCATION, syncTimes, monitor);
                resolution.setUpdateReport(report.getReport());
                result.getResolutions().add(resolution);
            }
        } catch (TeamRepositoryException e) {
            // When earlier components have already committed, the failure carries result so the
            // caller can see which resolutions were applied; otherwise the original exception is
            // rethrown unchanged.
            if (!result.getResolutions().isEmpty()) {
                ConflictResolutionFailed failure = new ConflictResolutionFailed(Messages.getString("ApplyAcceptedOperation.1"), e); //$NON-NLS-1$
                failure.setData(result);
                throw failure;
            } else {
                throw e;
            }
        }
    }

    /**
     * Appends predecessor information for each listed item whose id is not in incompleteMerges; an
     * empty list adds nothing.
     */
    private void setPredecessorInfo(List<? extends IVersionableHandle> versionableHandles, Map rawConflictByItemId, HashSet incompleteMerges, List mergePrecessorInfo) {
        for (IVersionableHandle versionableHandle : versionableHandles) {
            UUID itemId = versionableHandle.getItemId();
            if (!incompleteMerges.contains(itemId)) {
                addPredecessorInfo(itemId, rawConflictByItemId, mergePrecessorInfo);
            }
        }
    }

    /**
     * Branches on the first matching change type in the order 1, 2, 16, 8, 4, so a change matching
     * several types only takes the first branch. Results go only into the passed maps and into
     * changeSetUtils relations.
     */
    private void calcOps(IComponentHandle component, Map<UUID, Integer> proposedChanges, Set<UUID> unappliedModifies, Set<UUID> unappliedMoves, ILogicalChange change, Map rawConflictByItemId, ChangeSetUtils changeSetUtils, Map injectVersionables, Map deleteVersionables, Map saveVersionables, Map markAsMergeVersionables, Map deleteSubtrees) throws TeamRepositoryException {
        if (change.isChangeType(1)) {
            IItemConflictReport conflictReport = (IItemConflictReport) rawConflictByItemId.get(change.item().getItemId());
            if (conflictReport == null) {
                return; // change set was modified during calculation - ignore this change
            }
            // Read before the resolution check but used only in the branch without a resolution; a
            // conflict with a null parent and no resolution schedules nothing.
            IFolderHandle destinationParent = change.parent();
            ConflictResolution2 resolution = getResolution(change);
            // A user resolution takes priority: the change's after state is saved at the resolved
            // parent and name.
            if (resolution != null) {
            	saveItem(change.afterState(), resolution.getParent(), resolution.getName(), saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
            } else {
                if (!(change instanceof ILogicalConflict)) { // update case for duplicate added items
                    injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
                } else if (destinationParent != null) { // add to required delete case
                        ILogicalConflict conflict = (ILogicalConflict) change;
                        if (conflict.conflictType() == 1) {
                            // Only the first conflicting item is examined.
                            IVersionableHandle conflictingItem = (IVersionableHandle) conflict.conflictingItems().iterator().next();
                            // When the conflicting item is the change's own item, only the
                            // proposed state is injected; otherwise the other item is also removed
                            // from the configuration unless it is already being undone.
                            if (conflictingItem.sameItemId(conflict.item())) {
                                injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
                            } else {
                                injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
                                if (!isBeingUndone(conflictingItem, proposedChanges)) {
                                    deleteFromConfig(deleteVersionables, deleteSubtrees, conflictingItem, saveVersionables, injectVersionables);
                                    // Relates the removed item to the added item so both are known
                                    // to ChangeSetUtils when change sets are assigned.
                                    changeSetUtils.saveRelation(conflictingItem, conflictReport.item());
                                }
                            }
                        } else if (conflict.conflictType() == 2) {
                            injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
                        }
                    }

            }
        } else if (change.isChangeType(2)) {
            // Plain changes of this type need no raw conflict report; conflict types 5, 3 and 4
            // below are also deleted, and other conflict types schedule nothing.
            if (!(change instanceof ILogicalConflict)) {
                deleteVersionable(deleteVersionables, change.item());
            } else {
                ILogicalConflict conflict = (ILogicalConflict) change;
                if (conflict.conflictType() == 5) {
                    IItemConflictReport conflictReport = (IItemConflictReport) rawConflictByItemId.get(change.item().getItemId());
                    if (conflictReport == null) {
                        return; // change set was modified during calculation - ignore this change
                    }
                    deleteVersionable(deleteVersionables, change.item());
                } else if (conflict.conflictType() == 3) { // add to required delete case
                    // Each conflicting item is removed unless it is being undone, but the relation
                    // is recorded in both cases.
                    for (Iterator i = conflict.conflictingItems().iterator(); i.hasNext(); ) {
                        IVersionableHandle itemAdded = (IVersionableHandle) i.next();
                        if (!isBeingUndone(itemAdded, proposedChanges)) {
                            deleteFromConfig(deleteVersionables, deleteSubtrees, itemAdded, saveVersionables, injectVersionables);
                        }
                        changeSetUtils.saveRelation(itemAdded, change.item());
                    }
                    deleteVersionable(deleteVersionables, change.item());
                } else if (conflict.conflictType() == 4) {
                    deleteVersionable(deleteVersionables, change.item());
                }
            }
        } else if (change.isChangeType(16)) {
            // Needs no raw conflict report; run later drops this entry if the item gets any other
            // instruction.
            markAsMergeVersionables.put(change.item().getItemId(), change.item());
        } else if (change.isChangeType(8)) {
            // Only runs when the change has both a new and an old parent; otherwise this type
            // schedules nothing.
            if (change.parent() != null && change.oldParent() != null) {
                IItemConflictReport conflictReport = (IItemConflictReport) rawConflictByItemId.get(change.item().getItemId());
                if (conflictReport == null) {
                    return; // change set was modified during calculation - ignore this change
                }
                IFolderHandle proposedParent = change.parent();
                // Both the name and the parent start from the change itself and are replaced only
                // by a resolution below.
                String proposedName = ((BasicChange)change).getName();
                if (change instanceof ILogicalConflict) {
                    ILogicalConflict conflict = (ILogicalConflict) change;
                    if (conflict.conflictType() == 7) {
                        ConflictResolution2 resolution = getResolution(change);
                        // A resolution counts only when it moves the item somewhere other than the
                        // change's own target; a matching or missing resolution takes the else
                        // branch, which removes the first conflicting item instead.
                        if (resolution != null && (!resolution.getParent().sameItemId(change.parent()) || !resolution.getName().equals(((LogicalChange) change).getName()))) {
                            proposedParent = resolution.getParent();
                            proposedName = resolution.getName();
                        } else {
	                        IVersionableHandle conflictingItem = (IVersionableHandle) conflict.conflictingItems().iterator().next();
	                        if (!isBeingUndone(conflictingItem, proposedChanges)) {
	                            deleteFromConfig(deleteVersionables, deleteSubtrees, conflictingItem, saveVersionables, injectVersionables);
	                            changeSetUtils.saveRelation(conflictingItem, change.item());
	                        }
                        }
                    } else if (conflict.conflictType() == 8) {
                        // For conflict type 8 any resolution replaces the target parent and name,
                        // even one equal to the change's own target.
                        ConflictResolution2 resolution = getResolution(change);
                        if (resolution != null) {
                        	proposedParent = resolution.getParent();
                            proposedName = resolution.getName();
                        }
                    }
                }
                
                // With no selected state there is nothing to merge: inject the proposed state if
                // the target equals the change's own location, otherwise save it at the resolved
                // location.
                if (conflictReport.getSelectedContributorState() == null) { // add or unchanged (already moved) case
                    if (change.parent().sameItemId(proposedParent) && ((BasicChange)change).getName().equals(proposedName)) {
                        injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
                    } else {
                        saveItem(conflictReport.getProposedContributorState(), proposedParent, proposedName, saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
                    }
                } else {
                    // The three states are read by position, so the request order common,
                    // selected, proposed must be kept.
                    IVersionable[] versionables = services.getScmItemService().fetchStates(new IVersionableHandle[]{conflictReport.getCommonAncestorState(), conflictReport.getSelectedContributorState(), conflictReport.getProposedContributorState()}, IScmItemService.COMPLETE);
                    IVersionable common = versionables[0];
                    IVersionable selected = versionables[1];
                    IVersionable proposed = versionables[2];
                    int selectedDiff = DiffUtil.compare(common, selected);
                    int proposedDiff = DiffUtil.compare(common, proposed);
                    
                    // Saves the selected state, moved to the target, when the item has an
                    // unapplied modify or when the diff results match this pair of values;
                    // otherwise the proposed state is used.
                    if ((unappliedModifies.contains(change.item().getItemId())) || (proposedDiff == 8 && selectedDiff != 16)) { // modified case - save selected item
                        saveItem(selected, proposedParent, proposedName, saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
                    } else { // proposed still matches common move info
                        // If the proposed state is already at the target, reverting to it is
                        // enough and no save is needed.
                        if (proposed.getParent().sameItemId(proposedParent) && proposed.getName().equals(proposedName)) {
                            injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
                        } else {
                            saveItem(proposed, proposedParent, proposedName, saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
                        }
                    }
                }
            }
        } else if (change.isChangeType(4)) { // similar to move
            IItemConflictReport conflictReport = (IItemConflictReport) rawConflictByItemId.get(change.item().getItemId());
            if (conflictReport == null) {
                return; // change set was modified during calculation - ignore this change
            }
            // Mirrors the type 8 branch: with no selected state, the proposed state is injected
            // when the target is unchanged, or saved at the resolved location.
            if (conflictReport.getSelectedContributorState() == null) { // add or unchanged (already outgoing) case
                IFolderHandle proposedParent = change.parent();
                String proposedName = ((BasicChange)change).getName();
                ConflictResolution2 resolution = getResolution(change);
                if (resolution != null) {
                	proposedParent = resolution.getParent();
                    proposedName = resolution.getName();
                }
                if (change.parent().sameItemId(proposedParent) && ((BasicChange)change).getName().equals(proposedName)) {
                	injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
                } else {
                    saveItem(conflictReport.getProposedContributorState(), proposedParent, proposedName, saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
                }
            } else {
                IVersionable[] versionables = services.getScmItemService().fetchStates(new IVersionableHandle[]{conflictReport.getCommonAncestorState(), conflictReport.getSelectedContributorState(), conflictReport.getProposedContributorState()}, IScmItemService.COMPLETE);
                IVersionable common = versionables[0];
                IVersionable selected = versionables[1];
                IVersionable proposed = versionables[2];
                int selectedDiff = DiffUtil.compare(common, selected);
                int proposedDiff = DiffUtil.compare(common, proposed);

                // Keeps the selected state's parent and name but the proposed state's content when
                // the item has an unapplied move or the diff results match this pair.
                if ((unappliedMoves.contains(change.item().getItemId())) || (proposedDiff == 4 && selectedDiff != 16)) { // modified case
                    saveItem(proposed, selected.getParent(), selected.getName(), saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
                } else {
                    IFolderHandle proposedParent = change.parent();
                    String proposedName = ((BasicChange)change).getName();
                    ConflictResolution2 resolution = getResolution(change);
                    // A resolution counts only if it differs from the change's own parent or name;
                    // otherwise the proposed state is injected as is.
                    if (resolution != null && (!resolution.getParent().sameItemId(proposedParent) || !resolution.getName().equals(proposedName))) {
                        saveItem(proposed, resolution.getParent(), resolution.getName(), saveVersionables, injectVersionables, deleteVersionables, deleteSubtrees);
                    } else { // proposed still matches common rename info
                        injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, conflictReport.getProposedContributorState());
                    }
                }
            }
        }
    }

    /**
     * Returns null when there is no resolution for the change's component or for its item.
     */
    private ConflictResolution2 getResolution(ILogicalChange change) {
    	ConflictResolution2 resolution = null;
    	Map<UUID, ConflictResolution2> resolutionsByComponent = resolutions.get(change.component().getItemId());
    	if (resolutionsByComponent != null) {
    		resolution = resolutionsByComponent.get(change.item().getItemId());
    	}
    	
		return resolution;
	}

	/**
	 * Ends with the item either in the save map at the given location or back in the inject map;
	 * items scheduled for delete or subtree delete are left out of both, though any pending inject
	 * is still removed.
	 */
	private void saveItem(IVersionableHandle afterState, IFolderHandle parent, String name, Map<UUID, IVersionable> saveVersionables, Map<UUID,IVersionableHandle> injectVersionables, Map<UUID, IVersionableHandle> deleteVersionables, Map<UUID,IVersionableHandle> deleteSubtrees) throws TeamRepositoryException {
    	UUID itemId = afterState.getItemId();
    	injectVersionables.remove(itemId); // cancel out inject
    	if (!deleteSubtrees.containsKey(itemId) && !deleteVersionables.containsKey(itemId)) { // ignore scheduled for delete items
        	IVersionable item = saveVersionables.get(afterState.getItemId());
        	// A second save for the same item only moves the existing working copy, so the last
        	// parent and name given win.
        	if (item != null) { // locally scheduled for change item
        		item.setParent(parent); // update destination again
        		item.setName(name); // update destination again
        	} else {
                // Uses the handle directly when it already carries full state and fetches the
                // complete state otherwise.
                if (afterState.hasFullState()) {
                	item = (IVersionable) afterState;
                } else {
                	item = services.getScmItemService().fetchState(afterState, IScmItemService.COMPLETE);
                }
                // Example: an item already in folder F named a.txt, saved to F and a.txt, is
                // reverted to afterState instead of saved, so no unchanged save is committed.
                if (sameLocation(item, parent, name)) {
                	// add back to inject - cancel out save
                	injectVersionable(injectVersionables, deleteVersionables, deleteSubtrees, afterState);
                } else {
	                // The working copy is changed, not the fetched state, and it is stored under
	                // its item id, which replaces any earlier entry.
	                item = (IVersionable) item.getWorkingCopy();
	                item.setName(name);
	                item.setParent(parent);
	                saveVersionables.put(item.getItemId(), item);
                }
            }
        }
    }

	/**
	 * Compares parent by item id and name by equals, treating null as matching only null; example:
	 * parent null with item parent null and name x with item name x gives true.
	 */
	private boolean sameLocation(IVersionable item, IFolderHandle parent, String name) {
		if ((parent == null && item.getParent() != null) || (parent != null && !parent.sameItemId(item.getParent()))) {
			return false;
		}
		if ((name == null && item.getName() != null) || (name != null && !name.equals(item.getName()))) {
			return false;
		}
		return true;
	}

	/**
	 * Folders go to the subtree-delete map and other items to the delete map; any pending inject
	 * or save for the item is cancelled, and later injectVersionable and saveItem calls skip it.
	 */
	private void deleteFromConfig(Map<UUID, IVersionableHandle> deleteVersionables, Map<UUID, IVersionableHandle> deleteSubtrees, IVersionableHandle itemInWay, Map<UUID, IVersionable> saveVersionables, Map<UUID, IVersionableHandle> injectVersionables) {
		if (itemInWay instanceof IFolderHandle) {
			deleteSubtrees.put(itemInWay.getItemId(), itemInWay);
		} else {
			deleteVersionable(deleteVersionables, itemInWay);
		}
		injectVersionables.remove(itemInWay.getItemId());
		saveVersionables.remove(itemInWay.getItemId());
	}
	
    /**
     * Example: mask 10 has bit 8 set, so it returns true; mask 1 has neither bit 8 nor bit 2, so
     * it returns false; an item with no proposed change also returns false.
     */
    private boolean isBeingUndone(IVersionableHandle conflictingItem, Map<UUID, Integer> proposedChanges) {
        // if the item is schedule for delete or an uncommitted move don't delete it
        Integer changeType = proposedChanges.get(conflictingItem.getItemId());
        if (changeType != null && (((changeType & 8) == 8) || ((changeType & 2) == 2))) {
            return true;
        }
        return false;
    }

    /**
     * An item already scheduled for delete or subtree delete is not injected; an existing inject
     * entry for the same id is replaced.
     */
    private void injectVersionable(Map<UUID, IVersionableHandle> injectVersionables, Map deleteVersionables, Map deleteSubtrees, IVersionableHandle proposedState) {
        UUID itemId = proposedState.getItemId();
    	if (!deleteSubtrees.containsKey(itemId) && !deleteVersionables.containsKey(itemId)) {
    		injectVersionables.put(itemId, proposedState);
    	}
    }
    
    /**
     * Unlike deleteFromConfig, this leaves any pending inject or save entry for the item in place;
     * a repeated delete simply replaces the entry.
     */
    private void deleteVersionable(Map<UUID, IVersionableHandle> deleteVersionables, IVersionableHandle versionable) {
    	deleteVersionables.put(versionable.getItemId(), versionable);
    }
    
}
