package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IProcessInternalServerService {


	
	
	/**
	 * Runs the process initializer should it exist
	 * @param projectArea the project area to initialize.
	 * @return The initialized project area
	 * @throws TeamRepositoryException 
	 */
	private IProjectArea initializeProcess(IProjectArea projectArea) throws TeamRepositoryException {
		IProcessDefinitionHandle processDefinitionHandle = projectArea.getProcessDefinition();
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		// With a process definition, the initializer builds the process data and its result is
		// returned. Without one, the area is saved exactly as given.
		if (processDefinitionHandle != null) {
			IContentService contentService = (IContentService)getService(IContentService.class);
			IContributor authenticatedUser = (IContributor) itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
			ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
			IQueryService queryService = (IQueryService) getService(IQueryService.class);
			IProcessDataInitializer initializer = new DefaultProcessDataInitializer(
					new ServerProcessContext(
							this,
							itemService, 
							contentService, 
							licenseService, 
							authenticatedUser,
							getModelCache(),
							queryService
					)
				);
			// The definition is fetched only with the properties computed for its handle, not in
			// full.
			IProcessDefinition definition = (IProcessDefinition)itemService.fetchItem(processDefinitionHandle, computeProperties(processDefinitionHandle));
			return initializer.initializeProcessData(projectArea, definition);
		} 
		else {
			return (IProjectArea)itemService.saveItem(projectArea);
		}
	}
	private ProcessModelCache fModelCache;

	/**
	 * @return the modelCache
	 */
	private ProcessModelCache getModelCache() {
		return fModelCache;
	}
	
	@Override
	protected void activate()
	{
		super.activate();
		// The default capacity is 100 entries, replaced by the processModelCacheSize configuration
		// property when that is set.
		int capacity = 100;
		Integer cacheSize = getIntegerConfigProperty("processModelCacheSize");
		if (cacheSize != null)
			capacity = cacheSize;
		fModelCache = new ProcessModelCache(capacity);
	}

	@Override
	protected void deactivate() {
		super.deactivate();
		// After deactivation the cache is null, so the contexts built by initializeProcess and
		// getProcessDataValidator receive a null cache.
		fModelCache = null;
	}
	private void generateNotifications(IProcessItem existingProcessItem,
			IProcessItem savedProcessItem) throws TeamRepositoryException {
		switch (savedProcessItem.getProcessItemType()) {
		case 1:  {
			IProcessArea existingProjectArea = (IProcessArea)existingProcessItem;
			IProcessArea savedProjectArea = (IProcessArea)savedProcessItem;
			generateTeamDataNotifications(
					existingProjectArea, 
					savedProjectArea, 
					"com.ibm.team.internal.process.compiled.xml", //$NON-NLS-1$
					"com.ibm.team.process.service.processSpecificationChanged", //$NON-NLS-1$
					Messages.getServerString("ProcessService.108")); //$NON-NLS-1$
		} 
		case 2:  {
			IProcessArea existingTeamArea = (IProcessArea)existingProcessItem;
			IProcessArea savedTeamArea = (IProcessArea)savedProcessItem;
			generateTeamDataNotifications(
					existingTeamArea, 
					savedTeamArea, 
					"com.ibm.team.internal.process.settings.xml", //$NON-NLS-1$
					"com.ibm.team.process.service.processCustomizationChanged", //$NON-NLS-1$
					Messages.getServerString("ProcessService.93")); // $NON-NLS-1$
			generateAddedNotifications(existingTeamArea, savedTeamArea);
			generateMembershipNofifications(existingTeamArea, savedTeamArea);
		} 
		break;
		}
		
	}

	/**
	 * @param existingProcessArea
	 * @param savedProcessArea
	 */
	private void generateMembershipNofifications(IProcessArea existingProcessArea, IProcessArea savedProcessArea) {
		//We only generate membership modified if the number of members > 0
		//or the membership has changed
		boolean generateEvent = false;
		// A brand-new area raises a membership event only if it already has members; an existing
		// area raises one only when its membership differs from the stored state.
		if (existingProcessArea == null) {
			generateEvent = savedProcessArea.getMembers().length > 0;
		} 
		else {
			generateEvent = ProcessItemSaveUtil.membersModified(existingProcessArea, savedProcessArea);
		}
		if (generateEvent)
			generateProcessChangeEvent(savedProcessArea, savedProcessArea, "com.ibm.team.process.service.membershipChanged", //$NON-NLS-1$
				NLS.bind(Messages.getProcessAreaString("ProcessService.27", savedProcessArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), savedProcessArea.getName())); //$NON-NLS-1$
	}

	/**
	 * @param savedProcessItems
	 * @throws TeamRepositoryException
	 */
	protected void generateIterationStructureNotifications(
			IProcessItem[] savedProcessItems) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		for (int i = 0; i < savedProcessItems.length; i++) {
			IProcessItem savedProcessItem = savedProcessItems[i];
			if (savedProcessItem instanceof IDevelopmentLine) {
				IDevelopmentLine savedDevLine = (IDevelopmentLine)savedProcessItem ;
				itemService.fetchAllStates(savedDevLine);
				IAuditableHandle predecessorState = savedDevLine.getPredecessorState();
				// A null predecessor state means there is no earlier state to compare with, so a
				// development line saved for the first time raises no current-iteration event.
				if (predecessorState != null) {
					IDevelopmentLine existingDevline = (IDevelopmentLine)itemService.fetchState(predecessorState,
							IRepositoryItemService.COMPLETE);
					generateCurrentIterationNotifications(
							existingDevline, 
							savedDevLine);
				}
			}
		}
	}

	/**
	 * @param existingDevLine
	 * @param savedDevLine
	 * @throws TeamRepositoryException
	 */
	private void generateCurrentIterationNotifications(
			IDevelopmentLine existingDevLine, IDevelopmentLine savedDevLine) throws TeamRepositoryException {
		if (existingDevLine == null || savedDevLine == null) {
			return;
		}
		//Check the current iteration has changed
		IIterationHandle existingIterationHandle = existingDevLine.getCurrentIteration();
		IIterationHandle savedIterationHandle = savedDevLine.getCurrentIteration();
		// Fires when the current iteration is set, cleared, or moved to another item. Only item
		// ids are compared, so a change inside the same iteration raises no event.
		if ((existingIterationHandle == null && savedIterationHandle != null)
				|| (existingIterationHandle != null && savedIterationHandle == null)
				|| (existingIterationHandle != null && savedIterationHandle != null && ! existingIterationHandle.sameItemId(savedIterationHandle))) {
			IProjectAreaHandle projectArea = savedDevLine.getProjectArea();
			String description = null;
			// The description names the new iteration when one is set, or the development line
			// when it was cleared.
			if (savedIterationHandle != null) {
				IIteration iteration = (IIteration) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(savedIterationHandle, IRepositoryItemService.COMPLETE);
				description = NLS.bind(Messages.getProcessAreaString("ProcessService.94", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), iteration.getLabel()); //$NON-NLS-1$
			} 
			else {
				description = NLS.bind(Messages.getProcessAreaString("ProcessService.95", projectArea, (IRepositoryItemService) getService(IRepositoryItemService.class)), savedDevLine.getLabel()); //$NON-NLS-1$
			}
			generateProcessChangeEvent(
					savedDevLine, 
					projectArea, 
					"com.ibm.team.process.service.currentIterationChanged", //$NON-NLS-1$
					description);
		}
	}

	/**
	 * @param existingProcessArea
	 * @param savedProcessArea
	 * @throws TeamRepositoryException 
	 */
	private void generateAddedNotifications(IProcessArea existingProcessArea, IProcessArea savedProcessArea) throws TeamRepositoryException {
		// Only a first save raises a creation event; updates are ignored here.
		if (existingProcessArea == null && savedProcessArea != null) {
			IProcessArea eventItem = savedProcessArea;
			String category = "com.ibm.team.process.service.projectAreaCreated"; //$NON-NLS-1$
			String message = Messages.getProcessAreaString("ProcessService.96", eventItem, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
			// A team area's event is filed against its owning project area, which is fetched in
			// full, while a project area's event is filed against itself.
			if (savedProcessArea instanceof ITeamArea) {
				category = "com.ibm.team.process.service.teamAreaCreated"; //$NON-NLS-1$
				message = Messages.getProcessAreaString("ProcessService.97", eventItem, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
				eventItem = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(savedProcessArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			}
			generateProcessChangeEvent(savedProcessArea, eventItem, category, NLS.bind(message, savedProcessArea.getName()));
		}
	}
	
	/**
	 * @param deletedProcessArea
	 * @throws TeamRepositoryException 
	 */
	private void generateDeletedNotification(IProcessArea deletedProcessArea) throws TeamRepositoryException {
		
			IProcessArea eventItem = deletedProcessArea;
			String category = "com.ibm.team.process.service.projectAreaDeleted"; //$NON-NLS-1$
			String message = Messages.getProcessAreaString("ProcessService.99", eventItem, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
			// As with creation, a deleted team area's event is filed against its owning project
			// area.
			if (deletedProcessArea instanceof ITeamArea) {
				category = "com.ibm.team.process.service.teamAreaDeleted"; //$NON-NLS-1$
				message = Messages.getProcessAreaString("ProcessService.100", eventItem, (IRepositoryItemService) getService(IRepositoryItemService.class)); //$NON-NLS-1$
				eventItem = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(deletedProcessArea.getProjectArea(), IRepositoryItemService.COMPLETE);
			}
			generateProcessChangeEvent(deletedProcessArea, eventItem, category, NLS.bind(message, deletedProcessArea.getName()));
	}

	/**
	 * @param existingProcessArea
	 * @param savedProcessArea
	 * @throws TeamRepositoryException 
	 */
	private void generateTeamDataNotifications(IProcessArea existingProcessArea,
			IProcessArea savedProcessArea, String contentId, String category, String label) throws TeamRepositoryException {
		// Team data can only differ between two existing states, so a first save or a missing
		// state raises no event here.
		if (existingProcessArea == null || savedProcessArea == null) {
			return;
		}
		boolean generateNotification = ! equalTeamData(existingProcessArea, savedProcessArea, contentId);
		
		if (generateNotification) {
			IProcessArea notificationItem = existingProcessArea;
			if (notificationItem == null) {
				notificationItem = savedProcessArea;
			}
			generateProcessChangeEvent(notificationItem, notificationItem, category, NLS.bind(Messages.getProcessAreaString("ProcessService.102", notificationItem, (IRepositoryItemService) getService(IRepositoryItemService.class)), new String[] {label, notificationItem.getName()})); //$NON-NLS-1$		
		}
	}
	
	/**
	 * Saves a change event, retrying when the database asks for it.
	 * @param processItem
	 * @param processAreaHandle
	 * @param category
	 * @param description
	 */
	private void generateProcessChangeEvent(IItem processItem, IProcessAreaHandle processAreaHandle, String category, String description)
		{
		IChangeEventService changeEventService = (IChangeEventService) getService(IChangeEventService.class);
		// The event takes its context id from the item it reports on, while its process area may
		// be a different item, such as the owning project area of a team area.
		IChangeEvent changeEvent = IChangeEvent.FACTORY.newInstance(processItem);
		IContributorHandle contributor = getAuthenticatedContributor();
		changeEvent.setAuthor(contributor);
		changeEvent.setCategory(category);
		// The same text is used for both the title and the description.
		changeEvent.setTitle(description);
		changeEvent.setDescription(description);
		changeEvent.setProcessArea(processAreaHandle);
		changeEvent.setContextId(processItem.getContextId());
		TeamRepositoryException saveException = null;
		int attempt = 0;
    	// Up to five attempts; only a retryable database failure counts as one and loops again,
    	// while any other repository failure ends the loop at once.
    	while (attempt < 5)
    	{
			try
			{
				changeEventService.save(changeEvent);
				break;
			}
			catch (RetryableDatabaseException x)
			{
				saveException = x;
				++attempt;
			}
			catch (TeamRepositoryException x)
			{
				saveException = x;
				break;
			}
    	}
    	// Failures are logged and never thrown, so a change event that cannot be saved never
    	// aborts the caller's operation.
    	if (saveException != null)
    	{
    		getLog().error(Messages.getServerString("ProcessService.103"), saveException); //$NON-NLS-1$
    	}
	}
	
	/**
	 * @param existingProcessArea
	 * @param savedProcessArea
	 * @param contentId
	 * @return
	 */
	private boolean equalTeamData(IProcessArea existingProcessArea,
			IProcessArea savedProcessArea, String contentId) {
		
		// Only the content ids are compared, not the stored bytes. Both absent counts as equal;
		// one absent counts as changed.
		IContent existingSettings = (IContent)existingProcessArea.getProcessData().get(contentId);
		IContent savedSettings = (IContent)savedProcessArea.getProcessData().get(contentId);
		if (existingSettings == null) {
			if (savedSettings == null) {
				return true;
			} 
			else {
				return false;
			}
		} 
		else {
			if (savedSettings == null) {
				return false;
			} 
			else {
				return existingSettings.getContentId().equals(savedSettings.getContentId());
			}
		}
	}

	/**
	 * @param savedProcessDefinition
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateProcessDefinitionPreSave(IProcessDefinition savedProcessDefinition) throws ProcessDataValidationException, TeamRepositoryException {
		//1. check the process definition has a process id
		String processId = savedProcessDefinition.getProcessId();
		// An id made only of whitespace is rejected the same as a missing one.
		if (processId == null || processId.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.56")); //$NON-NLS-1$
		}		

		//2. Check the process id is unique
		IProcessDefinition foundProcessDefinition = findProcessDefinition(processId, null);
		// A definition found with the same item id is the one being saved, so resaving an
		// unchanged definition passes.
		if (foundProcessDefinition != null && ! foundProcessDefinition.sameItemId(savedProcessDefinition)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.109"), processId)); //$NON-NLS-1$
		}
		
	}
	
	private void validateProcessDefinitionPostSave (
			IProcessDefinition existingProcessDefinition,
			IProcessDefinition savedProcessDefinition, 
			boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {

	
		//Finally lets validate using process data validators that have been registered
		DelegatingProcessDataValidator processDataValidator = getProcessDataValidator();
		try {
			processDataValidator.validateProcessDefinition(
					existingProcessDefinition, 
					savedProcessDefinition,
					ignoreLicenseValidation);
		}
		catch (IllegalArgumentException x) {
			throw new ProcessDataValidationException(x);
		}
	}

	/**
	 * Validates a team area before it is saved
	 * @param teamArea The team area
	 * @throws TeamRepositoryException 
	 * @throws ProcessDataValidationException 
	 */
	private void validateTeamAreaPreSave(ITeamArea teamArea) throws ProcessDataValidationException, TeamRepositoryException {

		validateProcessAreaPreSave(teamArea);
		IProjectAreaHandle projectArea = teamArea.getProjectArea();
		// A team area must belong to a project area before it can be saved.
		if (projectArea == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.132")); //$NON-NLS-1$
		}
	}
	
	/**
	 * Validates a project area before it is saved
	 * @param projectArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateProjectAreaPreSave(IProjectArea projectArea) throws ProcessDataValidationException, TeamRepositoryException {
		// The name checks run first, so an empty or malformed name is rejected before any
		// uniqueness query is made.
		validateProcessAreaPreSave(projectArea);
		
		//Check the unique project area name
		validateUniqueProjectAreaName(projectArea);
		
		//Check the project area has a process definition
		if (projectArea.getProcessDefinition() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.61")); //$NON-NLS-1$
		}
		
	}

	/**
	 * @param processArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateProcessAreaPreSave(IProcessArea processArea)
			throws ProcessDataValidationException, TeamRepositoryException {
		String name = processArea.getName();
		//Check the area has a name
		if (name == null || name.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.59")); //$NON-NLS-1$
		}
		
		//Check the area has a valid name
		if (name.indexOf('/') != -1) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.60")); //$NON-NLS-1$
		}
	}

	/**
	 * @param existingProjectArea
	 * @param savedProjectArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateProjectAreaPostSave(IProjectArea existingProjectArea,
			IProjectArea savedProjectArea) throws ProcessDataValidationException, TeamRepositoryException {
		try {
			
		    // can't be turned off
			if (existingProjectArea != null && existingProjectArea.isInitialized() && ! savedProjectArea.isInitialized()) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.62")); //$NON-NLS-1$
			}

		    // Every saved project area must carry a read access list.
		    if (savedProjectArea.getReadAccessList() == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.190")); //$NON-NLS-1$
			}

			DelegatingProcessDataValidator delegatingProcessDataValidator = getProcessDataValidator();
	
		    //If we get this far we have been through all our validation and we are
		    //good to go
			{
				// Roles come from the saved area, so the validators see the roles of the state
				// being stored.
				IRole[] roles = getServerProcess(savedProjectArea).getRoles(savedProjectArea);
		    	delegatingProcessDataValidator.validateProcessData(existingProjectArea, savedProjectArea, roles);
				delegatingProcessDataValidator.validateProcessCustomization(existingProjectArea, savedProjectArea, roles);
			}
		}
		catch (IllegalArgumentException x) {
			throw new ProcessDataValidationException(x);
		}
	}

	/**
	 * @param existingTeamArea
	 * @param savedTeamArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateTeamAreaPostSave(ITeamArea existingTeamArea,
			ITeamArea savedTeamArea) throws ProcessDataValidationException, TeamRepositoryException {
		try {
		    //Lets check the project area has not changed
			if (existingTeamArea != null && ! existingTeamArea.getProjectArea().sameItemId(savedTeamArea.getProjectArea())) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.130")); //$NON-NLS-1$
			}

			DelegatingProcessDataValidator delegatingProcessDataValidator = getProcessDataValidator();

		    //If we get this far we have been through all our validation and we are
		    //good to go
			{
				IRole[] roles = getServerProcess(savedTeamArea).getRoles(savedTeamArea);
				delegatingProcessDataValidator.validateProcessCustomization(existingTeamArea, savedTeamArea, roles);
			}
		}
		catch (IllegalArgumentException x) {
			throw new ProcessDataValidationException(x);
		}
	}
	
	/**
	 * @param projectAreaInfo
	 * @throws TeamRepositoryException 
	 */
	private void validateHierarchy(IProjectArea projectAreaInfo) throws TeamRepositoryException {
		ITeamAreaHierarchy hierarchy = projectAreaInfo.getTeamAreaHierarchy();
		// The root team areas are checked against the project area's archived flag.
		validatePeers(hierarchy, hierarchy.getRoots(), projectAreaInfo.isArchived());
	}

	/**
	 * @param hierarchy
	 * @param peerHandles The peers to validate
	 * @param isParentArchived
	 * @throws TeamRepositoryException 
	 */
	private void validatePeers(ITeamAreaHierarchy hierarchy, Set peerHandles, boolean isParentArchived) throws TeamRepositoryException {
		IItemServiceIterator peerIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
				(IRepositoryItemService) getService(IRepositoryItemService.class),
				(IItemHandle[]) peerHandles.toArray(new IItemHandle[peerHandles.size()]),
				IRepositoryItemService.COMPLETE);
		Set peerNames = new HashSet();

		// Depth-first walk: each team area's children are checked before its next sibling.
		while (peerIterator.hasNext()) {
			ITeamArea teamArea = (ITeamArea) peerIterator.next();
			//1. Check we haven't got a null peer
			if (teamArea == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.121")); //$NON-NLS-1$
			}
			
			//2. Check an archived parent has no unarchived children
			if (isParentArchived && ! teamArea.isArchived()) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.63"), teamArea.getName())); //$NON-NLS-1$
			}
			
			//3. Check we have unique peer names
			if (! peerNames.add(teamArea.getName())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.64"), teamArea.getName())); //$NON-NLS-1$
			}
			
			//4. Validate the next level of peers
			Set children = hierarchy.getChildren(teamArea);
			// The child level inherits this area's own archived flag, not the flag passed in.
			validatePeers(hierarchy, children, teamArea.isArchived());
		}
	}

	/**
	 * @param projectArea
	 * @throws ProcessDataValidationException
	 * @throws TeamRepositoryException 
	 */
	private void validateUniqueProjectAreaName(IProjectArea projectArea)
			throws TeamRepositoryException {
		
		//Lets check the uniqueness of the name by querying the project areas and checking that there
		//is not one with the same name.
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.name()._eq(projectArea.getName()));
		IQueryService queryService = (IQueryService)getService(IQueryService.class);
		// 2 is enough as we are looking for duplicates
		IItemQueryPage page = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 2);
		List resultHandles = page.getItemHandles();
		for (Iterator iter = resultHandles.iterator(); iter.hasNext();) {
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) iter.next();
			
			if (! projectAreaHandle.getItemId().equals(projectArea.getItemId())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.65"), projectArea.getName())); //$NON-NLS-1$
			}
		}
	}
	
	private DelegatingProcessDataValidator getProcessDataValidator() throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IContentService contentService = (IContentService)getService(IContentService.class);
		IContributor authenticatedUser = (IContributor) repositoryItemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
		ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		// A new validator and context are built on every call, each with a fresh fetch of the
		// authenticated contributor.
		DelegatingProcessDataValidator processDataValidator = 
			new DelegatingProcessDataValidator(
					new ServerProcessContext(
							this,
							repositoryItemService, 
							contentService, 
							licenseService, 
							authenticatedUser, 
							getModelCache(),
							queryService)
					);
		return processDataValidator;
	}

	public IItemChangeReport deleteProcessItem(
			final IProcessItemHandle processItemHandle, final boolean recursively) throws TeamRepositoryException {
	    RetryableDatabaseException saveException = null;
        int attempt = 0;
        // Each attempt runs the delete in a fresh transaction. Only retryable database failures
        // are retried; any other exception leaves this method on the first attempt.
        while (attempt < 5)
        {
            try
            {
                return (IItemChangeReport) runInTransaction(false, new ITransactionRunnable()
                {
                	public Object run() throws TeamRepositoryException {
                		return doDeleteProcessItem(processItemHandle, recursively);
                	}
				});
            }
            catch (RetryableDatabaseException x)
            {
                saveException = x;
                ++attempt;
            }
            
        }
        // Reached only after five retryable failures in a row, so this is the exception from the
        // last attempt and is never null here.
        throw saveException;
	}

}
