package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.internal.common.ItemHandleAwareHashMap;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.query.BaseReadAccessListQueryModel;
import com.ibm.team.process.internal.common.rest.ContributorDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ProcessRestService extends AbstractService implements IProcessRestService {
	private static final String ITERATION_TYPE_NONE = "com.ibm.team.process.internal.iteration.type.none"; //$NON-NLS-1$
	private static final int MAX_FILTER_ARGS = 250;
	public static final String ACTION_PATHS = "actionPaths"; //$NON-NLS-1$
	public static final String ADD_CONST = "add"; //$NON-NLS-1$
	private static final String ADMIN_USERID = "ADMIN"; //$NON-NLS-1$
	private static final String DEFINITION_ID = "definitionId"; //$NON-NLS-1$
	public static final String DEVELOPMENT_LINE_TO_ITERATION_PATHS = "developmentLineToIterationPaths"; //$NON-NLS-1$
	private static final String EMPTY_STRING = ""; //$NON-NLS-1$
	private static final String EXPLANATION = "explanation"; //$NON-NLS-1$
	private static final String FINAL = "final"; //$NON-NLS-1$
	public static final String GRANTED = "granted"; //$NON-NLS-1$
	private static final String OVERIDE_CLEARED = "overrideCleared"; //$NON-NLS-1$
	private static final String GUEST_USERID = "GUEST"; //$NON-NLS-1$
	public static final String ID_TO_ROLES_TO_OPERATIONS = "idToRolesToOperations"; //$NON-NLS-1$
	public static final String ITEM_ID = "itemId"; //$NON-NLS-1$
	public static final String STATE_ID = "stateId"; //$NON-NLS-1$
	public static final String ITERATION_PATH = "iterationPath"; //$NON-NLS-1$
	public static final String PROJECT_AREA_ITEM_ID = "projectAreaItemId"; //$NON-NLS-1$
	public static final String PROCESS_AREA_ITEM_ID = "processAreaItemId"; //$NON-NLS-1$
	private static final String ITEMID_NEW = "new"; //$NON-NLS-1$
	private static final Object ITEMID_NONE;
	private static final String PROJECT_AREA_CONST = "projectArea"; //$NON-NLS-1$
	public static final String REMOVE_CONST = "remove"; //$NON-NLS-1$
	public static final String REVOKED = "revoked"; //$NON-NLS-1$
	private static final String ROLES_CONST = "roles"; //$NON-NLS-1$
	public static final String ROLES_TO_OPERATIONS = "rolesToOperations"; //$NON-NLS-1$
	private static final String TYPE_CONST = "type"; //$NON-NLS-1$
	private static final String UNASSIGNED_USERID = "unassigned"; //$NON-NLS-1$
	private static final String USER_ID = "userId"; //$NON-NLS-1$
	private static final String UTF8 = "UTF-8"; //$NON-NLS-1$
	public static final String ID = "id"; //$NON-NLS-1$
	public static final String LABEL = "label"; //$NON-NLS-1$
	public static final String DESCRIPTION = "description"; //$NON-NLS-1$
	public static final String CARDINALITY = "cardinality"; //$NON-NLS-1$
	private static final IItemQuery ALL_PROJECT_AREAS_QUERY;
	public static final int PROJECT_CONFIGURATION_CHANGE = 0;
	public static final int TEAM_CONFIGURATION_CHANGE = 1;
	public static final int DEVELOPMENT_LINE_CHANGE = 2;
	public static final int ITERATION_TYPE_CHANGE = 3;
	public static final int ITERATION_CHANGE = 4;
	public static final int TEAM_CONFIGURATION_CLEAR_OVERRIDE = 5;
	public static final int DEVELOPMENT_LINE_CLEAR_OVERRIDE = 6;
	public static final int ITERATION_TYPE_CLEAR_OVERRIDE = 7;
	public static final int ITERATION_CLEAR_OVERRIDE = 8;
	private static final String PROCESS_SPECIFICATION_PROJECT_CONFIGURATION_NODE_NAME = "project-configuration"; //$NON-NLS-1$
	private static final String PROCESS_SPECIFICATION_TEAM_CONFIGURATION_NODE_NAME = "team-configuration"; //$NON-NLS-1$
	private static final String PROCESS_SPECIFICATION_PROJECT_CONFIGURATION_DATA_NODE_NAME = "data"; //$NON-NLS-1$
	private static final String PROCESS_SPECIFICATION_PROJECT_CONFIGURATION_DATA_CONFIGURATION_DATA_NODE_NAME = "configuration-data"; //$NON-NLS-1$
	private static final String PROCESS_CONFIGURATION_DATA_INSTANCE_URL_ATTRIBUTE_NAME = "url"; //$NON-NLS-1$
	private static final String PROCESS_CONFIGURATION_DATA_ID_ATTRIBUTE_NAME = "id"; //$NON-NLS-1$
	private static final String PROCESS_CONFIGURATION_DATA_FINAL_ATTRIBUTE_NAME = "final"; //$NON-NLS-1$
	private static final String OSLC_CORE_ENABLED = "com.ibm.team.process.oslc.core.enabled"; //$NON-NLS-1$
	private static final String PROCESS_AUTHORING_ASSOCIATE_SUPPORT_ID = "com.ibm.team.process.authoring.associateSupport"; //$NON-NLS-1$
	private static final String PROCESS_AUTHORING_IMPORT_SUPPORT_ID = "com.ibm.team.process.authoring.importSupport"; //$NON-NLS-1$
	private static final String PROCESS_AUTHORING_EXPORT_SUPPORT_ID = "com.ibm.team.process.authoring.exportSupport"; //$NON-NLS-1$
	private static final String[] PROCESS_AUTHORING_OPERATION_IDS;

	static {
		ITEMID_NONE = "none"; //$NON-NLS-1$
		PROCESS_AUTHORING_OPERATION_IDS = new String[] { PROCESS_AUTHORING_ASSOCIATE_SUPPORT_ID,
				PROCESS_AUTHORING_IMPORT_SUPPORT_ID, PROCESS_AUTHORING_EXPORT_SUPPORT_ID };
		// The project area query is built once, when the class is initialised, and is shared by
		// every call.
		ALL_PROJECT_AREAS_QUERY = createAllProjectAreasQuery();
	}

	public ResultSetDTO getMembersWithReadAccess(ParmsGetMembersWithReadAccess parms) throws TeamRepositoryException {
		// A whitespace-only id is treated as missing.
		if (null == parms.projectAreaItemId || 0 == parms.projectAreaItemId.trim().length())
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), PROJECT_AREA_ITEM_ID)); //$NON-NLS-1$

		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaItemId), null);


		BaseReadAccessListQueryModel.ReadAccessListQueryModel projectAreaModel = BaseReadAccessListQueryModel.ReadAccessListQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(projectAreaModel);
		query.select(projectAreaModel.internalContributors().userId());
		query.select(projectAreaModel.internalContributors().name());
		query.select(projectAreaModel.internalContributors().emailAddress());
		query.select(projectAreaModel.internalContributors().archived());
		query.select(projectAreaModel.internalContributors().itemId());

		// The item handle argument is filled positionally from the parameter array passed to
		// queryData.
		IPredicate filter = projectAreaModel.projectArea()._eq(query.newItemHandleArg());
		// A blank or whitespace-only search term adds no name filter, so every contributor with
		// read access is returned.
		if (null != parms.searchTerm && parms.searchTerm.trim().length() > 0)
			filter = filter._and(projectAreaModel.internalContributors().name()._ignoreCaseLike(parms.searchTerm));

		query.filter(filter);
		query.orderByAsc(projectAreaModel.internalContributors().name());

		IDataQueryPage dataQueryPage = getQueryService().queryData(query, new Object[] { projectAreaHandle }, parms.pageSize);
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		resultSet.setCount(dataQueryPage.getResultSize());

		// The count set above is the total number of matches, not the page size. Another page is
		// fetched only when the matches exceed one page and pageNum is above 0. The offset is
		// pageNum * pageSize, e.g. pageNum 2 with pageSize 25 starts at row 50. If all matches fit
		// on one page, pageNum is ignored and that first page is returned.
		if (dataQueryPage.getResultSize() > parms.pageSize && parms.pageNum > 0)
			dataQueryPage = (IDataQueryPage) getQueryService().fetchPage(dataQueryPage.getToken(), parms.pageNum * parms.pageSize, parms.pageSize);

		for (int i = 0; i < dataQueryPage.getSize(); ++i) {

			IDataRow row = dataQueryPage.getRow(i);
			ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();
			// Column indices 0 to 4 follow the order of the select calls above. Reordering those
			// calls changes which value lands in each field.
			contribDTO.setUserId(row.getString(0));
			contribDTO.setName(row.getString(1));
			contribDTO.setEmailAddress(row.getString(2));
			contribDTO.setArchived(row.getBoolean(3));
			contribDTO.setItemId(row.getUUID(4).getUuidValue());
			resultSet.getElements().add(contribDTO);
		}
		return resultSet;
	}

	public PermissionConfigurationDTO[] getPermissions(ParmsGetPermissions parms) throws TeamRepositoryException {
		// Context 1 reads project area permissions and 2 reads team area permissions; any other
		// value is rejected.
		switch (parms.processAreaContext) {
		case 1: // project area context
			return new ProjectAreaPermissionReader(getRepoItemService(), getContentService(), getQueryService(), getProcessService(), getProcessService().getProcessExtensions(parms.owningApplicationKey)).getPermissions(parms);
		case 2: // team area context
			return new TeamAreaPermissionReader(getRepoItemService(), getContentService(), getQueryService(), getProcessService(), getProcessService().getProcessExtensions(parms.owningApplicationKey)).getPermissions(parms);
		default:
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.InvalidPermissionContext"), Integer.valueOf(parms.processAreaContext))); //$NON-NLS-1$
		}
	}

	public ProcessAreaDTO[] getProcessAreasForUser(ParmsGetProcessAreasForUser parms) throws TeamRepositoryException {
		// At least one of userId and itemId must be non-blank. When both are given, userId wins
		// and itemId is ignored.
		if ((null == parms.userId || 0 == parms.userId.trim().length()) && (null == parms.itemId || 0 == parms.itemId.trim().length()))
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameterTwo"), new String[] { USER_ID, ITEM_ID })); //$NON-NLS-1$
		IContributorHandle contribHandle;

		if(parms.userId != null && parms.userId.trim().length() > 0) {
			contribHandle = getContributorService().fetchContributorByUserId(parms.userId);
			if (contribHandle == null)
				throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.ContribNotFound"),parms.userId)); //$NON-NLS-1$

		} else { // no user id given, so look the contributor up by its item id
			// The handle is built without checking that the contributor exists; the fetch in
			// getUserProjectAreaHierarchy is the first lookup by this id.
			contribHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
		}

		List projectAreaDTOs = getUserProjectAreaHierarchy(contribHandle);

		return (ProcessAreaDTO[]) projectAreaDTOs.toArray(new ProcessAreaDTO[projectAreaDTOs.size()]);
	}

	private List getUserProjectAreaHierarchy(IContributorHandle contribHandle) throws TeamRepositoryException {
		IContributor user = (IContributor) getRepoItemService().fetchItem(contribHandle, IRepositoryItemService.COMPLETE);
		IProjectArea[] projectAreas = this.getProjectAreas();
		List projectAreaDTOs = new ArrayList();
		for (int i = 0; i < projectAreas.length; i++) {
			// Archived project areas are left out together with all their team areas.
			if (projectAreas[i].isArchived())
				continue;
			ITeamArea[] usersTeamAreas = getProcessService().findTeamAreas(user, projectAreas[i], IRepositoryItemService.COMPLETE);

			// With no team areas in this project, the project is listed only if the user is a
			// direct member. Otherwise it is left out of the result entirely.
			if (usersTeamAreas.length == 0) {
				IContributorHandle[] projectMembers = projectAreas[i].getMembers();
				for (int j = 0; j < projectMembers.length; j++) {
					// Item ids are compared, not handle objects, so a handle fetched by user id
					// and one built from an item id both match.
					if (projectMembers[j].getItemId().equals(contribHandle.getItemId())) {
						projectAreaDTOs.add(this.createProjectAreaDTO(projectAreas[i]));
						break;
					}
				}
			} else {
				
				ProcessAreaDTO projectDTO = this.createProjectAreaDTO(projectAreas[i]);
				projectAreaDTOs.add(projectDTO);
				
				ItemHandleAwareHashMap placedTeamAreas = new ItemHandleAwareHashMap();
				ITeamAreaHierarchy hierarchy = projectAreas[i].getTeamAreaHierarchy();
				
				for (int j = 0; j < usersTeamAreas.length; j++) {
					ITeamArea currentTeamArea = usersTeamAreas[j];
					// An area already in the map was placed earlier as an ancestor of another team
					// area; its DTO is reused, so adding it again would duplicate the node.
					if (currentTeamArea.isArchived() || placedTeamAreas.containsKey(currentTeamArea))
						continue;
					
					ProcessAreaDTO currentDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
				
					// Walks upward from a team area the user belongs to, creating a DTO for each
					// ancestor, until it reaches a root (hung under the project DTO) or an
					// ancestor already placed (hung under that ancestor's DTO). Ancestors reached
					// this way are added even if archived, because only the starting team area's
					// archived flag is checked.
					OuterLoop:
					while(true) {
					
						// The area is recorded before linking, so a later team area in the same
						// project whose parent chain reaches this one attaches to this DTO instead
						// of building a second copy of the branch.
						placedTeamAreas.put(currentTeamArea, currentDTO);
					
						currentDTO.setItemId(currentTeamArea.getItemId().getUuidValue());
						currentDTO.setName(currentTeamArea.getName());

						// if there is a parent, navigate to it
						ITeamAreaHandle parentTeamArea = hierarchy.getParent(currentTeamArea);
						if(parentTeamArea == null) {
							// it's a root, so add it to the parent DTO before exiting
							projectDTO.getChildren().add(currentDTO);
							break;
						}
						
						ProcessAreaDTO parentDTO = (ProcessAreaDTO) placedTeamAreas.get(parentTeamArea);
						if(parentDTO != null) {
							// parent has already been placed, add current to parent and exit.
							parentDTO.getChildren().add(currentDTO);
							break OuterLoop;
						}
						
						// need to navigate all the way up to the root and place children along the way.
						parentDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
						parentDTO.getChildren().add(currentDTO);
						// The fetched parent becomes the current area, and its DTO, which already
						// holds the child, becomes the current DTO.
						currentTeamArea = (ITeamArea) getRepoItemService().fetchItem(parentTeamArea, IRepositoryItemService.COMPLETE);
						currentDTO = parentDTO;
					}
				}
			}
		}
		return projectAreaDTOs;
	}

	private ProcessAreaDTO createProjectAreaDTO(IProjectArea projectArea) {
		ProcessAreaDTO projectDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
		projectDTO.setItemId(projectArea.getItemId().getUuidValue());
		projectDTO.setName(projectArea.getName());
		return projectDTO;
	}

	public ProcessAreaDTO[] getProcessAreaHierarchies() throws TeamRepositoryException {
		
		// get a hierarchy for all project areas
		
		IProjectArea[] areas = getProjectAreas();
		List result = new ArrayList();
		for(int i = 0; i < areas.length; ++i) {
			if(areas[i].isArchived())
				continue;
			ProcessAreaDTO current = RestFactory.eINSTANCE.createProcessAreaDTO();
			current.setItemId(areas[i].getItemId().getUuidValue());
			current.setName(areas[i].getName());
			// Starts from the root team areas; the same hierarchy object is passed down to resolve
			// children at every level.
			populateChildren(current, areas[i].getTeamAreaHierarchy().getRoots().iterator(), areas[i].getTeamAreaHierarchy());
			result.add(current);		
		}
		return (ProcessAreaDTO[]) result.toArray(new ProcessAreaDTO[result.size()]);
	}
	
	/**
	 * Depth first: each non-archived team area gets its whole subtree filled before it is added to
	 * its parent. An archived team area is skipped with all of its descendants, since its children
	 * are never visited.
	 */
	private void populateChildren(ProcessAreaDTO dto, Iterator i, ITeamAreaHierarchy teams) throws TeamRepositoryException {
		while(i.hasNext()) {
			ProcessAreaDTO current = RestFactory.eINSTANCE.createProcessAreaDTO();
			ITeamAreaHandle handle = (ITeamAreaHandle) i.next();
			// each team area is fetched one by one
			ITeamArea team = (ITeamArea) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
			// archived team areas and their children are left out
			if(team.isArchived())
				continue;
			current.setItemId(handle.getItemId().getUuidValue());
			current.setName(team.getName());
			populateChildren(current, teams.getChildren(handle).iterator(), teams);
			dto.getChildren().add(current);
		}
	}

	public ProcessAreaDTO getHierarchyForTeamArea(ParmsUUID teamAreaId) throws TeamRepositoryException {
		ITeamAreaHandle teamHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaId.uuid), null);
		ITeamArea team = (ITeamArea) getRepoItemService().fetchItem(teamHandle, IRepositoryItemService.COMPLETE);
		return getHierarchyForTeamObj(team);
	}

	/**
	 * Returns the hierarchy of the owning project area, not just the subtree under the given team
	 * area.
	 */
	private ProcessAreaDTO getHierarchyForTeamObj(ITeamArea team) throws TeamRepositoryException {
		IProjectAreaHandle projectHandle = team.getProjectArea();
		IProjectArea project = (IProjectArea) getRepoItemService().fetchItem(projectHandle, IRepositoryItemService.COMPLETE);
		return getProjectObjHierarchy(project);
	}

	public IProjectArea[] getProjectAreas() throws TeamRepositoryException {
		// The page size is Integer.MAX_VALUE so the project area query is not limited to a small
		// first page.
		IItemQueryPage page = getQueryService().queryItems(ALL_PROJECT_AREAS_QUERY, IQueryService.EMPTY_PARAMETERS, Integer.MAX_VALUE);
		List results = getAllItemsForPages(page);
		return (IProjectArea[])results.toArray(new IProjectArea[results.size()]);
	}

	public ProjectAreaDTO[] getAllProjectAreas(ParmsGetAllProjectAreas parms) throws TeamRepositoryException {
		IProjectArea[] allProjects = getProjectAreas();
		List projectAreaDTOs = new ArrayList();
		String owningApplicationKey = parms.owningApplicationKey;
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		for (IProjectArea curProject : allProjects) {
			// && binds tighter than ||. A project is skipped if it is archived while
			// hideArchivedProjects is set, if it is not archived while onlyArchivedProjects is
			// set, or if its owning application key differs. With both flags set, every project is
			// skipped.
			if (parms.hideArchivedProjects && curProject.isArchived() || parms.onlyArchivedProjects && !curProject.isArchived() || 
					!owningApplicationKey.equals(curProject.getOwningApplicationKey()))
				continue;
			projectAreaDTOs.add(projectAreaToDTO(curProject, false, parms.userId));
		}
		return (ProjectAreaDTO[]) projectAreaDTOs.toArray(new ProjectAreaDTO[projectAreaDTOs.size()]);
	}

	public ProcessDefinitionDTO getProcessDefinitionById(ParmsGetProcessDefinitionById parms) throws TeamRepositoryException {
		if (null == parms.definitionId || 0 == parms.definitionId.trim().length())
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), new String[] { DEFINITION_ID })); //$NON-NLS-1$

		IProcessDefinition definition = getProcessService().findProcessDefinition(parms.definitionId, null, null);
		List definitionAsList = Arrays.asList(new IProcessDefinition[] { definition });
		// The single definition is wrapped in a one-element list so the list-based converter can
		// be reused; its first entry is the result.
		return (ProcessDefinitionDTO) processDefinitionsToDTOs(definitionAsList).get(0);
	}

	public ProjectAreaDTO getProjectAreaByUUID(ParmsUUID projectAreaId) throws TeamRepositoryException {
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId.uuid), null);
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		return projectAreaToDTO(projectArea, true, null);
	}

}
