package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.rest.IterationTypeDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class ProcessRestService extends AbstractService implements IProcessRestService {
	@Override
	public ResultSetDTO getProcessDefinitions(ParmsGetProcessDefinitions parms) throws TeamRepositoryException
	{	
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		
		String owningApplicationKey =  parms.owningApplicationKey;
		// The key is resolved once and shared by the unpaged and the paged path, so both filter on
		// the same application.
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		ParmsGetAllProcessDefinitions parm = new ParmsGetAllProcessDefinitions();
		parm.owningApplicationKey = owningApplicationKey;
		
		Integer pageSize = parms.pageSize;
		
		// Without a page size, every definition is returned at once and the count equals the
		// number of elements.
		if(pageSize == null) {
			ProcessDefinitionDTO[] allDefinitions = getAllProcessDefinitions(parm);
			resultSet.setCount(allDefinitions.length);
			resultSet.getElements().addAll(Arrays.asList(allDefinitions));
			return resultSet;
		}
		
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT);
		IPredicate predicate = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.owningApplicationKey()._eq(owningApplicationKey);
		query.filter(predicate);
		// Sorting by name keeps page boundaries consistent between calls that share the same
		// owning application key.
		query.orderByAsc(BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.name());

		IItemQueryPage processPage = getQueryService().queryItems(query, new Object[]{}, pageSize);

		// The count is the total number of matches across all pages, not the number of elements
		// returned in this page.
		resultSet.setCount(processPage.getResultSize());
		
		if(parms.pageNum != null && parms.pageNum != 0){
			// Offset is pageNum * pageSize. For example, pageSize 25 and pageNum 2 start at item
			// 50, and a total of exactly 50 results already counts as out of range.
			if(parms.pageNum * pageSize >= processPage.getResultSize()){
				throw new TeamRepositoryException(Messages.getClientString("ProcessRestService.PageIndexTooHigh"));
			}
			processPage = (IItemQueryPage) getQueryService().fetchPage(processPage.getToken(), parms.pageNum * pageSize, pageSize);
		} else {
			// The page already holds up to pageSize items, and a refetch through the token happens
			// only when the total exceeds pageSize.
			if(processPage.getResultSize() > pageSize) {
				processPage = (IItemQueryPage) getQueryService().fetchPage(processPage.getToken(), 0, pageSize);
			}
		}
		
		List processDefDTOs = processDefinitionsToDTOs(processPage.getItemHandles());
		resultSet.getElements().addAll(processDefDTOs);
		return resultSet;
	}
	@Override
	public DevelopmentLineDTO[] getProjectDevelopmentLines(ParmsUUID projectAreaUuid)
			throws TeamRepositoryException {
		LinkedList developmentLineDTOs = new LinkedList ();	
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaUuid.uuid), null);
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
	
		IDevelopmentLineHandle[] developmentLineHandles = projectArea.getDevelopmentLines();
		IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
		
		
		for (IDevelopmentLineHandle handle : developmentLineHandles) {
			// Archived development lines are left out entirely, including the project timeline.
			if(!isArchived(handle)){
			DevelopmentLineDTO developmentLineDTO = createDevelopmentLineDTO(handle);
				// the project timeline is listed first
				if (projectTimeline!=null && projectTimeline.getItemId().getUuidValue().equals(developmentLineDTO.getItemId())) {
					developmentLineDTO.setProjectTimeline(true);
					// The project timeline is moved to the front wherever it appears, and the
					// other lines keep repository order. If the project has no timeline, none is
					// flagged.
					developmentLineDTOs.addFirst(developmentLineDTO);
				}
				else {
					developmentLineDTO.setProjectTimeline(false);
					developmentLineDTOs.add(developmentLineDTO);
				}
			}
		}
		return (DevelopmentLineDTO[]) developmentLineDTOs.toArray(new DevelopmentLineDTO[developmentLineDTOs.size()]);
	}
	
	private boolean isArchived(IDevelopmentLineHandle developmentLineHandle) throws TeamRepositoryException {
		IDevelopmentLine developmentLine = (IDevelopmentLine) getRepoItemService().fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
		return developmentLine.isArchived();
	}
	
	private DevelopmentLineDTO createDevelopmentLineDTO(IDevelopmentLineHandle handle) throws TeamRepositoryException {
		DevelopmentLineDTO developmentLineDTO = RestFactory.eINSTANCE.createDevelopmentLineDTO();
		IDevelopmentLine developmentLine = (IDevelopmentLine) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
		developmentLineDTO.setId(developmentLine.getId());
		developmentLineDTO.setItemId(developmentLine.getItemId().getUuidValue());
		developmentLineDTO.setStateId(developmentLine.getStateId().getUuidValue());
		developmentLineDTO.setLabel(developmentLine.getLabel());
		developmentLineDTO.setStartDate(developmentLine.getStartDate()); 
		developmentLineDTO.setEndDate(developmentLine.getEndDate()); 
		
		IDescription desc = developmentLine.getDescription();
		if (desc != null){
			developmentLineDTO.setSummary(desc.getSummary());
			IContent details = desc.getDetails();
			if (details != null ){
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				getContentService().retrieveContent(details, stream);
				try {
					// Details are decoded as UTF-8; the fallback uses the platform default
					// charset.
					String description = stream.toString("UTF-8");
					developmentLineDTO.setDescription(description);
				} catch (UnsupportedEncodingException e) {
					developmentLineDTO.setDescription(stream.toString());
				}
			} else {
				// Missing details yield an empty description, while a missing description object
				// yields an empty summary and leaves the description unset.
				developmentLineDTO.setDescription("");
			}
		} else {
			developmentLineDTO.setSummary("");
		}	
		return developmentLineDTO;
	}
	
	@Override
	public IterationTypeDTO[] getIterationTypes(ParmsGetIterationTypes parms)
			throws TeamRepositoryException {
		List iterationTypeDTOs = new ArrayList();
		IProjectAreaHandle projectAreaHandle;
		// context 2: the item id names a team area, whose project area is used
		if (parms.processAreaContext == 2) {
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
			ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			projectAreaHandle = teamArea.getProjectArea();
		}
		else {
			// Any context other than 2 treats the item id as a project area id.
			projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
		}		
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
		
		for (IIterationTypeHandle handle : iterationTypeHandles) {
			IIterationType iterationType = (IIterationType) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			// Archived iteration types are left out of the result.
			if (!iterationType.isArchived()) {
				IterationTypeDTO iterationTypeDTO = RestFactory.eINSTANCE.createIterationTypeDTO();
				iterationTypeDTO.setId(iterationType.getId());
				iterationTypeDTO.setItemId(handle.getItemId().getUuidValue());
				iterationTypeDTO.setLabel(iterationType.getLabel());
				iterationTypeDTOs.add(iterationTypeDTO);
			}
		}
		return (IterationTypeDTO[]) iterationTypeDTOs.toArray(new IterationTypeDTO[iterationTypeDTOs.size()]);
	}
	
	@Override
	public IterationDTO[] getTeamAreaIterations(ParmsUUID teamAreaUUID)
			throws TeamRepositoryException {
		ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaUUID.uuid), null);
		ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
		IDevelopmentLineHandle developmentLineHandle = getProcessServerService().getDevelopmentLine(teamArea);
		// A team area without a development line, or with an archived one, yields an empty array
		// rather than null.
		if (developmentLineHandle != null && !isArchived(developmentLineHandle)) {
			ParmsUUID developmentLineUUID = new ParmsUUID();
			developmentLineUUID.uuid = developmentLineHandle.getItemId().getUuidValue();
			return getIterations(developmentLineUUID);
		}
		else {
			return new IterationDTO[]{};
		}
	}
	
	@Override
	public IterationDTO[] getIterations(ParmsUUID developmentLineUuid) throws TeamRepositoryException {
		List<IterationDTO> iterationDTOs = new ArrayList<IterationDTO>();
		IDevelopmentLineHandle developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(developmentLineUuid.uuid), null);
		IDevelopmentLine developmentLine = (IDevelopmentLine) getRepoItemService().fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
		IIteration[] currentIterations = getProcessService().getCurrentIterations(developmentLineHandle);
		IIterationHandle[] iterationHandles = developmentLine.getIterations();
		
		for (IIterationHandle handle : iterationHandles) {
			// A DTO is created for every handle, but only non-archived iterations are filled in
			// and added.
			IterationDTO iterationDTO = RestFactory.eINSTANCE.createIterationDTO();
			IIteration iteration = (IIteration) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			if (!iteration.isArchived()) {
				iterationDTO.setId(iteration.getId());
				iterationDTO.setItemId(iteration.getItemId().getUuidValue());
				iterationDTO.setStateId(iteration.getStateId().getUuidValue());
				iterationDTO.setLabel(iteration.getLabel());
				iterationDTO.setParentItemId(developmentLine.getItemId().getUuidValue());
				iterationDTO.setStartDate(iteration.getStartDate());
				iterationDTO.setEndDate(iteration.getEndDate());
				IIterationTypeHandle iterationType = iteration.getIterationType();
				if (iterationType != null) {
					iterationDTO.setIterationTypeItemId(iterationType.getItemId().getUuidValue());
				}
				iterationDTO.setHasDeliverable(iteration.hasDeliverable());
				boolean currentIteration = isCurrentIteration(iteration, currentIterations);
				if (currentIteration) {
					iterationDTO.setCurrent(true);
					// all iterations before the current one are completed
					Iterator<IterationDTO> iter = iterationDTOs.iterator();
					while (iter.hasNext()) {
						IterationDTO completedIteration = iter.next();
						completedIteration.setCompleted(true);
						markCompleted(completedIteration);
					}
				}
				// Added before its children are processed, so a current child's markCompleted call
				// sees the parent already in the list.
				iterationDTOs.add(iterationDTO);
				processIteration(iteration, iterationDTO, currentIterations);
			}
		}	
				
		return (IterationDTO[]) iterationDTOs.toArray(new IterationDTO[iterationDTOs.size()]);
	}

	private void processIteration(IIteration iteration, IterationDTO iterationDTO, IIteration[] currentIterations)
			throws TeamRepositoryException {
		IIterationHandle[] subIterations = iteration.getChildren();
		for (IIterationHandle subIterationHandle : subIterations) {
			IIteration subIteration = (IIteration) getRepoItemService().fetchItem(subIterationHandle, IRepositoryItemService.COMPLETE);
			if (!subIteration.isArchived()) {
				IterationDTO subIterationDTO = RestFactory.eINSTANCE.createIterationDTO();
				subIterationDTO.setId(subIteration.getId());
				subIterationDTO.setItemId(subIteration.getItemId().getUuidValue());
				subIterationDTO.setStateId(subIteration.getStateId().getUuidValue());
				subIterationDTO.setLabel(subIteration.getLabel());
				subIterationDTO.setParentItemId(iteration.getItemId().getUuidValue());
				subIterationDTO.setStartDate(subIteration.getStartDate());
				subIterationDTO.setEndDate(subIteration.getEndDate());
				IIterationTypeHandle iterationType = subIteration.getIterationType();
				if (iterationType != null) {
					subIterationDTO.setIterationTypeItemId(iterationType.getItemId().getUuidValue());
				}
				subIterationDTO.setHasDeliverable(subIteration.hasDeliverable());
				boolean currentIteration = isCurrentIteration(subIteration, currentIterations);
				if (currentIteration) {
					subIterationDTO.setCurrent(true);
					// Walks this DTO's child list, which so far holds only the siblings added
					// before the current sub-iteration, so those earlier siblings' descendants are
					// marked completed. The siblings themselves and this DTO are not flagged here.
					markCompleted(iterationDTO);
				}
				iterationDTO.getIterations().add(subIterationDTO);
				processIteration(subIteration, subIterationDTO, currentIterations);
			}
		}
		// the innermost current iteration is the leaf
		if (currentIterations.length > 0 && iteration.sameItemId(currentIterations[currentIterations.length-1])) {
			iterationDTO.setLeaf(true);
		}
	}

	/**
	 * Flags every descendant of the given DTO recursively, but not the DTO itself.
	 */
	private void markCompleted(IterationDTO iterationDTO) {
		Iterator iter = iterationDTO.getIterations().iterator();
		while (iter.hasNext()) {
			IterationDTO currentIterationDTO = (IterationDTO) iter.next();
			currentIterationDTO.setCompleted(true);
			markCompleted(currentIterationDTO);
		}
	}

	/**
	 * Matches by item id, so a different state of the same iteration still counts as current.
	 */
	private boolean isCurrentIteration(IIteration iteration, IIteration[] currentIterations) {
		for (int i = 0; i < currentIterations.length; i++) {
			if (currentIterations[i].sameItemId(iteration)) {
				return true;
			}
		}
		return false;
	}	
	
	@Override
	public ProcessDefinitionDTO postProcessDefinition(ParmsPostProcessDefinition parms) throws TeamRepositoryException  {
		
		ArrayList<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
		if (parms.itemId == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$
		}
		if (parms.stateId == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "stateId")); //$NON-NLS-1$
		}
		
		// At least one of name, id or summary must be given; fields left null keep their stored
		// values.
		if (parms.name == null && parms.id == null && parms.summary == null) {
			throw new IllegalArgumentException(Messages.getClientString("ProcessRestService.PostProcessDefinitionNoUpdates")); //$NON-NLS-1$
		}		
		
		try {
			// Built with the caller's stateId, so the save is checked against that exact state
			// rather than the latest one.
			IProcessDefinitionHandle processDefinitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), UUID.valueOf(parms.stateId));
			IProcessDefinition processDefinition = (IProcessDefinition) getRepoItemService().fetchState(processDefinitionHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
			itemsToSave.add(processDefinition);
			if (parms.name != null){
				processDefinition.setName(parms.name);
			}
			if (parms.id != null){
				processDefinition.setProcessId(parms.id);
			}
			
			if (parms.summary != null){				
				processDefinition.getDescription().setSummary(parms.summary);
			}

			// try to save - catch StaleDataException and throw new one with specific message
			try {
				// A stale state is reported with a specific message, and the original exception is
				// not kept as the cause.
				processDefinition = (IProcessDefinition) getProcessService().saveProcessItem(processDefinition).getFirstClientItem();
			} catch (StaleDataException staleData) {
				throw new StaleDataException(Messages.getClientString("ProcessRestService.PostProcessDefinitionStaleData")); //$NON-NLS-1$
			}
			
			List definitionAsList = Arrays.asList(new IProcessDefinition[] { processDefinition });
			// The single saved definition is converted and its only DTO is returned.
			return (ProcessDefinitionDTO) (processDefinitionsToDTOs(definitionAsList).get(0));
		} catch (PermissionDeniedException e) {
			// A permission failure reaches the caller as a cancelled operation carrying the same
			// message.
			throw new TeamOperationCanceledException(e.getMessage());
		}
	}
	
}
