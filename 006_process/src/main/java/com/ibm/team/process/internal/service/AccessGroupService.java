/*
 * Creates, updates, archives, unarchives, deletes and looks up access groups, and keeps each
 * group's read-access context in step with its member list. A save fetches the state the caller
 * started editing, may replace the application key, validates, and then runs in one transaction.
 * When the group is owned by a process area, the save goes through that area's process as an
 * advised operation. Otherwise it checks the project admin role and a license, then calls doSave,
 * which updates the context before the item is saved. The link between a group and its context is
 * its group context id, which delete uses to remove the context.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IAccessGroupHandle;
import com.ibm.team.process.common.IAccessGroupMember;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.query.BaseAccessGroupQueryModel;
import com.ibm.team.process.internal.common.service.AccessGroupValidationException;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.permission.read.ContextMember;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Acts as its own IServiceContext by forwarding getPeerService to getService, so it can pass
 * itself to AccessGroupSaveOperation and ApplicationVisibilityUtil.
 */
public class AccessGroupService extends AbstractService implements IAccessGroupService, IServiceContext {

	/**
	 * Serves as the license operation id for saves without a process-area owner, and as the action
	 * id in assertProcessPermissionToSave's process permission check.
	 */
	private static final String ID_SAVE_ACCESS_GROUP_OPERATION = "com.ibm.team.process.server.saveAccessGroup"; //$NON-NLS-1$
	/**
	 * Used only by delete, as the license operation id.
	 */
	private static final String ID_DELETE_ACCESS_GROUP_OPERATION = "com.ibm.team.process.server.deleteAccessGroup"; //$NON-NLS-1$


	
	/**
	 * The archive flag goes through save, so validation, permission and license checks run just as
	 * for any other edit. Only public groups can be archived; a private group fails before any
	 * change is made.
	 */
	public IAccessGroup archive(IAccessGroupHandle accessGroupHandle) throws TeamRepositoryException {
		IAccessGroup accessGroup = (IAccessGroup) getService(IRepositoryItemService.class).fetchItem(accessGroupHandle,IRepositoryItemService.COMPLETE);
		//cannot archive a  personal access group
		if (!(((AccessGroup)accessGroup).isPrivateGroup()))
		{
			// The fetched item can't be changed directly. The working copy also records its
			// predecessor, which fetchPreviousState uses to load the state being replaced.
			accessGroup = (IAccessGroup) accessGroup.getWorkingCopy();
			((AccessGroup)accessGroup).setArchived(true);
			return save(accessGroup);
		}
		else
		{
			throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.3")); //$NON-NLS-1$				

		}
	}

	/**
	 * Mirrors archive with the flag set to false, and has its own rejection message for private
	 * groups.
	 */
	public IAccessGroup unArchive(IAccessGroupHandle accessGroupHandle) throws TeamRepositoryException {
		IAccessGroup accessGroup = (IAccessGroup) getService(IRepositoryItemService.class).fetchItem(accessGroupHandle,IRepositoryItemService.COMPLETE);
		
		if (!(((AccessGroup)accessGroup).isPrivateGroup()))
		{
			accessGroup = (IAccessGroup) accessGroup.getWorkingCopy();
			((AccessGroup)accessGroup).setArchived(false);
			return save(accessGroup);
		}
		else
		{
			throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.4")); //$NON-NLS-1$				
		}
	}

	
	/**
	 * The role and license are asserted before the group is fetched. So a caller without them
	 * fails even for a public group, which this method would reject anyway.
	 */
	public void delete(IAccessGroupHandle accessGroupHandle) throws TeamRepositoryException {
		
		getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("AccessGroupService.7")); //$NON-NLS-1$ //$NON-NLS-2$
		getService(ILicenseService.class).assertLicenseAndAssign(ID_DELETE_ACCESS_GROUP_OPERATION);
		
		final IAccessGroup accessGroup = (IAccessGroup)
				getService(IRepositoryItemService.class).fetchItem(accessGroupHandle,IRepositoryItemService.COMPLETE);
		
		if (((AccessGroup)accessGroup).isPrivateGroup())
		{
			// The item and its group context are removed in one transaction. If the context
			// removal fails, the item deletion is rolled back with it.
			runInTransaction(false, new ITransactionRunnable<IAccessGroupHandle>() {
			
				@Override
				public IAccessGroupHandle run() throws TeamRepositoryException {
					
					getService(IRepositoryItemService.class).deleteItem(accessGroup);
							
					//clean up access allowed context
					
					getService(IInternalContextManagerService.class).removeContext(accessGroup.getGroupContextId());


					
					// The returned handle is unused. The null only satisfies the runnable's type
					// parameter.
					return null;
					
				}
				
			} );
			
		}else
		{
			//If isPrivateGroup()==false means its a public group and they cannot be deleted
			throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.11"));				 //$NON-NLS-1$
		}
			
	}

	/**
	 * Returns the first client item of the response. On the advised path this is the group the
	 * operation reports as saved.
	 */
	public IAccessGroup save(IAccessGroup accessGroup) throws TeamRepositoryException {
		IItemsResponse response = saveAccessGroup(accessGroup);
		return (IAccessGroup) response.getFirstClientItem();
	}
	
	/**
	 * The steps run in this order because validation compares the new state with the previous one,
	 * and name uniqueness reads the application key set just before. Validation runs before the
	 * transaction, so a rejected group opens no transaction.
	 */
	public IItemsResponse saveAccessGroup(IAccessGroup newState) throws TeamRepositoryException {

		final IAccessGroup accessGroup = newState;

		// Null for a new item. Later steps that compare owners or members treat null as having no
		// earlier state.
		final IAccessGroup previous = fetchPreviousState(accessGroup);
		
		setApplicationKey(accessGroup);

		validate(accessGroup, previous);
		
		return (IItemsResponse)runInTransaction(false, new ITransactionRunnable<IItemsResponse>() {
			
			public IItemsResponse run() throws TeamRepositoryException {
				
				IItemHandle owningItemHandle = (IItemHandle) ((AccessGroup)accessGroup).getOwningItem();
				IItemHandle prevOwningItemHandle = null;
				if (previous != null)
				{
					prevOwningItemHandle = (IItemHandle) ((AccessGroup)previous).getOwningItem();
				}
					
				if (previous!=null)
				{
					// Moving a group to another owner first needs permission on the old owner. For
					// example, moving from area A to area B checks A here, and B is checked later
					// by the advised operation. Moving from no owner to area A checks the project
					// admin role, because assertPermissionToSave treats a null owner that way.
					if (prevOwningItemHandle == null && owningItemHandle != null || 
							prevOwningItemHandle != null && !prevOwningItemHandle.sameItemId(owningItemHandle))
					{
						//Owning item is being changed so get permission for existing item		
						assertPermissionToSave(previous);
					}
				}			
				
				// Returns null unless the owning item is a process-area handle. Validate has
				// already rejected any other kind of owner, so the else branch below only handles
				// groups with no owner.
				IProcessArea owningArea = fetchOwningArea(accessGroup);
				if (owningArea != null) {
					// access group is being managed by process advice
					AccessGroupSaveOperation operation = createAccessGroupSaveOperation(accessGroup,previous,owningArea);
					IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(owningArea);
					IOperationReport report = serverProcess.adviseAndExecute(operation);
					IItemsResponse itemsResponse = ProcessCommon.createItemsResponse();
					itemsResponse.setOperationReport(report);
					itemsResponse.setClientItems(new IItem[] {operation.getSavedAccessGroup()});
					return itemsResponse;
				}
				else {
					// access group is not being managed by process advice
					
					//Check Permissions
					//check ProjectAdmin first if not then check PermissionToSave --> fine-grain
					//throw an exception if no permissions

					assertPermissionToSave(accessGroup);
					
					//Assert Licensing
					getService(ILicenseService.class).assertLicenseAndAssign(ID_SAVE_ACCESS_GROUP_OPERATION);
					
					//saves item
					IAccessGroup savedAccessGroup = doSave(accessGroup, previous);
				
					// No operation report is set on this path. The response holds only the item
					// returned by doSave, after the project-admin check for an unowned group and
					// the license assertion.
					IItemsResponse itemsResponse = ProcessCommon.createItemsResponse();
					itemsResponse.setClientItems(new IItem[] {savedAccessGroup});
			        return itemsResponse;
				}
			}
			
		}
		);
	
	}

	
	/**
	 * Finds public, unarchived groups, with optional filters for application key and name pattern.
	 * Results are ordered by name using the locale. Only the first page of up to maxResults
	 * handles is fetched, as complete items.
	 */
	public IAccessGroup[] getAvailableAccessGroups(String owningApplicationKey,String nameFilter, int maxResults)
			throws TeamRepositoryException {
		
		BaseAccessGroupQueryModel.AccessGroupQueryModel model = BaseAccessGroupQueryModel.AccessGroupQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		List<Object> args = new ArrayList<Object>();
		
		//filters in public groups that are not archived and optionally belong to an application
		IPredicate predicate = model.archived()._eq(false);
		predicate = predicate._and(model.privateGroup()._eq(false));
		
		// With a null key, groups of every application key match.
		if (owningApplicationKey != null) {
			predicate = predicate._and(model.owningApplicationKey()._eq(query.newStringArg()));
			args.add(owningApplicationKey);
		}

		// A null or empty filter adds no name condition.
		if (nameFilter != null && !nameFilter.equals("")) { //$NON-NLS-1$
			predicate = predicate._and(model.name()._ignoreCaseLike(query
					.newStringArg()));
						String compoundKeyFilter = nameFilter;
			// Turns user wildcards into LIKE wildcards, so "Dev*?" becomes "Dev%_" and is matched
			// ignoring case. Any % or _ already in the filter is passed through unchanged and also
			// acts as a wildcard.
			args.add(compoundKeyFilter.replace("*", "%").replace("?", "_")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		
		if (predicate != null) {
			query.filter(predicate);
		}
		
		query.orderByAscUsingLocale(model.name());
		
		// The argument order must match the order in which newStringArg placeholders were added:
		// application key first, then the name pattern.
		IItemQueryPage page = getService(IQueryService.class).queryItems(
				query, args.toArray(), maxResults);

		List<IAccessGroup> accessGroups = new ArrayList<IAccessGroup>();
		
		// Fetches the complete items for the page's handles, in the page's order.
		IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE
				.createFetchItemsIterator(
						getService(IRepositoryItemService.class), page
								.handlesAsArray(), IRepositoryItemService.COMPLETE);
		
		while (iter.hasNext()) {
			accessGroups.add((IAccessGroup) iter.next());
		}

		return accessGroups.toArray(new IAccessGroup[accessGroups.size()]);
		
	}


	/*
	 * Returns an AccessGroup for Group Context or null if not found
	 * */
	public IAccessGroup getAccessGroupForGroupContextId(UUID groupContextId) throws TeamRepositoryException
	{
		// Queries by group context id with a result limit of 1. The method returns the first
		// fetched item, or null when nothing matches.
		BaseAccessGroupQueryModel.AccessGroupQueryModel model = BaseAccessGroupQueryModel.AccessGroupQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		
		query.filter(model.groupContextId()._eq(query.newUUIDArg()));
		query.setResultLimit(1); //Always 0-1 results, this is a redundancy to IItemQuery
		
		IItemQueryPage page = getService(IQueryService.class).queryItems(
				query, new Object[] {groupContextId},512);

		
		IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE
				.createFetchItemsIterator(
						getService(IRepositoryItemService.class), page
								.handlesAsArray(), IRepositoryItemService.COMPLETE);
		
		if (iter.hasNext()) {
			return (IAccessGroup)iter.next();
		}
		return null;

		
		
	}
	
	/*
	 * Sets a context configured with matching members or generates one
	 * */
	private void configureContext(IAccessGroup accessGroup, IAccessGroup prevState) throws TeamRepositoryException {
		// A new group gets a fresh context created with all computed members, and its id becomes
		// both the context id and the group context id. An existing group's context is changed
		// only by the differences from the previous state. After that, any caller without the
		// admin role who is not in the context is added to both the group and the context.
		UUID accessGroupContext = accessGroup.getContextId();
		IInternalContextManagerService contextService = getService(IInternalContextManagerService.class);
		
		ContextMember[] membersToAdd = getContextMembersToAdd(accessGroup, prevState);
		
		// The removal list is computed only in the else branch because getContextMembersToRemove
		// reads prevState's members, and prevState is null for a new item.
		if (accessGroup.isNewItem()) {
			accessGroupContext = contextService.createContextWithMembers(membersToAdd);
			accessGroup.setContextId(accessGroupContext);
			//Keeps this new context id
			((AccessGroup)accessGroup).setGroupContextId(accessGroupContext);
		}
		else {
			ContextMember[] membersToRemove = getContextMembersToRemove(accessGroup, prevState); 
			// Empty add or remove lists skip the calls to the context service.
			if (membersToAdd.length > 0) {
				contextService.addMembersToContext(membersToAdd, accessGroupContext);
			}
			
			if (membersToRemove.length > 0) {
				contextService.removeMembersFromContext(membersToRemove, accessGroupContext);
			}
		}
		
		// The assertion serves as a test. Holding the admin role skips the membership step; a
		// PermissionDeniedException leads into it.
		try {
			getService(IPermissionService.class).assertPermission("JazzAdmins"); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			//Jazz Admin bypasses permission context but still must ensure 
			//that the context contains the authenticated user to ensure
			//that regular users can update context.
			if (!getService(IContextManagerService.class).isUserInContext(accessGroupContext))
			{
			
			// The current user is added to the group after membersToAdd was built. So the user is
			// put into the context here directly, not through that list.
			IContributorHandle currentUser = getAuthenticatedContributor();
			accessGroup.add(currentUser);
			contextService.addUserToContext(currentUser, accessGroupContext);
			}
		}

	}

	/*
	 * Returns ContextMembers that need to be added when saving IAccessGroup
	 * */
	private ContextMember[] getContextMembersToAdd(IAccessGroup accessGroup, IAccessGroup prevState) throws TeamRepositoryException
	{
		// Returns context members for entries whose item and context type pair was not in the
		// previous state. For example, if area A changes from MEMBERS to SUB_HIERARCHY, A's
		// sub-hierarchy context is added. Contributors become contributor members by item id, and
		// process areas become context members by their context id. Other handle types are
		// ignored. If an item appears twice in the previous state, the map keeps the last context
		// type put.
		IAccessGroupMember[] currentgroupItems = accessGroup.getMembers();
		ItemHandleAwareHashMap prevGroupItems = new ItemHandleAwareHashMap();
		
		if (prevState != null) {
			for (IAccessGroupMember member : prevState.getMembers()) {
				prevGroupItems.put(member.getItem(), member.getContextType());
			}
		}
		
		LinkedList<ContextMember> contextMembers = new LinkedList<ContextMember>();
		for (int i = 0; i < currentgroupItems.length; i++) {
			IItemHandle itemHandle = currentgroupItems[i].getItem();
			IAccessGroup.ReadAccessContextType contextType = currentgroupItems[i].getContextType();
			if (prevGroupItems.containsKey(itemHandle) && prevGroupItems.get(itemHandle) == contextType) {
				// No context member to add, already exists in the previous state.
				continue;
			}
			if (itemHandle instanceof IContributorHandle) {
				contextMembers.add(new ContextMember(itemHandle.getItemId(),ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR));
			}
			else if (itemHandle instanceof IProcessAreaHandle) {
				IProcessArea processArea = (IProcessArea) getService(IRepositoryItemService.class).fetchItem(itemHandle,IRepositoryItemService.COMPLETE);
				UUID contextId = processArea.getContextId(contextType);
				// A process area without a context for this type gets one created on demand. A
				// team area's sub-hierarchy context reuses the team area's own item id. Every
				// other case, including a project area's sub-hierarchy, gets a newly generated
				// UUID.
				if (contextId == null) {
					contextId = UUID.generate();
					if (contextType == IAccessGroup.ReadAccessContextType.SUB_HIERARCHY && itemHandle instanceof ITeamAreaHandle) {
						// For team areas, use the team area's uuid as the sub-hierarchy context id
						contextId = itemHandle.getItemId();
					}
					// The area is saved with the new context id before the context is filled, so
					// the id is stored with the area. The updater then populates the context with
					// the area's existing members, or with its sub-hierarchy, depending on the
					// type.
					ProcessArea processAreaWorkingCopy = (ProcessArea) processArea.getWorkingCopy();
					processAreaWorkingCopy.setContextId(contextType, contextId);
					// Save the process area to ensure the context id attribute is persisted with the new context id 
					ProcessArea savedProcessArea = (ProcessArea) getService(IRepositoryItemService.class).saveItem(processAreaWorkingCopy);
					// Add all existing members and sub areas to the new context Group
					ProcessAreaContextUpdater updater = new ProcessAreaContextUpdater(
							getService(IRepositoryItemService.class),
							getService(IInternalContextManagerService.class));
					// Update the member context
					if (contextType == IAccessGroup.ReadAccessContextType.MEMBERS) {
						// The area as fetched before the save is passed as the only element of the
						// list.
						updater.updateProcessAreaMemberContext(savedProcessArea, Collections.singletonList(processArea));		
					} 
					// Update the subhierarchy context
					else if (contextType == IAccessGroup.ReadAccessContextType.SUB_HIERARCHY) {
						updater.updateProcessAreaSubHierarchyContext(savedProcessArea);
					}
				}
				// Each process area entry adds its context, whether that context existed already
				// or was just created above.
				contextMembers.add(new ContextMember(contextId,ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT));
			}
		}
		

		return contextMembers.toArray(new ContextMember[contextMembers.size()]);
	}


	/*
	 *Returns ContextMembers that need to be removed when saving IAccess Group 
	 * */
	private ContextMember[] getContextMembersToRemove(IAccessGroup accessGroup, IAccessGroup prevState) throws TeamRepositoryException{
		// Requires a non-null prevState. This is the mirror of getContextMembersToAdd: previous
		// entries whose item and context type pair is missing from the current state are returned
		// for removal. A process area maps to its current context id for that type.
		IAccessGroupMember[] prevGroupItems = prevState.getMembers();
		ItemHandleAwareHashMap currentGroupItems = new ItemHandleAwareHashMap();
		
		for (IAccessGroupMember member : accessGroup.getMembers()) {
			currentGroupItems.put(member.getItem(), member.getContextType());
		}

		LinkedList<ContextMember> contextMembers = new LinkedList<ContextMember>();
		for (int i = 0; i < prevGroupItems.length; i++) {
			IItemHandle itemHandle = prevGroupItems[i].getItem();
			IAccessGroup.ReadAccessContextType contextType = prevGroupItems[i].getContextType();
			if (currentGroupItems.containsKey(itemHandle) && currentGroupItems.get(itemHandle) == contextType) {
				// No context member to remove, still exists in the current state.
				continue;
			}
			if (itemHandle instanceof IContributorHandle ) {
				contextMembers.add(new ContextMember(itemHandle.getItemId(),ContextMember.CONTEXT_MEMBER_TYPE.CONTRIBUTOR));
			}
			else if (itemHandle instanceof IProcessAreaHandle ) {
				IProcessArea processArea = (IProcessArea) getService(IRepositoryItemService.class).fetchItem(itemHandle,IRepositoryItemService.COMPLETE);
				contextMembers.add(new ContextMember(processArea.getContextId(contextType),ContextMember.CONTEXT_MEMBER_TYPE.CONTEXT));
			}
		}

		return contextMembers.toArray(new ContextMember[contextMembers.size()]);
	}
	
	/*
	 * Validation needed when creating or updating IAccessGroup
	 */
	private void validate(IAccessGroup accessGroup, IAccessGroup prevState) throws TeamRepositoryException,
			AccessGroupValidationException {

		// Items are read up front but checked only after the private or public rules have run. So
		// a group that breaks several rules reports the private or public failure first.
		IItemHandle[] items = accessGroup.getItems();
	
		// An existing group must already carry the group context id set when it was created.
		// Without it, configureContext and delete would have no context to work on.
		if (!accessGroup.isNewItem() && accessGroup.getGroupContextId() == null) {
			throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.2")); //$NON-NLS-1$	
		}
		
		
		if (((AccessGroup)accessGroup).isPrivateGroup()) {
			
			validatePrivateGroup(accessGroup, prevState);
		} 
		else {
			validatePublicGroup(accessGroup, prevState);
		}

		//Needs at Least One - Common validation for public and private groups
		if (items.length < 1) {
			throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.0"));   //$NON-NLS-1$
		}

		IItemHandle owningItem = (IItemHandle) ((AccessGroup)accessGroup).getOwningItem();
		// Only the new state's owner is checked. It must be absent or a process-area handle.
		if (owningItem != null && !(owningItem instanceof IProcessAreaHandle)) {
			throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.14")); //$NON-NLS-1$
		}
		
	}

	/*
	 * Validates private or personal access groups
	 */
	private void validatePrivateGroup(IAccessGroup accessGroup, IAccessGroup prevState) throws TeamRepositoryException,
			AccessGroupValidationException {
		
		// A private group must have a claiming item. Its name is not checked here.
		validatePreviousState(accessGroup, prevState);
		
		if (((AccessGroup)accessGroup).getClaimingItem() == null) {
			throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.12"));  //$NON-NLS-1$
		}
	
	}

	/*
	 * Validates public access groups
	 */
	private void validatePublicGroup(IAccessGroup accessGroup, IAccessGroup prevState) throws TeamRepositoryException,
			AccessGroupValidationException {

		//Ensure name is valid
		if (!isValid(accessGroup.getName()))
		{
			// A name made only of whitespace fails, as isValid trims before measuring the length.
			throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.1"));  //$NON-NLS-1$	
		}
		
		// A public group must not have a claiming item, which is the opposite of the private rule.
		if (((AccessGroup)accessGroup).getClaimingItem() != null) {
			throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.9"));  //$NON-NLS-1$
		}

		validatePreviousState(accessGroup, prevState);
		
		validateName(accessGroup);
	}


	/*
	 * Validates the transition from the current state to the given previous state
	 */
	private void validatePreviousState(IAccessGroup accessGroup, IAccessGroup previousState) throws TeamRepositoryException,
			AccessGroupValidationException {

		// For an existing item, previousState comes from fetchPreviousState and is not null.
		// Changing a group between public and private, in either direction, is rejected.
		if (!accessGroup.isNewItem()) {
			if (((AccessGroup)accessGroup).isPrivateGroup() != ((AccessGroup)previousState).isPrivateGroup()) {
				throw new AccessGroupValidationException(Messages.getClientString("AccessGroupService.10")); //$NON-NLS-1$
			}
		}
	}	
	
	
	
	/*
	 * Ensures that the name is unique in some context
	 */
	private void validateName(IAccessGroup accessGroup) throws TeamRepositoryException {
		// Rejects a public group whose exact name, compared with _eq, is already used by another
		// group with the same application key. For example, renaming group X to the name of group
		// Y with the same key finds Y and fails. The group's own item id is excluded so that
		// re-saving X under its own name passes.
		BaseAccessGroupQueryModel.AccessGroupQueryModel queryModel = BaseAccessGroupQueryModel.AccessGroupQueryModel.ROOT;
		final IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);

		//Common necessary conditions
		IPredicate namePredicate = queryModel.name()._eq(query.newStringArg());
		IPredicate owningAppKeyPredicate = queryModel.owningApplicationKey()._eq(query.newStringArg());
		
		//exclude matches that have same item id because this would match on itself
		IPredicate notSameItem = queryModel.itemId()._eq(query.newUUIDArg())._not();
		query.filter(notSameItem._and(namePredicate)._and(owningAppKeyPredicate));
		
		// The parameter order must match the order in which the placeholders were created: name,
		// application key, item id.
		final Object[] parameters  = new Object[] {accessGroup.getName(),accessGroup.getOwningApplicationKey(),accessGroup.getItemId()};
		// The query runs as admin, so groups the caller can't read still count as name clashes.
		IItemQueryPage page = (IItemQueryPage) TeamServiceContext.runAsAdmin(new ITransactionRunnable() {
			
			@Override
			public Object run() throws TeamRepositoryException {
				return getService(IQueryService.class).queryItems(query,parameters,512);
				
			}
		});

		if (page.getResultSize() > 0) {
			throw new AccessGroupValidationException(NLS.bind(Messages.getClientString("AccessGroupService.13"),accessGroup.getName())); //$NON-NLS-1$
		}
	}

	/*
	 * Reusable check for strings
	 */
	private boolean isValid (String aString)
	{
		// Both null and blank strings, such as "  ", return false.
		if ( aString == null || aString.trim().length()<=0)
		{
			return false;
		}
		return true;
	}

	/*
	 * Sets Application key. Outside JTS mode the key set is the JTS Sentinel Id
	 */
	private void setApplicationKey(IAccessGroup accessGroup) throws TeamRepositoryException {
		// Outside JTS mode, every saved group's key is replaced with the fixed sentinel string.
		// Uniqueness checks and key filters then compare against that value.
		if (!ApplicationVisibilityUtil.isJTSModeEnabled(this)) {
			((AccessGroup)accessGroup).setOwningApplicationKey("JTS-Sentinel-Id"); //$NON-NLS-1$
		}
	}

		
	private IAccessGroup fetchPreviousState(IAccessGroup accessGroup) throws TeamRepositoryException {
		IAccessGroup previous = null;
		if (!accessGroup.isNewItem()) {
			// The handle combines the item id with the working copy's predecessor state. This
			// loads the exact state the caller started editing, which is what the member diffs and
			// owner comparison work from.
			IAuditableHandle previousStateHandle = (IAuditableHandle) IAccessGroup.ITEM_TYPE.createItemHandle(accessGroup.getItemId(),((Auditable)accessGroup).getWorkingCopyPredecessor());
			previous = (IAccessGroup) getService(IRepositoryItemService.class).fetchState(previousStateHandle,IRepositoryItemService.COMPLETE);
		}
		return previous;
	}


	/**
	 * Performs an item save call to create or update an access group item
	 */
	public IAccessGroup doSave(IAccessGroup accessGroup, IAccessGroup previous) throws TeamRepositoryException {
			
		// The context has to be set up before saveItem. For a new group this writes the context
		// ids into the item, and it may add the current user as a member, so both are persisted by
		// the save.
		configureContext (accessGroup,previous);
		
		//does actual save create new item or modify existing
		return (IAccessGroup) getService(IRepositoryItemService.class).saveItem(accessGroup);				
	}

	
	/**
	 * An unowned group needs the project admin role, and a process-area owner needs the process
	 * permission for the save operation. Any other kind of owner throws IllegalArgumentException.
	 */
	private void assertPermissionToSave(IAccessGroup accessGroup) throws TeamRepositoryException {
		
		IItemHandle owningItemHandle = (IItemHandle) ((AccessGroup)accessGroup).getOwningItem();
		
		if (owningItemHandle == null)
		{
			getService(IPermissionService.class).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("AccessGroupService.8")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else if (owningItemHandle instanceof IProcessAreaHandle)
		{
			IProcessArea owningArea = fetchOwningArea(accessGroup);
			assertProcessPermissionToSave(owningArea);
		}
		else
		{
			//This might mean we are dealing with some other type of id
			throw new IllegalArgumentException();
		}
	}

	private IProcessArea fetchOwningArea(IAccessGroup accessGroup) throws TeamRepositoryException {
		// Returns null for a null group or for an owner that is not a process-area handle. A
		// denied fetch is replaced by a PermissionDeniedException carrying this service's message.
		IItemHandle owningItemHandle = accessGroup != null ? (IItemHandle) ((AccessGroup)accessGroup).getOwningItem(): null;
		if (owningItemHandle instanceof IProcessAreaHandle) {
			try {
				return (IProcessArea)getService(IRepositoryItemService.class).fetchItem(owningItemHandle,IRepositoryItemService.COMPLETE); 
			} 
			catch (PermissionDeniedException e) {
				// Indicate that permission was denied for the process area.
				throw new PermissionDeniedException(Messages.getClientString("AccessGroupService.18")); //$NON-NLS-1$
			}
		}
		return null;
	}

	/**
	 * Asks the area's process whether the modify action of the save operation is permitted. The
	 * first element of the result answers the single action asked about. A project area and a team
	 * area get different denial messages.
	 */
	private void assertProcessPermissionToSave(final IProcessArea processArea) throws TeamRepositoryException {
		ProcessRunnable runnable = new ProcessRunnable(){

			public IOperationReport run(IProgressMonitor monitor)
						throws TeamRepositoryException {
				
				IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class); 
				IServerProcess serverProcess = processServerService.getServerProcess(processArea);
				boolean[] permissions = serverProcess.getPermittedActions(processArea, ID_SAVE_ACCESS_GROUP_OPERATION, new String[]{"modify"}); //$NON-NLS-1$
				if (!permissions[0]) {
					if (processArea instanceof IProjectArea) {
						throw new PermissionDeniedException(NLS.bind(Messages.getClientString("AccessGroupService.15"),processArea.getName())); //$NON-NLS-1$
					}
					else {
						throw new PermissionDeniedException(NLS.bind(Messages.getClientString("AccessGroupService.16"),processArea.getName())); //$NON-NLS-1$
					}
				}
				return null;
			}
		};
		// Runs the check through the process server service's execute, with its own message passed
		// alongside the runnable.
		getService(IProcessServerService.class).execute(runnable, Messages.getClientString("AccessGroupService.17")); //$NON-NLS-1$
	}

	/**
	 * Passes this service as the operation's service context, along with the new state, the
	 * previous state and the owning area.
	 */
	private AccessGroupSaveOperation createAccessGroupSaveOperation(IAccessGroup accessGroup, IAccessGroup previousState, IProcessArea processArea) {
		return new AccessGroupSaveOperation(this, accessGroup, previousState, processArea);
	}

	public <T> T getPeerService(Class<T> clazz) {
		return getService(clazz);
	}

	/**
	 * Always throws UnsupportedOperationException, so an IServiceContext user given this service
	 * can't obtain a repository URL from it.
	 */
	public String getTeamRepositoryURL() {
		throw new UnsupportedOperationException();
	}
	
}
