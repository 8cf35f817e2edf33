/*
 * Keeps the repository's read access contexts in step with saved process areas: the team users of
 * a project area, the members and administrators of each process area, a sub-hierarchy context
 * that gathers an area's own member context with those of its descendant team areas, and the
 * process provider context that holds a project area's context. updateUserContexts is the entry
 * point after a save. For each saved process area it runs the project-area user update, the member
 * context update and the sub-hierarchy update, comparing the item with its previous version, found
 * by item id in previousItems. Each update works out a before-versus-after difference and sends
 * only the additions and removals to the internal context service. Two sets made per call are
 * shared across the saved items, so a project area or a sub-hierarchy context is handled at most
 * once per save. enableTeamAreaContext and disableTeamAreaContext instead change a team area's
 * context clients and save it through the process service.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.internal.common.enterprise.IProcessProvider;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This class provides the mechanism for maintaining the following
 * read access contexts:
 * Project/Team Areas - Team users
 * Process Areas - Process Team Members (alias Process Contributors)
 * Process Areas - Process Area Sub-hierarchy (includes all contained Project/Team Area contexts)
 * Project Areas - Process Provider Sub-hierarchy
 */
public class ProcessAreaContextUpdater {

    /**
     * Used only to save team areas in enableTeamAreaContext and disableTeamAreaContext; it is null
     * when built by the constructor that takes no process service.
     */
    private final IProcessServerService fProcessService;
    private final IRepositoryItemService fItemService;
    /**
     * Only used to test whether a project area's context is public and to read a context's current
     * users; both shorter constructors leave it null, so the project area user update needs the
     * four-argument constructor.
     */
    private final IContextManagerService fContextService;
    /**
     * Receives every addition and removal of users and sub-contexts and answers getContextMembers;
     * it is null when built with the process-service-and-item-service constructor.
     */
    private final IInternalContextManagerService fInternalContextService;

    public ProcessAreaContextUpdater(ProcessService processService, IRepositoryItemService itemService, IContextManagerService contextService, IInternalContextManagerService internalContextService) {
        fProcessService = processService;
        fItemService = itemService;
        fContextService = contextService;
        fInternalContextService = internalContextService;
    }

    /**
     * Leaves both context services null, so it suits only enabling and disabling team area
     * contexts; the update methods reach at least one context service.
     */
    public ProcessAreaContextUpdater(ProcessService processService, IRepositoryItemService itemService) {
        this(processService, itemService, null, null);
    }

    /**
     * Leaves the process service and the public context service null: the member and sub-hierarchy
     * updates work, since they use only the item service and the internal context service, but
     * enabling or disabling team area contexts and the project area user update do not.
     */
    public ProcessAreaContextUpdater(IRepositoryItemService itemService, IInternalContextManagerService internalContextService) {
        this(null, itemService, null, internalContextService);
    }

    /**
     * Items that are not process areas are skipped. Both sets live for this one call, so when
     * several saved team areas belong to one project area its team users and provider contexts are
     * recomputed once, and a sub-hierarchy context rebuilt earlier in the loop is not rebuilt
     * again; the member context update has no such guard and runs for each item.
     */
    public void updateUserContexts(IItem[] savedItems, List previousItems)
            throws TeamRepositoryException
    {
        ItemHandleAwareHashSet affectedProjectAreas = new ItemHandleAwareHashSet();
        ItemHandleAwareHashSet updatedSubHierarchyContexts = new ItemHandleAwareHashSet();

        for (int i = 0; i < savedItems.length; i++) {
            if (savedItems[i] instanceof IProcessArea) {
                IProcessArea processItem = (IProcessArea) savedItems[i];
                updateProjectAreaUserContexts(processItem, previousItems, affectedProjectAreas);
                updateProcessAreaMemberContext((ProcessArea)processItem, previousItems);
                updateProcessAreaSubHierarchyContexts(processItem, previousItems, updatedSubHierarchyContexts);
            }
        }
    }

    /**
     * Turn on the context for a TeamArea for context provider "client"
     */
    public ITeamArea enableTeamAreaContext(ITeamAreaHandle teamAreaHandle, String client)
            throws TeamRepositoryException
    {
        TeamArea teamArea = (TeamArea) fItemService.fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
        // Returns the fetched item unchanged when the client is already present, so repeated calls
        // save nothing.
        if (teamArea.hasReadAccessContextClient(client)) {
            return teamArea;
        }

        // The change is made on a working copy and saved through the process service; callers get
        // back the first client item of the save result.
        teamArea = (TeamArea) teamArea.getWorkingCopy();
        teamArea.addReadAccessContextClient(client);

        // make sure this team area has a SUB_HIERARHICY context id
        if (teamArea.getContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY) == null) {
            // Without a SUB_HIERARCHY id the sub-hierarchy update skips the area, so enabling a
            // client also makes sure one exists, reusing the team area's own item id.
            UUID contextId = teamArea.getItemId(); // fall back to the item id
            teamArea.setContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY, contextId);
        }

        return (ITeamArea) fProcessService.saveProcessItem(teamArea).getFirstClientItem();
    }

    /**
     * Turn off the context for a TeamArea for context provider "client"
     */
    public ITeamArea disableTeamAreaContext(ITeamAreaHandle teamAreaHandle, String client)
            throws TeamRepositoryException
    {
        TeamArea teamArea = (TeamArea) fItemService.fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
        // Mirror of enableTeamAreaContext: nothing is saved when the client is absent, and the
        // SUB_HIERARCHY context id is left as it is.
        if (!teamArea.hasReadAccessContextClient(client)) {
            return teamArea;
        }

        teamArea = (TeamArea) teamArea.getWorkingCopy();
        teamArea.removeReadAccessContextClient(client);

        return (ITeamArea) fProcessService.saveProcessItem(teamArea).getFirstClientItem();
    }

    /**
     * If the saved item is a ProjectArea it might be things have changed that affect the TeamUsers read access context
     */
    public void updateProjectAreaUserContexts(IItem processItem, List previousItems, ItemHandleAwareHashSet affectedProjectAreas)
            throws TeamRepositoryException
    {
        // A saved project area is used as it is; for a team area the owning project area is
        // fetched. The previous version is then looked up by the project area's id, so for a saved
        // team area it is found only if previousItems also holds the project area.
        ProjectArea projectArea;

        if (processItem instanceof IProjectArea) {
            projectArea = (ProjectArea) processItem;
        } else {
            // must be an IProcessArea
            projectArea = (ProjectArea) fItemService.fetchItem(((IProcessArea) processItem).getProjectArea(), IRepositoryItemService.COMPLETE);
        }

        // See if there was a previous version of the item
        ProjectArea previous = (ProjectArea) findItem(projectArea, previousItems);

        // add returns false when this project area was already handled earlier in the same
        // updateUserContexts call, so its contexts are computed once per save.
        if (affectedProjectAreas.add(projectArea)) {

            // Team user membership is maintained only for project areas whose context is not
            // publicly visible.
            if (!fContextService.isPubliclyVisible(projectArea.getContextId())) {
                ItemHandleAwareHashSet currentUsers = new ItemHandleAwareHashSet();
                // The set holds the users the project area should be visible to now;
                // setUsersInContext compares it with the users stored in the context under the
                // project area's item id.
                collectUsersWithVisibility(currentUsers, projectArea);
                setUsersInContext(projectArea, currentUsers);
            }

            // Update provider's sub-hierarchy context
            IProjectAreaHandle processProvider = projectArea.getProcessProvider();
            // A local process provider wins and the remote one is used only when there is no local
            // one. The previous provider is picked the same way from the previous version and is
            // null when there is no previous version.
            IItemHandle processProviderHandle = (processProvider != null) ? processProvider : projectArea.getRemoteProcessProvider();

            IProjectAreaHandle previousProcessProvider = (previous != null) ? previous.getProcessProvider() : null;
            IItemHandle previousProviderHandle = (previousProcessProvider == null && previous != null) ? previous.getRemoteProcessProvider() : previousProcessProvider;

            // The provider counts as changed when exactly one handle is null, or both exist with
            // different item ids. Example: old provider P and new provider Q give an add to Q's
            // context and a removal from P's; no provider before and P now gives only the add.
            if (processProviderHandle == null ? previousProviderHandle != null : previousProviderHandle == null || !((IProcessContainerHandle) processProviderHandle).sameItemId(previousProviderHandle)) {
                // The member moved between provider contexts is the project area's own context, as
                // a context-type member rather than a user.
                ContextMember subcontext = new ContextMember(projectArea.getContextId(), ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT);
                if (processProviderHandle != null) {
                    IProcessProvider processProviderItem = (IProcessProvider) fItemService.fetchItem(processProviderHandle, IRepositoryItemService.COMPLETE);
                    fInternalContextService.addMembersToContext(new ContextMember[] {subcontext}, processProviderItem.getContextId());
                }
                if (previousProviderHandle != null) {
                    // A missing previous provider raises ItemNotFoundException, which is
                    // swallowed, so only its removal is skipped and the add to the new provider
                    // still stands.
                    try {
                        IProcessProvider processProviderItem = (IProcessProvider) fItemService.fetchItem(previousProviderHandle, IRepositoryItemService.COMPLETE);
                        fInternalContextService.removeMembersFromContext(new ContextMember[] {subcontext}, processProviderItem.getContextId());
                    } catch (ItemNotFoundException ex) {
                        // Ignore it, the provider was deleted...
                    }
                }
            }
        }
    }

    /**
     * Rewrites the users of the context whose id is the item's item id to match currentUsers,
     * sending only the differences. currentUsers is consumed: each stored user is struck from it,
     * so what remains are the new users. Example: stored {A, B}, current {B, C}: B is struck, A is
     * recorded as removed, and C is added.
     */
    private void setUsersInContext(IItem contextItem, ItemHandleAwareHashSet currentUsers)
            throws TeamRepositoryException
    {
        UUID contextId = contextItem.getItemId();

        IContributorHandle[] previousUsers = fContextService.fetchMembersInContext(contextId);

        List<IContributorHandle> added = new ArrayList<IContributorHandle>();
        List<IContributorHandle> removed = new ArrayList<IContributorHandle>();

        // figure the before versus the after
        for (int j = 0; j < previousUsers.length; j++) {
            IContributorHandle beforeHandle = previousUsers[j];
            if (!currentUsers.remove(beforeHandle)) {
                // did not find currently in the set of users, so must have been removed
                removed.add(beforeHandle);
            }
        }

        // after must be added
        added.addAll(currentUsers);

        // insert or remove
        if (added.size() > 0) {
            // An empty list skips its service call entirely.
            fInternalContextService.addUsersToContext(added.toArray(new IContributorHandle[added.size()]), contextId);        
        }
        if (removed.size() > 0) {
            fInternalContextService.removeUsersFromContext(removed.toArray(new IContributorHandle[removed.size()]), contextId);
        }
    }

    /**
     * Same difference as setUsersInContext but for sub-contexts: only CONTEXT-type members of the
     * stored context are compared, so user members already in it are neither counted nor removed.
     * currentContexts is consumed. Example: stored {M1, M2}, wanted {M2, M3}: M1 is removed, M3
     * added, M2 left alone.
     */
    private void setContextsInContext(UUID contextId, Set<UUID> currentContexts)
            throws TeamRepositoryException
    {
        List<ContextMember> added = new ArrayList<ContextMember>();
        List<ContextMember> removed = new ArrayList<ContextMember>();

        // figure the before versus the after
        ContextMember[] contextMembers = fInternalContextService.getContextMembers(contextId, true);
        for (ContextMember member : contextMembers) {
            if (member.getMemberType() == ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT) {
                if (!currentContexts.remove(member.getMemberId())) {
                    // did not find currently in the set of contexts, so must have been removed
                    removed.add(member);
                }
            }
        }

        // after must be added
        for (UUID uuid : currentContexts) {
            added.add(new ContextMember(uuid, ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT));
        }

        // insert or remove
        if (added.size() > 0) {
            fInternalContextService.addMembersToContext(added.toArray(new ContextMember[added.size()]), contextId);        
        }
        if (removed.size() > 0) {
            fInternalContextService.removeMembersFromContext(removed.toArray(new ContextMember[removed.size()]), contextId);
        }
    }

    /**
     * The users set becomes the union of the read access list's contributors, when the project
     * area is visible to its access list and has one, and of all members and administrators of the
     * project area and its team areas, when it is visible to members. With neither flag set the
     * set stays empty, and setUsersInContext then removes every stored user.
     */
    private void collectUsersWithVisibility(ItemHandleAwareHashSet users, ProjectArea projectArea)
            throws TeamRepositoryException
    {
        if (projectArea.isInternalVisibleToAccessList()) {
            IReadAccessListHandle accessListHandle = projectArea.getReadAccessList();
            if (accessListHandle != null) {
                IReadAccessList accessList = (IReadAccessList) fItemService.fetchItem(accessListHandle, IRepositoryItemService.COMPLETE);
                IContributorHandle[] handles = accessList.getContributors();
                for (int j = 0; j < handles.length; j++) {
                    users.add(handles[j]);
                }
            }
        }
        if (projectArea.isInternalVisibleToMembers()) {
            IContributorHandle[] handles = findUsersInProject(projectArea);
            for (int j = 0; j < handles.length; j++) {
                users.add(handles[j]);
            }
        }
    }

    /**
     * Contributors are gathered in a handle-aware set, so a person in several areas, or both
     * member and administrator, appears once in the array.
     */
    private IContributorHandle[] findUsersInProject(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        ItemHandleAwareHashSet contributors = new ItemHandleAwareHashSet();
        getContributorsInProjectAndTeamAreas(projectAreaHandle.getItemId(), contributors);
        return (IContributorHandle[])contributors.toArray(new IContributorHandle[contributors.size()]);
    }

    /**
     * Nothing happens when the area has no MEMBERS context id. Otherwise the member and
     * administrator changes since the previous version go to that context; unlike the helper
     * differences, the add and remove calls are made even when the arrays are empty.
     */
    public void updateProcessAreaMemberContext(ProcessArea processArea, List previousItems)
            throws TeamRepositoryException
    {
        // See if there was a previous version of the item
        ProcessArea previous = (ProcessArea) findItem(processArea, previousItems);
        UUID memberContextId = processArea.getContextId(IAccessGroup.ReadAccessContextType.MEMBERS);

        if (memberContextId != null) {

            // now decide if we are updating the member context
            if (shouldStartMaintainingMemberContext(memberContextId, previous)) {
                // make sure to add all current users as part of the context
                previousItems = null;
            }

            // Clearing previousItems above makes getProcessAreaUserChanges see no previous
            // version, so for a new MEMBERS context every current member and administrator is
            // added and nothing is removed.
            ItemHandleAwareHashSet addedUsers = new ItemHandleAwareHashSet();
            ItemHandleAwareHashSet removedUsers = new ItemHandleAwareHashSet();

            getProcessAreaUserChanges(processArea, previousItems, addedUsers, removedUsers);

            IContributorHandle[] usersToAdd = (IContributorHandle[]) addedUsers.toArray(new IContributorHandle[addedUsers.size()]);
            IContributorHandle[] usersToRemove = (IContributorHandle[]) removedUsers.toArray(new IContributorHandle[removedUsers.size()]);

            // finally persist the changes
            fInternalContextService.addUsersToContext(usersToAdd, memberContextId);
            fInternalContextService.removeUsersFromContext(usersToRemove, memberContextId);
        }
    }

    /**
     * True when the current MEMBERS id differs from the previous version's, including when there
     * was no previous version or it had no MEMBERS id. Example: previous id null and current id X
     * give true, so the context is filled from scratch.
     */
    private boolean shouldStartMaintainingMemberContext(UUID memberContextId, ProcessArea previous) {
        UUID previousMemberContextId = (previous != null) ? previous.getContextId(IAccessGroup.ReadAccessContextType.MEMBERS) : null;
        if (memberContextId != null && !memberContextId.equals(previousMemberContextId)) {
            // must be adding to the context for the first time, so need to catch up
            return true;
        }
        return false;
    }

    /**
     * Treats every previous member and administrator as removed, then walks the current ones: a
     * user found in the removed set is struck from it, any other is added. Example: previous
     * members {A, B}, administrators {C}; current members {B, D}, administrators {C}: removed
     * starts {A, B, C}, B and C are struck, D is added, leaving added {D} and removed {A}.
     */
    private void getProcessAreaUserChanges(ProcessArea processArea, List previousItems, ItemHandleAwareHashSet addedUsers, ItemHandleAwareHashSet removedUsers)
            throws TeamRepositoryException
    {
        // whatever you have now it is guilty until shown innocent
        ProcessArea previous = (ProcessArea) findItem(processArea, previousItems);

        if (previous != null) {
            for (IContributorHandle userHandle: previous.getMembers()) {
                removedUsers.add(userHandle);
            }
            for (IContributorHandle userHandle: previous.getAdministrators()) {
                removedUsers.add(userHandle);
            }
        }

        // new item or not, must add contributors now
        for (IContributorHandle userHandle: processArea.getMembers()) {
            if (removedUsers.contains(userHandle)) {
                removedUsers.remove(userHandle);
            } else {
                addedUsers.add(userHandle);
            }
        }
        for (IContributorHandle userHandle: processArea.getAdministrators()) {
            if (removedUsers.contains(userHandle)) {
                removedUsers.remove(userHandle);
            } else {
                addedUsers.add(userHandle);
            }
        }
    }

    protected void getContributorsInProjectAndTeamAreas(UUID projectAreaItemId, ItemHandleAwareHashSet contributors)
            throws TeamRepositoryException
    {
        // The project area is refetched in full from its id alone; members and administrators of
        // it and of every team area it lists, fetched in one batch iterator, go into contributors.
        IProjectAreaHandle projectHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaItemId, null);
        IProjectArea projectArea = (IProjectArea)fItemService.fetchItem(projectHandle, IRepositoryItemService.COMPLETE);

        for (IContributorHandle handle : projectArea.getMembers()) {
            contributors.add(handle); }
        for (IContributorHandle handle : projectArea.getAdministrators()) {
            contributors.add(handle); }

        ITeamAreaHandle[] teamHandles = (ITeamAreaHandle[]) projectArea.getTeamAreas().toArray(new ITeamAreaHandle[0]);

        IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator
            (fItemService, teamHandles, IRepositoryItemService.COMPLETE);

        while (areaIterator.hasNext()) {
            IItem teamArea = areaIterator.next();
            for (IContributorHandle handle : ((ITeamArea)teamArea).getMembers()) {
                contributors.add(handle); }
            for (IContributorHandle handle : ((ITeamArea)teamArea).getAdministrators()) {
                contributors.add(handle); }
        }
    }

    /**
     * Linear search by item id; a null list or no match returns null, which callers read as no
     * previous version.
     */
    private IItem findItem(IItemHandle handle, List fullItems) {

        IItem processItem;
        if (fullItems != null) {
            for (Iterator iterator = fullItems.iterator(); iterator.hasNext();) {
                processItem = (IItem) iterator.next();
                if (handle.sameItemId(processItem)) {
                    return processItem;
                }
            }
        }
        return null;
    }

    /**
     * Reports a change when the team area count differs, a current team area was not listed
     * before, or its parent differs from its previous parent. Example: T2 moves from under T1 to
     * the top: same count, T2 found, parents null and T1 differ, so true. With no previous version
     * the previous list is empty, so any team area counts as a change and an empty project area
     * does not.
     */
    private boolean hasTeamAreaHierarchyChanged(IProjectArea projectArea, List previousItems) {
        List<ITeamAreaHandle> teamAreaList = projectArea.getTeamAreas();
        IProjectArea previous = (IProjectArea) findItem(projectArea, previousItems);
        List<ITeamAreaHandle> previousTeamAreasList = (previous != null) ? previous.getTeamAreas() : new ArrayList<ITeamAreaHandle>();
        if (teamAreaList.size() != previousTeamAreasList.size()) {
            return true;
        }
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        ITeamAreaHierarchy previousHierarchy = (previous != null) ? previous.getTeamAreaHierarchy() : null;
        ItemHandleAwareHashMap previousTeamAreas = new ItemHandleAwareHashMap();
        for (ITeamAreaHandle teamArea : previousTeamAreasList) {
            previousTeamAreas.put(teamArea, previousHierarchy.getParent(teamArea));
        }
        for (ITeamAreaHandle teamArea : teamAreaList) {
            if (!previousTeamAreas.containsKey(teamArea)) {
                return true;
            } else {
                ITeamAreaHandle teamAreaParent = hierarchy.getParent(teamArea);
                ITeamAreaHandle previousTeamAreaParent = (ITeamAreaHandle)previousTeamAreas.remove(teamArea);
                // A null parent on both sides counts as unchanged.
                if (teamAreaParent == null ? previousTeamAreaParent != null : !teamAreaParent.sameItemId(previousTeamAreaParent)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True when the area now has a SUB_HIERARCHY id different from its previous one, or has one
     * and there was no previous version; losing the id returns false.
     */
    private boolean hasNewProcessAreaSubHierarchyContext(IProcessArea processItem, List previousItems) {
        UUID context = processItem.getContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY);
        IProcessArea previous = (IProcessArea) findItem(processItem, previousItems);
        UUID previousContext = (previous == null) ? null : previous.getContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY);
        if (context != null && !context.equals(previousContext)) {
            // must be adding to the context for the first time
            return true;
        }
        return false;
    }

    /**
     * First think about what has changed for the item being saved and see if
     * Project hierarchy has changed?
     * Project/Team Area itself has changed?
     * Process area but only new area with sub-hierarchy context?
     */
    private void updateProcessAreaSubHierarchyContexts(IProcessArea processArea, List previousItems, ItemHandleAwareHashSet alreadyUpdated)
            throws TeamRepositoryException
    {
        // A project area whose team hierarchy changed rebuilds its own sub-hierarchy context and
        // every team area's, because moving a team area changes which descendants each context
        // holds. Otherwise a project or team area is rebuilt only when its SUB_HIERARCHY id is
        // new.
        if (processArea instanceof IProjectArea) {
            if (hasTeamAreaHierarchyChanged((IProjectArea)processArea, previousItems)) {
                // fetch all the project/team areas and then update each project/team area
                List teamAreaHandles = ((IProjectArea) processArea).getTeamAreas();
                IItemHandle[] teamAreaHandlesArray = (IItemHandle[]) teamAreaHandles.toArray(new ITeamAreaHandle[teamAreaHandles.size()]);
                IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(fItemService, teamAreaHandlesArray, IRepositoryItemService.COMPLETE);
                IItem[] teamAreas = new IItem[teamAreaHandlesArray.length];
                int i = 0;
                // The fetched array is filled in iterator order and passed on, so the project area
                // and all its team areas share one fetch.
                while (areaIterator.hasNext()) {
                    teamAreas[i] = areaIterator.next();
                    i++;
                }
                // The project area goes first with all team areas; each team area then takes its
                // hierarchy from the saved project area rather than a refetched copy and picks its
                // descendants out of the same array.
                updateProcessAreaSubHierarchyContext(processArea, null, teamAreas, alreadyUpdated);
                for (IItem teamArea : teamAreas) {
                    updateProcessAreaSubHierarchyContext((ITeamArea)teamArea, (IProjectArea)processArea, teamAreas, alreadyUpdated);
                }
            } else if (hasNewProcessAreaSubHierarchyContext(processArea, previousItems)) {
                updateProcessAreaSubHierarchyContext(processArea, null, null, alreadyUpdated);
            }
        } else if (processArea instanceof ITeamArea && hasNewProcessAreaSubHierarchyContext(processArea, previousItems)) {
            updateProcessAreaSubHierarchyContext(processArea, null, null, alreadyUpdated);
        }
    }

    /**
     * Always update context.  Don't check for a modified item.
     */
    public void updateProcessAreaSubHierarchyContext(IProcessArea processItem)
            throws TeamRepositoryException
    {
        // Starts from an empty set, so nothing is skipped as already done, and team areas and the
        // project area are fetched as needed.
        updateProcessAreaSubHierarchyContext(processItem, null, null, new ItemHandleAwareHashSet());
    }

    /**
     * Actually update context.
     */
    public void updateProcessAreaSubHierarchyContext(IProcessArea processItem, IProjectArea projectArea, IItem[] teamAreas, ItemHandleAwareHashSet alreadyUpdated)
            throws TeamRepositoryException
    {
        UUID subHierarchyContextId = processItem.getContextId(IAccessGroup.ReadAccessContextType.SUB_HIERARCHY);
        // Returns unchanged when the area has no SUB_HIERARCHY context, or is already in
        // alreadyUpdated from earlier in the same pass.
        if (subHierarchyContextId == null || alreadyUpdated.contains(processItem)) {
            // no sub-hierarchy context, or this item has already been added
            // to this context / updated by a parent
            return;
        }

        // make sure we have the teamAreas available, we need to add them to the context
        if (processItem instanceof IProjectArea && teamAreas == null) {
            // A project area's sub-hierarchy covers every team area it lists, so they are fetched
            // here unless the caller passed them.
            List<ITeamAreaHandle> teamAreaHandles = ((IProjectArea)processItem).getTeamAreas();
            IItemHandle[] teamAreaHandlesArray = teamAreaHandles.toArray(new ITeamAreaHandle[teamAreaHandles.size()]);
            IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(fItemService, teamAreaHandlesArray, IRepositoryItemService.COMPLETE);
            teamAreas = new IItem[teamAreaHandlesArray.length];
            int i = 0;
            while (areaIterator.hasNext()) {
                teamAreas[i] = areaIterator.next();
                i++;
            }
        }

        // if team area make sure we also add team areas which are also in the sub-hierarchy to this context
        if (processItem instanceof ITeamArea) {
            // For a team area, teamAreas is narrowed to its descendants only, taken from the given
            // array when there is one.
            teamAreas = getSubHierarchyTeamAreas((ITeamArea)processItem, projectArea, teamAreas);
        }

        // now figure out what process area sub-hierarchies to add in
        Set<UUID> subContexts = new HashSet<UUID>();
        // The wanted sub-contexts are the area's own MEMBERS context plus each selected team
        // area's MEMBERS context, with duplicates dropped by the set. Example: project P with team
        // areas T1 and T2 yields {P, T1, T2 member contexts}; team area T1 whose only child is T2
        // yields {T1, T2 member contexts}.
        subContexts.add(processItem.getContextId(IAccessGroup.ReadAccessContextType.MEMBERS));
        for (IItem teamArea : teamAreas) {
            subContexts.add(((ITeamArea)teamArea).getContextId(IAccessGroup.ReadAccessContextType.MEMBERS));
        }

        setContextsInContext(subHierarchyContextId, subContexts);

        // make sure we don't reprocess this context again
        // just in case a parent then also tries to add it
        alreadyUpdated.add(processItem);
    }

    /**
     * Get all sub-hierarchy team areas.
     * @param teamArea the Team Area to update
     * @param projectArea if non-null, use this as the hierarchy to find team areas in
     * @param teamAreas if non-null, use this array and don't fetch everything
     * @return an array of team area items
     */
    private IItem[] getSubHierarchyTeamAreas(ITeamArea teamArea, IProjectArea projectArea, IItem[] teamAreas)
            throws TeamRepositoryException {
        // if we haven't been given the projectArea, then we have to fetch it for the hierarchy
        if (projectArea == null) {
            // Fetched only when the caller gave no project area, since the parent-child links come
            // from its hierarchy.
            projectArea = (IProjectArea)fItemService.fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        }

        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();

        // start with the immediate children
        List<ITeamAreaHandle> teamAreaHandles = new ArrayList<ITeamAreaHandle>();
        teamAreaHandles.addAll(hierarchy.getChildren(teamArea));

        // now we collect all descendents
        for (int i = 0; i < teamAreaHandles.size(); i++) {
            // The list doubles as a work queue: each pass appends the children of entry i and the
            // loop bound grows with it, so descendants at every depth are collected. Example: T
            // has children X and Y, X has child Z: [X, Y] becomes [X, Y, Z] at i = 0, and i = 1
            // and 2 add nothing.
            teamAreaHandles.addAll(hierarchy.getChildren(teamAreaHandles.get(i)));
        }

        // now return the full team areas either by fetching or out of the cache
        if (teamAreas == null) {
            // fetch from repository
            IItemHandle[] teamAreaHandlesArray = teamAreaHandles.toArray(new ITeamAreaHandle[teamAreaHandles.size()]);
            // Without a cache the descendants are fetched in one batch.
            IItemServiceIterator areaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(fItemService, teamAreaHandlesArray, IRepositoryItemService.COMPLETE);
            teamAreas = new IItem[teamAreaHandlesArray.length];
            int i = 0;
            while (areaIterator.hasNext()) {
                teamAreas[i] = areaIterator.next();
                i++;
            }
        } else {
            // use the cache
            ItemHandleAwareHashMap fetchedTeamAreas = new ItemHandleAwareHashMap();
            for (IItem fetchedTeamArea : teamAreas) {
                // The cache is keyed by item id, and the result keeps the descendant order of the
                // queue above.
                fetchedTeamAreas.put(fetchedTeamArea.getItemId(), fetchedTeamArea);
            }
            teamAreas = new IItem[teamAreaHandles.size()];
            for (int i = 0; i < teamAreas.length; i++) {
                teamAreas[i] = (IItem)fetchedTeamAreas.get(((ITeamAreaHandle)teamAreaHandles.get(i)).getItemId());
            }
        }
        return teamAreas;
    }
}
