package com.ibm.team.process.internal.service.web;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProcessRestService extends AbstractService implements IProcessRestService {

	public TeamAreaDTO getTeamAreaByUUID(ParmsUUID teamAreaId) throws TeamRepositoryException {
		TeamAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createTeamAreaDTO();
		// The team area id arrives as a string and is parsed into a UUID before building the
		// handle.
		ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaId.uuid), null);
		ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);

                // The server process is resolved once and reused for every member and
                // administrator DTO.
                IServerProcess serverProcess = getProcessServerService().getServerProcess(teamArea);
		
		// ITeamArea specific fields
		teamAreaDTO.setItemId(teamAreaId.uuid);
		teamAreaDTO.setStateId(teamArea.getStateId().getUuidValue());
		teamAreaDTO.setName(teamArea.getName());
		
		// Description fields
		IDescription teamAreaDescription = teamArea.getDescription();
		if (teamAreaDescription != null) {
		    teamAreaDTO.setSummary(teamAreaDescription.getSummary());
		    IContent details = teamAreaDescription.getDetails();
		    if (details != null) {
			    ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    getContentService().retrieveContent(details, stream);
			    try {
					// UTF-8 support is required of every Java runtime, so the fallback to the
					// default charset is not expected to run.
					teamAreaDTO.setDescription(stream.toString("UTF-8")); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					teamAreaDTO.setDescription(stream.toString());
				}
		    } else {
		    	// An empty string rather than null when the description has no details content.
		    	teamAreaDTO.setDescription(""); //$NON-NLS-1$
		    }
		} else {
		    // With no description object at all, both summary and description are set to empty
		    // strings.
		    teamAreaDTO.setSummary(""); //$NON-NLS-1$
		    teamAreaDTO.setDescription(""); //$NON-NLS-1$
		}

		    
		String licenseInfo = getProcessAuthoringLicenses();
		teamAreaDTO.setLicenseInformation(licenseInfo);
		
		// The content path is copied only when set, so the DTO field is left untouched otherwise.
		if (teamArea.getProcessContentPath() != null)
			teamAreaDTO.setContentPath(teamArea.getProcessContentPath());		
		
		// Process definition fields
		ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
		
		Map dataMap = teamArea.getProcessData();
		// Role definitions are read from the team area's stored process settings XML under this
		// key.
		IContent xmlContent = (IContent)dataMap.get("com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
        String xmlSource = createStringFromContent(xmlContent);
        TeamCustomizationModel model = createTeamCustomizationModel(xmlSource);
		IRole[] roles = model.getRoleDefinitions();
        // Roles defined on this team area are added first with the flag true. Inherited roles
        // follow with false.
        addProcessRoles(processDefDTO.getRoles(), roles, true);
        IRole[] inheritedRoles = getInheritedRoles(teamArea);
        addProcessRoles(processDefDTO.getRoles(), inheritedRoles, false);

		teamAreaDTO.setProcessDTO(processDefDTO);
		
		// Hierarchy information
		teamAreaDTO.setProcessHierarchy(getHierarchyForTeamObj(teamArea));

		// Get the members on the team
		IContributorHandle[] members = teamArea.getMembers();
        List memberDTOs = new ArrayList();
		for (IContributorHandle curHandle : members) {
		    IContributor contrib = (IContributor) getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
			memberDTOs.add(contribToDTO(contrib, serverProcess, teamArea));
        }
		// Members are sorted before being copied into the DTO, so the DTO list is never left
		// unsorted.
		teamAreaDTO.getMembers().addAll(sortContribDTOs(memberDTOs));
		
		// Get the administrators of the team
		IContributorHandle[] admins = teamArea.getAdministrators();
        List adminDTOs = new ArrayList();
		for (IContributorHandle curHandle : admins) {
		    IContributor contrib = (IContributor) getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
			adminDTOs.add(contribToDTO(contrib, serverProcess, teamArea));
        }
		// Administrators are fetched and sorted the same way as members.
		teamAreaDTO.getAdmins().addAll(sortContribDTOs(adminDTOs));
		
		// Fetch the development line associated with this team area
		IDevelopmentLine developmentLine = getProcessServerService().getDevelopmentLine(teamArea);

        // Team areas without a development line are returned with no development line DTO.
        if (developmentLine != null) {
        	DevelopmentLineDTO developmentLineDTO = RestFactory.eINSTANCE.createDevelopmentLineDTO();
        	
        	// Development line specific information
        	developmentLineDTO.setItemId(developmentLine.getItemId().getUuidValue());
        	developmentLineDTO.setLabel(developmentLine.getLabel());
        	IDescription desc = developmentLine.getDescription();
        	if (desc != null) {
        		developmentLineDTO.setSummary(desc.getSummary());
        		IContent details = desc.getDetails();
        		if (details != null) {
        		   ByteArrayOutputStream stream = new ByteArrayOutputStream();
        		   getContentService().retrieveContent(details, stream);
				   try {
						developmentLineDTO.setDescription(stream.toString("UTF-8")); //$NON-NLS-1$
					} catch (UnsupportedEncodingException e) {
						developmentLineDTO.setDescription(stream.toString());
					}
        		} else {
        			developmentLineDTO.setDescription(""); //$NON-NLS-1$
        		}
        	} else {
        		developmentLineDTO.setSummary(""); //$NON-NLS-1$
        	}
        	
        	// The project area is fetched to learn whether this development line is the project
        	// timeline.
        	IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        	IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
        	if (projectTimeline != null) {
        		// Item ids are compared as UUID strings, because the DTO holds only the string
        		// value.
        		if (projectTimeline.getItemId().getUuidValue().equals(developmentLineDTO.getItemId())) {
        			developmentLineDTO.setProjectTimeline(true);
        		} else {
        			developmentLineDTO.setProjectTimeline(false);
        		}
        	} else {
        		developmentLineDTO.setProjectTimeline(false);
        	}

        	teamAreaDTO.setDevelopmentLine(developmentLineDTO);
        }
        
		return teamAreaDTO;
	}
    /**
     * Inherited roles come from the parent team area. For a top-level team area they come from the
     * project area.
     */
    private IRole[] getInheritedRoles(ITeamArea teamArea) throws TeamRepositoryException {
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        ITeamAreaHandle parentTeamAreaHandle = hierarchy.getParent(teamArea);
        final IProcessArea parentArea;
        if (parentTeamAreaHandle == null) {
            parentArea = projectArea;
        } else {
            parentArea = (IProcessArea) getRepoItemService().fetchItem(parentTeamAreaHandle, IRepositoryItemService.COMPLETE);
        }
        // Roles are resolved through the server process of the parent area, not of the team area
        // itself.
        return getProcessServerService().getServerProcess(parentArea).getRoles(parentArea);
    }

    /**
     * Builds the DTO subtree below a team area recursively. An archived child is skipped together
     * with all of its descendants.
     */
    private List getHierarchyChildren(ITeamAreaHierarchy hierarchy, ITeamAreaHandle teamAreaHandle) throws TeamRepositoryException {
        List processAreaDTOList = new ArrayList();
        Set children = hierarchy.getChildren(teamAreaHandle);
        Iterator childIterator = children.iterator();
        while (childIterator.hasNext()) {
            ITeamAreaHandle childHandle = (ITeamAreaHandle) childIterator.next();
            ITeamArea childTeamArea = (ITeamArea) getRepoItemService().fetchItem(childHandle, IRepositoryItemService.COMPLETE);
            if (childTeamArea.isArchived()) {
                continue;
            }
            ProcessAreaDTO processAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
            processAreaDTO.setItemId(childTeamArea.getItemId().getUuidValue());
            processAreaDTO.setName(childTeamArea.getName());
            processAreaDTO.getChildren().addAll(getHierarchyChildren(hierarchy, childHandle));
            processAreaDTOList.add(processAreaDTO);
        }
        return processAreaDTOList;
    }

    public ProcessAreaDTO getProjectHierarchy(ParmsUUID projectAreaId) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId.uuid),
                null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        return getProjectObjHierarchy(projectArea);
    }

    /**
     * Top-level node is the project area, with its non-archived root teams as children. Archived
     * root teams drop their whole subtree.
     */
    private ProcessAreaDTO getProjectObjHierarchy(IProjectArea projectArea) throws TeamRepositoryException {
        ProcessAreaDTO processAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
        processAreaDTO.setItemId(projectArea.getItemId().getUuidValue());
        processAreaDTO.setName(projectArea.getName());
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        Iterator rootTeamIterator = hierarchy.getRoots().iterator();
        while (rootTeamIterator.hasNext()) {
            ITeamAreaHandle teamHandle = (ITeamAreaHandle) rootTeamIterator.next();
            ITeamArea teamArea = (ITeamArea) getRepoItemService().fetchItem(teamHandle, IRepositoryItemService.COMPLETE);
            if (teamArea.isArchived()) {
                continue;
            }
            ProcessAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
            teamAreaDTO.setItemId(teamArea.getItemId().getUuidValue());
            teamAreaDTO.setName(teamArea.getName());
            // Descendants come from the same hierarchy object, so one project-area fetch serves
            // the whole tree.
            teamAreaDTO.getChildren().addAll(getHierarchyChildren(hierarchy, teamHandle));
            processAreaDTO.getChildren().add(teamAreaDTO);
        }
        return processAreaDTO;
    }

	private List getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
	    List results = new ArrayList(page.getResultSize());
	    do {
	        IItemHandle[] handles = (IItemHandle[]) page.getItemHandles().toArray(new IItemHandle[page.getItemHandles().size()]);
	        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(handles, IRepositoryItemService.COMPLETE);
	        results.addAll(fetchResult.getRetrievedItems());
	        if (page.hasNext()) {
	            page = (IItemQueryPage) getQueryService().fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
	        } else {
	            break;
	        }
	    } while (true);
	    return results;
	}
	
	private static IItemQuery createAllProjectAreasQuery() {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		return (IItemQuery) IItemQuery.FACTORY.newInstance(model);
	}
	
	private static IItemQuery createPredefinedProcessesQuery(){
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel processDefinitionQueryModel = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
		IItemQuery processDefinitionQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(processDefinitionQueryModel);
		return processDefinitionQuery;
	}

	public ResultSetDTO getContributors(ParmsGetContributors parms) throws TeamRepositoryException {
		// pageNum may be null, which means the first page, but it may not be negative.
		if (parms.pageNum != null && parms.pageNum < 0) {
			throw new IllegalArgumentException(Messages.getClientString("ProcessRestService.IllegalPageNum")); //$NON-NLS-1$
		}
		// pageSize is required. Zero is accepted.
		if (parms.pageSize == null || parms.pageSize < 0) {
			throw new IllegalArgumentException(Messages.getClientString("ProcessRestService.IllegalPageSize")); //$NON-NLS-1$			
		}
		
		//Find contributors whose name, email address or user id matches searchTerm. Order by name.
		BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(contributorQueryModel);
		query.select(contributorQueryModel.itemId(), contributorQueryModel.name());
		
		IStringInputArg searchTerm = query.newStringArg();
		
		IPredicate namePredicate = contributorQueryModel.name()._ignoreCaseLike(searchTerm);
		IPredicate mailPredicate = contributorQueryModel.emailAddress()._ignoreCaseLike(searchTerm);
		IPredicate idPredicate = contributorQueryModel.userId()._ignoreCaseLike(searchTerm);
		IPredicate compositePredicate = null;
		// With no searchField the term may match name, email address or user id. Any other value
		// than the three names below is rejected.
		if (null == parms.searchField) {
			compositePredicate = namePredicate._or(mailPredicate._or(idPredicate));
		} else if (parms.searchField.equals("name")) { //$NON-NLS-1$
			compositePredicate = namePredicate;
		} else if (parms.searchField.equals("userId")) { //$NON-NLS-1$
			compositePredicate = idPredicate;
		} else if (parms.searchField.equals("emailaddress")) { //$NON-NLS-1$
			compositePredicate = mailPredicate;
		} else {
			throw new IllegalArgumentException("The searchField field must be one of 'name', 'userId', or 'emailaddress'"); //$NON-NLS-1$
		}

		// Each hide flag narrows the search predicate with an AND. These filters never widen the
		// match.
		if (parms.hideArchivedUsers){
			IPredicate archivedPredicate = contributorQueryModel.archived()._isFalse();
			compositePredicate = compositePredicate._and(archivedPredicate);
		}
		
		if (parms.hideAdminGuest){
			// Both the ADMIN and the GUEST user ids must differ for a row to match.
			IPredicate adminPredicate = contributorQueryModel.userId()._notEq("ADMIN"); //$NON-NLS-1$
			IPredicate guestPredicate = contributorQueryModel.userId()._notEq("GUEST"); //$NON-NLS-1$
			compositePredicate = compositePredicate._and(adminPredicate._and(guestPredicate));
		}
		
		if (parms.hideUnassigned){
			IPredicate  unassignedPredicate = contributorQueryModel.userId()._notEq("unassigned"); //$NON-NLS-1$
			compositePredicate = compositePredicate._and(unassignedPredicate);
		}
		
		//Filter out the given users
		List argList = new ArrayList();
		
		if (null != parms.filterOutUsers) {
			try {
				List itemIdList = new ArrayList();
				List userIdList = new ArrayList();
				JSONArray filterArray = JSONArray.parse(new StringReader(parms.filterOutUsers));
				JSONObject[] filterObjects = (JSONObject[])filterArray.toArray(new JSONObject[filterArray.size()]);

				// Filter on at most 250 users
				int numToFilter = Math.min(filterObjects.length, 250); 

				for (int i = 0; i < numToFilter; i++) {
					JSONObject filterObj = filterObjects[i];
					// An entry with both keys is filtered by itemId only. An entry with neither
					// key is skipped.
					if (filterObj.containsKey("itemId")) { //$NON-NLS-1$
						// Convert the id to a UUID and add it to the list to filter on
						itemIdList.add(UUID.valueOf((String) filterObj.get("itemId"))); //$NON-NLS-1$
					} else if (filterObj.containsKey("userId")) { //$NON-NLS-1$
						// Add the userId to the list to filter on
						userIdList.add(filterObj.get("userId")); //$NON-NLS-1$
					}
				}

				if (itemIdList.size() > 0) {
					List iUuidArgs = new ArrayList();
					for (int i = 0; i < itemIdList.size(); i++) {
						iUuidArgs.add(query.newUUIDArg());
					}
					// One UUID argument per id, then negated: rows whose itemId is in the list are
					// excluded.
					IPredicate itemIdFilter = contributorQueryModel.itemId()._in((IUUID[]) iUuidArgs.toArray(new IUUID[iUuidArgs.size()]))._not();
					compositePredicate = compositePredicate._and(itemIdFilter);
					argList.addAll(itemIdList);
				}

				if (userIdList.size() > 0) {
					List iStringInputArgs = new ArrayList();
					for (int i = 0; i < userIdList.size(); i++) {
						iStringInputArgs.add(query.newStringArg());
					}
					// Same exclusion by userId. These arguments are created after the UUID ones,
					// so their values are appended after the item ids.
					IPredicate userIdFilter = contributorQueryModel.userId()._in((IStringInputArg[]) iStringInputArgs.toArray(new IStringInputArg[iStringInputArgs.size()]))._not();
					compositePredicate = compositePredicate._and(userIdFilter);
					argList.addAll(userIdList);
				}
			} catch (IOException e) {
				// A malformed filterOutUsers JSON string surfaces as a TeamRepositoryException
				// rather than an IOException.
				throw new TeamRepositoryException(e);
			}
		}
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		IServerQueryService serverQueryService = getServerQueryService();
		// Ascending order by name keeps row positions stable between calls, which the
		// skip-by-position paging relies on.
		query.orderByAsc(contributorQueryModel.name());
		query.filter(compositePredicate);
		// The search term goes to index 0 because its argument was created first, before any UUID
		// or userId filter arguments. Values must follow the order in which the query arguments
		// were created: search term, then item ids, then user ids.
		argList.add(0, parms.searchTerm); // Add the search term

		// Zero-based page offset; a null pageNum counts as page 0. For example, pageNum 2 and
		// pageSize 10 give startIndex 20.
		int startIndex = (parms.pageNum == null ? 0 : parms.pageNum) * parms.pageSize; 
		int resultLimit = parms.pageSize; 
		// If we need to go beyond the first page of results
		if (parms.pageNum != null && parms.pageNum > 0) {
			getLog().warn("A pageNum greater than zero was passed into ProcessRestService.getContributors()."); //$NON-NLS-1$
			// Fetch everything up to and including the requested page; rows before startIndex are skipped afterwards
			resultLimit += startIndex;
		}
		// With pageNum 2 and pageSize 10 the limit becomes 30, and fetchContributorInfo drops rows
		// 0 to 19, leaving at most 10. A pageSize of 0 on page 0 sets a limit of 0.
		query.setResultLimit(resultLimit);
		IDataQueryResult contributorByNameResult = serverQueryService.queryData(query, argList.toArray());
                
		// Only the contributors on the requested page are fetched in full.
		IContributor[] contributors = fetchContributorInfo(contributorByNameResult, startIndex);
		
		resultSet.setCount(contributors.length);
		for (IContributor curContrib : contributors) {
			ContributorDTO contribDTO = contribToDTO(curContrib);
			// Team areas are looked up separately for each contributor on the page.
			ITeamArea[] teamAreas = getProcessService().findTeamAreas(curContrib, null, null);
			for(ITeamArea teamArea : teamAreas){ 	
				ProcessAreaDTO processArea = RestFactory.eINSTANCE.createProcessAreaDTO();
				processArea.setItemId(teamArea.getItemId().getUuidValue());
				processArea.setName(teamArea.getName());
				contribDTO.getProcessAreas().add(processArea);
			}
			resultSet.getElements().add(contribDTO);
		}
		return resultSet;
	}

	private IContributor[] fetchContributorInfo(IDataQueryResult queryResult, int startIndex) throws TeamRepositoryException {
		List results = new ArrayList();

		// The counter i numbers every row from the start of the result, so rows before startIndex
		// are read and discarded without fetching their contributors.
		for(int i = 0; queryResult.hasNext(); i++) {
			IDataRow row = queryResult.nextDataRow();
			if (i >= startIndex) {
				UUID contributorItemId = row.getUUID(0);
				IContributorHandle contributorHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(contributorItemId, null);
				IContributor currentContributor = (IContributor) getRepoItemService().fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
				results.add(currentContributor);
			}
		}
		return (IContributor[]) results.toArray(new IContributor[results.size()]);
	}

	public ProcessDefinitionDTO[] getAllProcessDefinitions(ParmsGetAllProcessDefinitions parmsGetAllProcessDefinitions) throws TeamRepositoryException {
		IItemQuery processDefinitionsQuery = createPredefinedProcessesQuery();
		//Filter by owning application
		String owningApplicationKey = parmsGetAllProcessDefinitions.owningApplicationKey;
		// The filter uses whatever key populateApplicationKey returns, not necessarily the key
		// passed in.
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		IPredicate predicate = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.owningApplicationKey()._eq(owningApplicationKey);
		processDefinitionsQuery.filter(predicate);
		
		// Handles are read in pages of 20 and collected before any definition is converted.
		IItemQueryPage processPage = getQueryService().queryItems(processDefinitionsQuery, new Object[0], 20);
		List processDefinitionHandles = new ArrayList();
		boolean hasNext = true;
		while (hasNext) {
			processDefinitionHandles.addAll(processPage.getItemHandles());
			hasNext = processPage.hasNext();
			// The next page is requested only while hasNext is true; the loop ends on the first
			// page that reports no successor.
			if (hasNext) processPage = (IItemQueryPage) getQueryService().fetchPage(processPage.getToken(), processPage.getNextStartPosition(), 20);
		}
		List processDefDTOs = processDefinitionsToDTOs(processDefinitionHandles);

		return (ProcessDefinitionDTO[])processDefDTOs.toArray(new ProcessDefinitionDTO[processDefDTOs.size()]);
	}

}
