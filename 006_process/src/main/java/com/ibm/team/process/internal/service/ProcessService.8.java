package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.process.internal.common.ProcessChangeEventCheckHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.ConfigurationElement;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessAttachmentQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessChangeEventCheckQueryModel;
import com.ibm.team.process.internal.common.query.BaseTeamAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.eclipse.core.runtime.IConfigurationElement;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IProcessInternalServerService  {
 

// ========================= Search Services =========================


	/**
	 * Returns the attachment with the given path in the given container, or null if there is none.
	 */
	public IProcessAttachment getProcessAttachment(IProcessContainerHandle containerHandle, String attachmentPath) throws TeamRepositoryException {
		BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel queryModel = BaseProcessAttachmentQueryModel.ProcessAttachmentQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		query.filter(queryModel.internalOwningItem().itemId()._eq(containerHandle.getItemId())
				._and(queryModel.path()._eq(attachmentPath)));
		// One result is enough: the first match is returned, and an empty page gives null.
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[0], 1);
		if (page.getResultSize() > 0) {
			IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
			return (IProcessAttachment) itemService.fetchItem((IItemHandle) page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
		}
		return null;
	}

	/** 
	 * Get the process extensions
	 */
	public IProcessExtensionData getProcessExtensions() throws TeamRepositoryException {
		IProcessExtensionData data = AdvicePackage.eINSTANCE.getAdviceFactory().createProcessExtensionData();
		// Each of the four extension points is copied into its own list, which may be empty when
		// no extension contributes to it.
		data.setConfigurationElements("configurationPoints", getConfigurationElements("configurationPoints"));
		data.setConfigurationElements("operationParticipants", getConfigurationElements("operationParticipants"));
		data.setConfigurationElements("operationAdvisors", getConfigurationElements("operationAdvisors"));
		data.setConfigurationElements("eventHandlers", getConfigurationElements("eventHandlers"));
		return data;
	}

	private List getConfigurationElements(String point) throws TeamRepositoryException {
		List elements;
		elements = new ArrayList();
		IConfigurationElement[] configElements = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", point);
		for (int i=0; i<configElements.length; i++) {
			elements.add(createConfigurationElementDTO(configElements[i]));
		}
		return elements;
	}
	
	/**
	 * Copies the name, namespace, value and all attributes, then recurses into every child. The
	 * whole element tree is copied this way.
	 */
	private ConfigurationElement createConfigurationElementDTO(IConfigurationElement configElement) {
		ConfigurationElement dto = AdvicePackage.eINSTANCE.getAdviceFactory().createConfigurationElement();
		dto.setName(configElement.getName());
		dto.setInternalNamespaceIdentifier(configElement.getNamespaceIdentifier());
		dto.setValue(configElement.getValue());
		String[] attrs = configElement.getAttributeNames();
		Map dtoAttrs = dto.getAttributes();
		for (int i=0; i<attrs.length; i++) {
			dtoAttrs.put(attrs[i], configElement.getAttribute(attrs[i]));
		}
		IConfigurationElement[] children = configElement.getChildren();
		List dtoChildren = dto.getInternalChildren();
		for (int i=0; i<children.length; i++) {
			dtoChildren.add(createConfigurationElementDTO(children[i]));
		}
		return dto;
	}

	public ITeamArea[] findTeamAreaHierarchies(IContributor user, IProcessAreaHandle area, String[] propertyIds) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessArea fullArea = (IProcessArea) itemService.fetchItem(area, computeProperties(area));
		IProjectArea projectArea;
		if (fullArea instanceof ITeamArea) {
			IProjectAreaHandle projHandle = ((ITeamArea)fullArea).getProjectArea();
			projectArea = (IProjectArea) itemService.fetchItem(projHandle, 
					computeProperties(projHandle));
		} else {//	must be a project area
			// Any area that is not a team area is treated as a project area here.
			projectArea = (IProjectArea)fullArea;
		}
		ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
		Set children;
		// Only direct children are returned (the roots, for a project area). A child is kept when
		// the user is a member of it or of any area below it. The given area itself is never part
		// of the result.
		if (fullArea instanceof ITeamArea)//	if it's a team area
			children = hierarchy.getChildren((ITeamArea)fullArea);
		else
			children = hierarchy.getRoots();
		Iterator it = children.iterator();
		List cland = new ArrayList(children.size());
		while (it.hasNext()) {
			ITeamAreaHandle child = (ITeamAreaHandle)it.next();
			ITeamArea fullChild = (ITeamArea) itemService.fetchItem(child, 
					computeProperties(child));
			if (hasMemberInHierarchy(user, fullChild, hierarchy))
				cland.add(fullChild);
		}
		return (ITeamArea[])cland.toArray(new ITeamArea[cland.size()]);
	}

	public ITeamArea[] findTeamAreas(IContributor user, IProjectAreaHandle projectAreaHandle, 
							String[] propertyIds)	throws TeamRepositoryException {
		//	Query for the team areas we're looking for
		BaseTeamAreaQueryModel.TeamAreaQueryModel queryModel = BaseTeamAreaQueryModel.TeamAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		// A null project handle searches the user's areas in every project. distinct() keeps an
		// area from showing up more than once.
		IPredicate memberScope = queryModel.contributors()._contains(user.getItemHandle());
		if (projectAreaHandle == null) {
			query.filter(memberScope);
		} else {
			IPredicate projectScope = queryModel.projectArea()._eq(projectAreaHandle);
			query.filter(projectScope._and(memberScope));
		}
		query.distinct();
		
		//	Execute the query
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[0], 100);

		List userTeamAreas = new ArrayList();
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		if (page.getResultSize() > 0) {
			List result = page.getItemHandles();
			
			IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
					itemService, 
					(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
					IRepositoryItemService.COMPLETE);
			
			// Every page of 100 handles is fetched in full, and the results are appended in page
			// order.
			while (iter.hasNext()) {
				userTeamAreas.add(iter.next());
			}
					
			while (page.hasNext()) {		
				page = (IItemQueryPage) ((IQueryService)getService(IQueryService.class)).fetchPage(page.getToken(), page.getNextStartPosition(), 100);
				
				//	Process only the results in this page
				result = page.getItemHandles();
				iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
						itemService, 
						(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
						IRepositoryItemService.COMPLETE);
				
				while (iter.hasNext()) {
					userTeamAreas.add(iter.next());
				}
			}
		}
		return (ITeamArea[]) userTeamAreas.toArray(new ITeamArea[userTeamAreas.size()]);
	}

	public IProcessArea[] findProcessAreas(IContributor user, IProjectAreaHandle projectAreaHandle, 
							String[] propertyIds)	throws TeamRepositoryException {
		//	Query for the process areas we're looking for
		BaseProcessAreaQueryModel.ProcessAreaQueryModel queryModel = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		IPredicate memberScope = queryModel.contributors()._contains(user.getItemHandle());
		if (projectAreaHandle == null) {
			query.filter(memberScope);
		} else {
			IPredicate projectScope = queryModel.projectArea()._eq(projectAreaHandle);
			query.filter(projectScope._and(memberScope));
		}
		query.distinct();
		
		//	Execute the query
		IItemQueryPage page = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[0], 100);

		List userProcessAreas = new ArrayList();
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		if (page.getResultSize() > 0) {
			List result = page.getItemHandles();
			
			IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
					itemService, 
					(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
					IRepositoryItemService.COMPLETE);
			
			// Every page of 100 handles is fetched in full, and the results are appended in page
			// order.
			while (iter.hasNext()) {
				userProcessAreas.add(iter.next());
			}
					
			while (page.hasNext()) {		
				page = (IItemQueryPage) ((IQueryService)getService(IQueryService.class)).fetchPage(page.getToken(), page.getNextStartPosition(), 100);
				
				//	Process only the results in this page
				result = page.getItemHandles();
				iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
						itemService, 
						(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
						IRepositoryItemService.COMPLETE);
				
				while (iter.hasNext()) {
					userProcessAreas.add(iter.next());
				}
			}
		}
		return (IProcessArea[]) userProcessAreas.toArray(new IProcessArea[userProcessAreas.size()]);
	}


	/**
	 * Depth-first search that stops at the first area with the user as a member. Each child is
	 * fetched in full before it is checked.
	 */
	private boolean hasMemberInHierarchy(IContributor user, ITeamArea area, ITeamAreaHierarchy hierarchy) throws TeamRepositoryException {
		//	If the given user is a member, then terminate search
		if (area.hasMember(user))
			return true;
		
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		//	Search children areas for the user
		Iterator children = hierarchy.getChildren(area).iterator();
		while (children.hasNext()) {
			ITeamAreaHandle childHandle = (ITeamAreaHandle)children.next();
			ITeamArea childArea = (ITeamArea)itemService.fetchItem(childHandle, 
					computeProperties(childHandle));
			if (hasMemberInHierarchy(user, childArea, hierarchy))
				return true;
		}
		//	Didn't find the user as a member
		return false;
	}

// ========================= Handling advice processing event queue =========================

	/**
	 * Process a batch of changes in the event queue, rendering appropriate advice.
	 */
	public void processChangeEvents() {
		// The checkpoint and the first page are loaded before the transaction starts; only the
		// handling and the checkpoint save run inside it. Failures are logged and not thrown, so
		// the caller can keep polling.
		try {
			final ProcessChangeEventCheck eventCheck = getEventCheck();
			final IItemQueryPage page = queryNewChangeEvents(eventCheck);
			runInTransaction(false, new ITransactionRunnable() {
				public Object run() throws TeamRepositoryException {
					doProcessChangeEvents(page, eventCheck);
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			getLog().error(Messages.getServerString("ProcessService.106"), e); //$NON-NLS-1$
		}
	}
	
	public IItemQueryPage queryNewChangeEvents(ProcessChangeEventCheck eventCheck)
		throws TeamRepositoryException {
		Timestamp lastTime = eventCheck.getNextCheckTime();
		BaseChangeEventQueryModel.ChangeEventQueryModel queryModel = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		// The filter is strictly later than the checkpoint, and results come in ascending modified
		// order, so the checkpoint can be moved up to the newest event handled. Events that share
		// the checkpoint's exact millisecond are never returned again.
		IPredicate postCheckTime = queryModel.modified()._gt(query.newDateTimeArg());
		String[] processEventCategories = getProcessEventCategories();
		IPredicate eventPredicate = queryModel.eventCategory()._in(processEventCategories);
		query.filter(postCheckTime._and(eventPredicate))
			.orderByAsc(queryModel.modified());

		// Uncommitted change events are included in the query
		return ((IQueryService)getService(IQueryService.class))
			.uncommittedQueryItems(query, new Object[] {lastTime}, 100);
	}

	/**
	 * Returns a list of event categories that process needs to react to.  The categories are
	 * defined in extensions by looking at elements with name "event" or "projectEvent" in the
	 * configuration points.
	 */
	private String[] getProcessEventCategories() {
		// The set removes duplicate ids. Only top-level configuration points named event or
		// projectEvent are read, and those with no id attribute are skipped.
		Set eventCategories = new HashSet();
		IConfigurationElement[] configPoints = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", "configurationPoints"); //$NON-NLS-1$ //$NON-NLS-2$;
		for (int i = 0; i < configPoints.length; i++) {
			IConfigurationElement configPoint = configPoints[i];
			final String name = configPoint.getName();
			if ("event".equals(name) || "projectEvent".equals(name)) { //$NON-NLS-1$ //$NON-NLS-2$
				final String id = configPoint.getAttribute("id"); //$NON-NLS-1$
				if (id != null)
					eventCategories.add(id);
			}
		}
		return (String[])eventCategories.toArray(new String[eventCategories.size()]);
	}

	public void doProcessChangeEvents(IItemQueryPage page, ProcessChangeEventCheck eventCheck)
					throws TeamRepositoryException {
		//	Track anything new since our last batch
		long lastModified = eventCheck.getNextCheckTime().getTime();
		IRepositoryItemService repoSvs = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// lastModified starts at the stored checkpoint and can only grow, so the checkpoint never
		// moves back. If any event handler throws an error other than ItemNotFoundException, the
		// save at the end is never reached and the whole batch is read again next run.
		if (page.getResultSize() > 0) {
			List result = page.getItemHandles();
			IItemServiceIterator iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
					repoSvs, 
					(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
					IRepositoryItemService.COMPLETE);
			while (iter.hasNext()) {
				lastModified = processChangeEvent(lastModified, repoSvs, iter);
			}
			
			while (page.hasNext()) {		
				page = (IItemQueryPage) ((IQueryService)getService(IQueryService.class)).fetchPage(page.getToken(), page.getNextStartPosition(), 100);
				
				//	Process only the results in this page
				result = page.getItemHandles();
				iter = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
						repoSvs, 
						(IItemHandle[]) result.toArray(new IItemHandle[result.size()]), 
						IRepositoryItemService.COMPLETE);
				while (iter.hasNext()) {
					lastModified = processChangeEvent(lastModified, repoSvs, iter);
				}
			}
		}
		//	Update the event checkpoint so we don't reprocess this batch
		Timestamp newTime = new Timestamp(lastModified);
		// The checkpoint is saved even when the query found nothing, and then it keeps its old
		// time. Only a working copy can be changed, so the time is set on a copy and then saved.
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		eventCheck.setNextCheckTime(newTime);
		repoSvs.saveItem(eventCheck);
	}

	/**
	 * Process the next item of the iterator if it is an IChangeEvent.  Returns the later of the
	 * given timestamp and the modification time of the processed event.
	 */
	private long processChangeEvent(long lastModified, IRepositoryItemService repoSvs, IItemServiceIterator iter) throws TeamRepositoryException {
		// An item that has vanished, or that is not a change event, is skipped and does not move
		// the timestamp forward.
		try {
			IItem item = iter.next();
			if (item instanceof IChangeEvent) {
				processChangeEvent((IChangeEvent)item, repoSvs);
				long modified = item.modified().getTime();
				if (modified > lastModified)
					lastModified = item.modified().getTime();
			}
		} catch (ItemNotFoundException e) {
			// Just ignore and keep on processing
		}
		return lastModified;
	}

	/**
	 * Process an event for a particular process area, by passing it to the server process
	 * of that area.
	 */
	private void processChangeEvent(final IChangeEvent event, final IRepositoryItemService repoSvs) throws TeamRepositoryException {
		//	Get the area the event belongs to
		final IAuditableHandle areaHandle = event.getProcessArea();
		
		//	Only events of process areas are handled
		if (areaHandle instanceof IProcessAreaHandle) {
			// Each event runs in its own transaction. An area that was deleted since the event was
			// raised is ignored, while any other error goes up to the batch.
			try {
				//	Get the correct server process for this area type
				runInTransaction(false, new ITransactionRunnable() {
					public Object run() throws TeamRepositoryException {
						IProcessArea processArea = (IProcessArea) repoSvs.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
						IServerProcess serverProcess = getServerProcess(processArea);
						serverProcess.handleChangeEvent(event, processArea);
						return null;
					}});
			} catch (ItemNotFoundException e) {
				//	Nothing to do if it is gone
			}
		}
	}


	public ProcessChangeEventCheck getEventCheck() throws TeamRepositoryException {
		// Only the first checkpoint found is used; one is created and saved when none exists. The
		// context is set to public on both paths.
		ProcessChangeEventCheck eventCheck = null;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseProcessChangeEventCheckQueryModel.ProcessChangeEventCheckQueryModel.ROOT);
		IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);
		IRepositoryItemService repoSvs = (IRepositoryItemService) getService(IRepositoryItemService.class);
		if (page.getResultSize() > 0) {
			eventCheck = (ProcessChangeEventCheck) repoSvs.fetchItem((ProcessChangeEventCheckHandle) page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
			eventCheck.setContextId(IContext.PUBLIC);
		}	else {
			IItemType eventCheckType = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProcessChangeEventCheck().getName(), "com.ibm.team.process"); //$NON-NLS-1$
			eventCheck = (ProcessChangeEventCheck) eventCheckType.createItem();
			// A new checkpoint starts at time 0, so the first run picks up every matching event
			// already stored.
			eventCheck.setNextCheckTime(new Timestamp(0));
			eventCheck.setContextId(IContext.PUBLIC);
			eventCheck = (ProcessChangeEventCheck) repoSvs.saveItem(eventCheck);
		}
		return eventCheck;
	}
	
	public void resetChangeEventQueue() throws TeamRepositoryException {
		ProcessChangeEventCheck eventCheck = getEventCheck();
		// One millisecond is taken off because the query uses a strict greater-than. With now =
		// 1000 the checkpoint becomes 999, so an event modified at 1000 is still handled and
		// anything earlier is skipped.
		Timestamp newTime = new Timestamp((new Date()).getTime()-1);
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		eventCheck.setNextCheckTime(newTime);
		IRepositoryItemService repoSvs = (IRepositoryItemService) getService(IRepositoryItemService.class);
		repoSvs.saveItem(eventCheck);
	}

	public IAuditable[] fetchPredecessorStates(IAuditable state, final int numPredecessors, String[] propertyIds)
			throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		List predecessors = new ArrayList();
		// The result leaves out the given state and holds at most numPredecessors entries, newest
		// first. It stops early at the start of the history, and a count of zero or less gives an
		// empty array.
		while (predecessors.size() < numPredecessors) {
			// Make sure there is a predecessor
			IAuditableHandle predecessorHandle = state.getPredecessorState();
			if (predecessorHandle == null) {
				break;
			}
			
			state = itemService.fetchState(predecessorHandle, propertyIds);
			predecessors.add(state);
		}
		return (IAuditable[]) predecessors.toArray(new IAuditable[predecessors.size()]);
	}
	
	public IProcessContainer[] fetchContentPredecessorStates(IProcessContainer state, final int numPredecessors, 
			String contentKey, String[] propertyIds) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessContainer predecessor = null;
		List predecessors = new ArrayList();
		String stateContentUuid = getContentUuid(state, contentKey);
		// The count only limits how many states are collected, so the walk may cross many
		// unchanged states before it stops. A state is kept when its predecessor's content uuid
		// differs from it; both being null counts as unchanged. The oldest state reached is always
		// kept. Example: S3(B) -> S2(B) -> S1(A) with a count of 5 gives [S2, S1]. S3 matches S2,
		// S2 differs from S1, and S1 has no predecessor.
		while (predecessors.size() < numPredecessors) {
			// Make sure there is a predecessor
			IAuditableHandle predecessorHandle = state.getPredecessorState();
			if (predecessorHandle == null) {
				predecessors.add(state);
				break;
			}
			
			predecessor = (IProcessContainer) itemService.fetchState(predecessorHandle, propertyIds);
			
			String predContentUuid = getContentUuid(predecessor, contentKey);
			if ((stateContentUuid != null && predContentUuid == null) ||
					(predContentUuid != null && !predContentUuid.equals(stateContentUuid))) {
				predecessors.add(state);
				stateContentUuid = predContentUuid;
			}
			
			state = predecessor;
		}
		return (IProcessContainer[]) predecessors.toArray(new IProcessContainer[predecessors.size()]);
	}
}
