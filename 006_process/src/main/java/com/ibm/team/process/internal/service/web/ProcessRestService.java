/*
 * Serves REST requests from web clients on top of the process service. The read endpoints fetch
 * project areas, team areas, contributors, process definitions, timelines and iterations from the
 * repository and turn them into DTOs. The post endpoints apply client edits to working copies and
 * save them through the process service. Edits to roles, permissions and configuration data are
 * made as text edits on the area's stored process XML: each step parses the current text into an
 * offset-aware model, asks it for change records, and splices those character ranges, then hands
 * the new string to the next step. The post methods store the final XML once, under a process data
 * key, before saving every collected item together. Services are looked up through getService on
 * each use, so the only state the class keeps is its static constants and the shared project-area
 * query.
 */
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
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.ITeamData;
import com.ibm.team.process.internal.common.ProcessDefinitionTranslation;
import com.ibm.team.process.internal.common.ProcessDescription;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.RolePersistence;
import com.ibm.team.process.internal.common.TranslationEntry;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderDTO;
import com.ibm.team.process.internal.common.rest.ProcessRoleDTO;
import com.ibm.team.process.internal.common.rest.ProjectLinkDTO;
import com.ibm.team.process.internal.common.util.AbstractProcess;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IServerQueryService;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.rest.IterationTypeDTO;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import java.util.LinkedList;
import com.ibm.team.process.internal.common.ReadAccessList;
import com.ibm.team.process.internal.common.ReadAccessListHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.utils.HashCode;
import java.io.ByteArrayInputStream;
import java.util.HashMap;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.customization.WriteableTeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.PermissionDTO;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.repository.common.utils.DateUtils;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ListIterator;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.service.IProcessDefinitionTranslationService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.PermissionPath;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IContentService;
import java.io.InputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Provides the implementation of a REST service for use by web clients.
 * Provides process services for web clients.
 * REST entry points for process operations, together with helpers that edit process specification
 * and customization XML.
 * This class provides REST access to methods available on {@link IProcessService}.
 */
@SuppressWarnings("restriction")
public class ProcessRestService extends AbstractService implements IProcessRestService {
	/**
	 * Marker id for "no iteration type". configureIterations compares each iteration's
	 * iterationTypeItemId against the same literal and clears the iteration's type when it
	 * matches, instead of building a handle from it.
	 */
	private static final String ITERATION_TYPE_NONE = "com.ibm.team.process.internal.iteration.type.none"; //$NON-NLS-1$
	/**
	 * Same value as the cap that getContributors applies to the number of filterOutUsers entries
	 * it turns into query arguments.
	 */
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
	/**
	 * Typed as Object but holds a String set in the static block. postProjectArea compares
	 * internalProcessProviderUUID to it with equals, and a match clears the process provider
	 * instead of parsing the value as a UUID.
	 */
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
	/**
	 * Unfiltered item query over all project areas. It is built once in the static block and
	 * reused by every getProjectAreas call with empty parameters.
	 */
	private static final IItemQuery ALL_PROJECT_AREAS_QUERY;
	/**
	 * Change types 0 to 4 select the target of a permission edit (project configuration, team
	 * configuration, development line, iteration type, iteration). Types 5 to 8 are the
	 * override-clearing variants of 1 to 4, produced by getOverrideChangeType.
	 * processPermissionChanges and processOperationChange switch on these same integer values.
	 */
	public static final int PROJECT_CONFIGURATION_CHANGE = 0;
	public static final int TEAM_CONFIGURATION_CHANGE = 1;
	public static final int DEVELOPMENT_LINE_CHANGE = 2;
	public static final int ITERATION_TYPE_CHANGE = 3;
	public static final int ITERATION_CHANGE = 4;
	public static final int TEAM_CONFIGURATION_CLEAR_OVERRIDE = 5;
	public static final int DEVELOPMENT_LINE_CLEAR_OVERRIDE = 6;
	public static final int ITERATION_TYPE_CLEAR_OVERRIDE = 7;
	public static final int ITERATION_CLEAR_OVERRIDE = 8;
	/**
	 * Element and attribute names of the configuration data section.
	 * doChangeConfigurationDataInstances writes the same literals when it locates or creates
	 * project-configuration, data and configuration-data nodes and their id, final and url
	 * attributes.
	 */
	private static final String PROCESS_SPECIFICATION_PROJECT_CONFIGURATION_NODE_NAME = "project-configuration"; //$NON-NLS-1$
	private static final String PROCESS_SPECIFICATION_TEAM_CONFIGURATION_NODE_NAME = "team-configuration"; //$NON-NLS-1$
	private static final String PROCESS_SPECIFICATION_PROJECT_CONFIGURATION_DATA_NODE_NAME = "data"; //$NON-NLS-1$
	private static final String PROCESS_SPECIFICATION_PROJECT_CONFIGURATION_DATA_CONFIGURATION_DATA_NODE_NAME = "configuration-data"; //$NON-NLS-1$
	private static final String PROCESS_CONFIGURATION_DATA_INSTANCE_URL_ATTRIBUTE_NAME = "url"; //$NON-NLS-1$
	private static final String PROCESS_CONFIGURATION_DATA_ID_ATTRIBUTE_NAME = "id"; //$NON-NLS-1$
	private static final String PROCESS_CONFIGURATION_DATA_FINAL_ATTRIBUTE_NAME = "final"; //$NON-NLS-1$
	/**
	 * System property name that getIsOslcCoreEnabled reads through the same literal.
	 */
	private static final String OSLC_CORE_ENABLED = "com.ibm.team.process.oslc.core.enabled"; //$NON-NLS-1$
	private static final String PROCESS_AUTHORING_ASSOCIATE_SUPPORT_ID = "com.ibm.team.process.authoring.associateSupport"; //$NON-NLS-1$
	private static final String PROCESS_AUTHORING_IMPORT_SUPPORT_ID = "com.ibm.team.process.authoring.importSupport"; //$NON-NLS-1$
	private static final String PROCESS_AUTHORING_EXPORT_SUPPORT_ID = "com.ibm.team.process.authoring.exportSupport"; //$NON-NLS-1$
	/**
	 * The order of these ids matters. getProcessAuthoringLicenses pairs the license check result
	 * at index i with the id at index i, and emits them in this order.
	 */
	private static final String[] PROCESS_AUTHORING_OPERATION_IDS;

	static {
		ITEMID_NONE = "none"; //$NON-NLS-1$
		// This order fixes the order of the entries in the license string, for example
		// "associateSupport:true;importSupport:true;exportSupport:false".
		PROCESS_AUTHORING_OPERATION_IDS = new String[] { PROCESS_AUTHORING_ASSOCIATE_SUPPORT_ID,
				PROCESS_AUTHORING_IMPORT_SUPPORT_ID, PROCESS_AUTHORING_EXPORT_SUPPORT_ID };
		// Built once at class load. The query carries no filter and no parameters, so it can be
		// shared by all callers.
		ALL_PROJECT_AREAS_QUERY = createAllProjectAreasQuery();
	}

	/**
	 * Returns one page of the contributors on a project area's read access list whose name matches
	 * the search term, ordered by name. The count is the total number of matches, not the size of
	 * the page. The first queryData call yields page zero together with that total. A later page
	 * is fetched again through the page token at offset pageNum times pageSize, so pageNum 2 with
	 * pageSize 25 starts at row 50.
	 */
	public ResultSetDTO getMembersWithReadAccess(ParmsGetMembersWithReadAccess parms) throws TeamRepositoryException {
		// A missing or blank id is rejected here, before UUID.valueOf would see it.
		if (null == parms.projectAreaItemId || 0 == parms.projectAreaItemId.trim().length())
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), PROJECT_AREA_ITEM_ID)); //$NON-NLS-1$

		// A null state id gives a handle to the item regardless of its state, which is all the
		// query argument needs.
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaItemId), null);


		BaseReadAccessListQueryModel.ReadAccessListQueryModel projectAreaModel = BaseReadAccessListQueryModel.ReadAccessListQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(projectAreaModel);
		// The select order fixes the column indexes read from each row below: 0 userId, 1 name, 2
		// email, 3 archived, 4 itemId. Adding or reordering selects means changing those getters.
		query.select(projectAreaModel.internalContributors().userId());
		query.select(projectAreaModel.internalContributors().name());
		query.select(projectAreaModel.internalContributors().emailAddress());
		query.select(projectAreaModel.internalContributors().archived());
		query.select(projectAreaModel.internalContributors().itemId());

		// The item handle argument is bound positionally from the Object array given to queryData,
		// so this filter must be the query's only argument.
		IPredicate filter = projectAreaModel.projectArea()._eq(query.newItemHandleArg());
		// The search term is passed to the case-insensitive like match exactly as given. No
		// pattern characters are added here, so any wildcard must come from the caller.
		if (null != parms.searchTerm && parms.searchTerm.trim().length() > 0)
			filter = filter._and(projectAreaModel.internalContributors().name()._ignoreCaseLike(parms.searchTerm));

		query.filter(filter);
		query.orderByAsc(projectAreaModel.internalContributors().name());

		IDataQueryPage dataQueryPage = getQueryService().queryData(query, new Object[] { projectAreaHandle }, parms.pageSize);
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		resultSet.setCount(dataQueryPage.getResultSize());

		// Page zero keeps the rows of the first query. Refetching is needed only when the matches
		// exceed one page and a later page was requested.
		if (dataQueryPage.getResultSize() > parms.pageSize && parms.pageNum > 0)
			dataQueryPage = (IDataQueryPage) getQueryService().fetchPage(dataQueryPage.getToken(), parms.pageNum * parms.pageSize, parms.pageSize);

		// getSize is the number of rows on this page, which can be fewer than pageSize on the last
		// page.
		for (int i = 0; i < dataQueryPage.getSize(); ++i) {

			IDataRow row = dataQueryPage.getRow(i);
			ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();
			contribDTO.setUserId(row.getString(0));
			contribDTO.setName(row.getString(1));
			contribDTO.setEmailAddress(row.getString(2));
			contribDTO.setArchived(row.getBoolean(3));
			contribDTO.setItemId(row.getUUID(4).getUuidValue());
			resultSet.getElements().add(contribDTO);
		}
		return resultSet;
	}

	/**
	 * Context 1 reads project area permissions and context 2 reads team area permissions, each
	 * through a reader built for this call from the current services and the process extensions of
	 * the given application key. Any other context value is rejected.
	 */
	public PermissionConfigurationDTO[] getPermissions(ParmsGetPermissions parms) throws TeamRepositoryException {
		switch (parms.processAreaContext) {
		case 1: // project area context
			return new ProjectAreaPermissionReader(getRepoItemService(), getContentService(), getQueryService(), getProcessService(), getProcessService().getProcessExtensions(parms.owningApplicationKey)).getPermissions(parms);
		case 2: // team area context
			return new TeamAreaPermissionReader(getRepoItemService(), getContentService(), getQueryService(), getProcessService(), getProcessService().getProcessExtensions(parms.owningApplicationKey)).getPermissions(parms);
		default:
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.InvalidPermissionContext"), Integer.valueOf(parms.processAreaContext))); //$NON-NLS-1$
		}
	}

	/**
	 * Either a user id or an item id must be given. When both are present, the user id is used,
	 * and an unknown user id is rejected with IllegalArgumentException. The item id path builds a
	 * handle without checking it, and getUserProjectAreaHierarchy resolves it with its first
	 * fetch.
	 */
	public ProcessAreaDTO[] getProcessAreasForUser(ParmsGetProcessAreasForUser parms) throws TeamRepositoryException {
		if ((null == parms.userId || 0 == parms.userId.trim().length()) && (null == parms.itemId || 0 == parms.itemId.trim().length()))
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameterTwo"), new String[] { USER_ID, ITEM_ID })); //$NON-NLS-1$
		IContributorHandle contribHandle;

		if(parms.userId != null && parms.userId.trim().length() > 0) {
			contribHandle = getContributorService().fetchContributorByUserId(parms.userId);
			if (contribHandle == null)
				throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.ContribNotFound"),parms.userId)); //$NON-NLS-1$

		} else { // no user id given, so look the contributor up by its item id
			contribHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), null);
		}

		// The list holds one ProcessAreaDTO per project area the contributor takes part in, with
		// that contributor's teams nested below.
		List projectAreaDTOs = getUserProjectAreaHierarchy(contribHandle);

		return (ProcessAreaDTO[]) projectAreaDTOs.toArray(new ProcessAreaDTO[projectAreaDTOs.size()]);
	}

	/**
	 * Builds one tree per non-archived project area in which the user takes part. If the user is
	 * in no team area of a project, the project is listed, without children, only when the user is
	 * a direct member. Otherwise every non-archived team of the user is placed under the project
	 * together with its ancestors. The walk up the hierarchy stops at a root or at an ancestor
	 * that is already placed, so shared ancestors appear once.
	 */
	private List getUserProjectAreaHierarchy(IContributorHandle contribHandle) throws TeamRepositoryException {
		IContributor user = (IContributor) getRepoItemService().fetchItem(contribHandle, IRepositoryItemService.COMPLETE);
		IProjectArea[] projectAreas = this.getProjectAreas();
		List projectAreaDTOs = new ArrayList();
		for (int i = 0; i < projectAreas.length; i++) {
			if (projectAreas[i].isArchived())
				continue;
			// The team areas the user belongs to within this one project, fetched complete so
			// their names and archived flags are available.
			ITeamArea[] usersTeamAreas = getProcessService().findTeamAreas(user, projectAreas[i], IRepositoryItemService.COMPLETE);

			if (usersTeamAreas.length == 0) {
				IContributorHandle[] projectMembers = projectAreas[i].getMembers();
				// Membership is decided by comparing item ids, because the handles come from
				// different fetches.
				for (int j = 0; j < projectMembers.length; j++) {
					if (projectMembers[j].getItemId().equals(contribHandle.getItemId())) {
						projectAreaDTOs.add(this.createProjectAreaDTO(projectAreas[i]));
						break;
					}
				}
			} else {
				
				ProcessAreaDTO projectDTO = this.createProjectAreaDTO(projectAreas[i]);
				projectAreaDTOs.add(projectDTO);
				
				// Maps each placed team area to its DTO. Entries are put with fetched team items
				// but looked up with parent handles from the hierarchy, which relies on this map
				// matching them by item.
				ItemHandleAwareHashMap placedTeamAreas = new ItemHandleAwareHashMap();
				ITeamAreaHierarchy hierarchy = projectAreas[i].getTeamAreaHierarchy();
				
				for (int j = 0; j < usersTeamAreas.length; j++) {
					ITeamArea currentTeamArea = usersTeamAreas[j];
					// A team already in the map was placed earlier as the ancestor of another of
					// the user's teams. Building it again would attach a second copy to the tree.
					if (currentTeamArea.isArchived() || placedTeamAreas.containsKey(currentTeamArea))
						continue;
					
					ProcessAreaDTO currentDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
				
					// Walks from the user's team toward the root, one level per pass. Example: the
					// user is in C, whose parent is B, whose parent A is a root, and nothing is
					// placed yet. Pass 1 fills C and puts it under a new, empty DTO for B. Pass 2
					// fills B and puts it under a new DTO for A. Pass 3 fills A and, finding no
					// parent, adds it to the project.
					OuterLoop:
					while(true) {
					
						// The team is registered before the loop moves up, so a later team of the
						// user that shares this ancestor finds it and attaches to it.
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
						// Each ancestor costs one complete fetch, because its name is needed and
						// the hierarchy only holds handles.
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

	/**
	 * Lists every non-archived project area with its full tree of non-archived team areas. Every
	 * team area in every project is fetched once, so the cost grows with the size of the
	 * repository.
	 */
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
			populateChildren(current, areas[i].getTeamAreaHierarchy().getRoots().iterator(), areas[i].getTeamAreaHierarchy());
			result.add(current);		
		}
		return (ProcessAreaDTO[]) result.toArray(new ProcessAreaDTO[result.size()]);
	}
	
	/**
	 * Depth-first and recursive. Children are added in the iteration order of the set the
	 * hierarchy returns, and an archived team is dropped together with its whole subtree, since
	 * the recursion never reaches its children.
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

	/**
	 * Returns the hierarchy of the whole project area that contains the team, not only the team's
	 * own subtree.
	 */
	public ProcessAreaDTO getHierarchyForTeamArea(ParmsUUID teamAreaId) throws TeamRepositoryException {
		ITeamAreaHandle teamHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaId.uuid), null);
		ITeamArea team = (ITeamArea) getRepoItemService().fetchItem(teamHandle, IRepositoryItemService.COMPLETE);
		return getHierarchyForTeamObj(team);
	}

	private ProcessAreaDTO getHierarchyForTeamObj(ITeamArea team) throws TeamRepositoryException {
		IProjectAreaHandle projectHandle = team.getProjectArea();
		IProjectArea project = (IProjectArea) getRepoItemService().fetchItem(projectHandle, IRepositoryItemService.COMPLETE);
		return getProjectObjHierarchy(project);
	}

	/**
	 * Asks for everything in one page of Integer.MAX_VALUE items. getAllItemsForPages still
	 * follows further pages and returns only the items the permission-aware fetch reports as
	 * retrieved.
	 */
	public IProjectArea[] getProjectAreas() throws TeamRepositoryException {
		IItemQueryPage page = getQueryService().queryItems(ALL_PROJECT_AREAS_QUERY, IQueryService.EMPTY_PARAMETERS, Integer.MAX_VALUE);
		List results = getAllItemsForPages(page);
		return (IProjectArea[])results.toArray(new IProjectArea[results.size()]);
	}

	/**
	 * Drops archived projects when hideArchivedProjects is set, drops non-archived ones when
	 * onlyArchivedProjects is set (both together drop everything), and drops projects owned by
	 * another application. The user id, when given, is passed on so that each DTO marks whether
	 * that user takes part in the project.
	 */
	public ProjectAreaDTO[] getAllProjectAreas(ParmsGetAllProjectAreas parms) throws TeamRepositoryException {
		IProjectArea[] allProjects = getProjectAreas();
		List projectAreaDTOs = new ArrayList();
		String owningApplicationKey = parms.owningApplicationKey;
		// The application key from the request is first resolved by ApplicationVisibilityUtil.
		// Only projects whose owning key equals the resolved key are returned.
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		for (IProjectArea curProject : allProjects) {
			// && binds tighter than ||, so these are three independent reasons to skip a project.
			if (parms.hideArchivedProjects && curProject.isArchived() || parms.onlyArchivedProjects && !curProject.isArchived() || 
					!owningApplicationKey.equals(curProject.getOwningApplicationKey()))
				continue;
			projectAreaDTOs.add(projectAreaToDTO(curProject, false, parms.userId));
		}
		return (ProjectAreaDTO[]) projectAreaDTOs.toArray(new ProjectAreaDTO[projectAreaDTOs.size()]);
	}

	/**
	 * Looks the definition up by its process id string, not by item UUID. The single result is
	 * wrapped in a list so that the shared conversion, which adds translations and details, can be
	 * reused.
	 */
	public ProcessDefinitionDTO getProcessDefinitionById(ParmsGetProcessDefinitionById parms) throws TeamRepositoryException {
		if (null == parms.definitionId || 0 == parms.definitionId.trim().length())
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), new String[] { DEFINITION_ID })); //$NON-NLS-1$

		IProcessDefinition definition = getProcessService().findProcessDefinition(parms.definitionId, null, null);
		List definitionAsList = Arrays.asList(new IProcessDefinition[] { definition });
		// A one-element input list yields a one-element DTO list, so index 0 is the requested
		// definition.
		return (ProcessDefinitionDTO) processDefinitionsToDTOs(definitionAsList).get(0);
	}

	/**
	 * Full detail is requested, but no user id is given, so the DTO's myProjectArea flag is left
	 * unset.
	 */
	public ProjectAreaDTO getProjectAreaByUUID(ParmsUUID projectAreaId) throws TeamRepositoryException {
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId.uuid), null);
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		return projectAreaToDTO(projectArea, true, null);
	}


    /**
     * Always fills identity, visibility flags, locale, summary, description and the project links
     * sorted by label. With a user id it also records whether that user is a direct member or
     * belongs to any team area of the project. With includeDetail it adds license information,
     * content path, the local process description and its roles, the process provider and its
     * roles, members and administrators with their roles sorted by name, and the project timeline.
     */
    private ProjectAreaDTO projectAreaToDTO(IProjectArea projectArea, boolean includeDetail, String userId) throws TeamRepositoryException {
		ProjectAreaDTO projectAreaDTO = RestFactory.eINSTANCE.createProjectAreaDTO();
		// Obtained once and reused for the role lookups of the process description, the provider
		// and every member and administrator.
		IServerProcess serverProcess = getProcessServerService().getServerProcess(projectArea);
		projectAreaDTO.setItemId(projectArea.getItemId().getUuidValue());
		projectAreaDTO.setStateId(projectArea.getStateId().getUuidValue());
		projectAreaDTO.setArchived(projectArea.isArchived());
		// The visibility flags are read through the ProjectArea implementation class, so the
		// IProjectArea passed in must be that class at run time.
		projectAreaDTO.setPublicVisible(((ProjectArea)projectArea).isInternalPublic());
		projectAreaDTO.setMemberVisible(((ProjectArea)projectArea).isInternalVisibleToMembers());
		projectAreaDTO.setSpecificUserVisible(((ProjectArea)projectArea).isInternalVisibleToAccessList());
		projectAreaDTO.setName(projectArea.getName());
        //Set the locale used in the Project Area
        if (((ProjectArea)projectArea).getLocale() != null) {
        		projectAreaDTO.setLocale(((ProjectArea)projectArea).getLocale());
        }	
		projectAreaDTO.setInternalIsProcessProvider(((ProjectArea)projectArea).isProcessProvider());
		if (userId != null) {
			IContributorHandle authContribHandle = getContributorService().fetchContributorByUserId(userId);
			IContributor authContrib = (IContributor) getRepoItemService().fetchItem(authContribHandle, IRepositoryItemService.COMPLETE);
			ITeamArea[] teamAreas = getProcessService().findTeamAreas(authContrib, (IProjectAreaHandle) projectArea.getItemHandle(), null);
			// A user who is not a direct member still counts when they belong to any team area of
			// the project.
			projectAreaDTO.setMyProjectArea(projectArea.hasMember(authContribHandle) || teamAreas.length > 0);
		}
		IDescription projectAreaDescription = projectArea.getDescription();
		if(projectAreaDescription!=null){
			projectAreaDTO.setSummary(projectAreaDescription.getSummary());
			IContent details = projectAreaDescription.getDetails();
			// Details content is decoded as UTF-8, with the platform charset used only if UTF-8 is
			// reported unsupported. Missing details give an empty description, and a missing
			// description gives an empty summary and description, so the client never receives
			// nulls for these fields.
			if (details != null) {		
			    ByteArrayOutputStream stream = new ByteArrayOutputStream();
			    getContentService().retrieveContent(details, stream);
                try {
                    projectAreaDTO.setDescription(stream.toString("UTF-8")); //$NON-NLS-1$
                }
                catch (UnsupportedEncodingException e) {
                    projectAreaDTO.setDescription(stream.toString());
                }
			} 
			else {
			    projectAreaDTO.setDescription("");
			}
			
		}
		else{
			projectAreaDTO.setSummary("");
			projectAreaDTO.setDescription("");
		}
		
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
		List linkDTOS = new ArrayList();
		for(IProjectLinkHandle curHandle:projectLinks){
			IProjectLink projectLink = (IProjectLink)getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
			linkDTOS.add(projectLinkToDTO(projectLink));
		}
		
		// Links are fetched one by one above and sorted by label here, so their order does not
		// depend on storage order.
		projectAreaDTO.getProjectLinks().addAll(sortProjectLinkDTOs(linkDTOS));

		if(includeDetail){
			
			// A semicolon-separated list of name:true or name:false pairs, one per process
			// authoring operation, built by getProcessAuthoringLicenses.
			String licenseInfo = getProcessAuthoringLicenses();
			projectAreaDTO.setLicenseInformation(licenseInfo);
			
			if ((projectArea.getProcessContentPath() != null) && (projectArea.getProcessContentPath().length() > 0)) {
				projectAreaDTO.setContentPath(projectArea.getProcessContentPath());
			}
			
			// get the local process definition (if any)
			ProcessDescription processDescription = ((ProjectArea)projectArea).getInternalProcessDescription();
			
			// A local process description yields a process DTO whose roles are all marked as
			// defined. The default role is the exception: addProcessRoles always marks it as not
			// defined.
			if (processDescription != null) {
				ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
				processDefDTO.setName(processDescription.getName());
				// local process won't have a process definition
				if (projectArea.getProcessDefinition() != null) {
						processDefDTO.setItemId(projectArea.getProcessDefinition().getItemId().getUuidValue());
				}
				processDefDTO.setSummary(processDescription.getDescSummary());			
				IContent details = processDescription.getDescDetails();			
				if (details != null) {		
				    ByteArrayOutputStream stream = new ByteArrayOutputStream();
				    getContentService().retrieveContent(details,stream);
                    try {
                        processDefDTO.setDetails(stream.toString("UTF-8")); //$NON-NLS-1$
                    }
                    catch (UnsupportedEncodingException e) {
                        processDefDTO.setDetails(stream.toString());
                    }
				} 		
				
				
				IRole[] roles = serverProcess.getRoles(projectArea);
				addProcessRoles(processDefDTO.getRoles(), roles, true);
				
				projectAreaDTO.setProcessDTO(processDefDTO);
			}
			
			
			// For a project that takes its process from a provider, the provider's name, id and
			// summary are reported.
			IProjectAreaHandle providerHandle = ((ProjectArea)projectArea).getProcessProvider();
			if (providerHandle != null) {
				IProjectArea processProvider = (IProjectArea) getRepoItemService().fetchItem(providerHandle, IRepositoryItemService.COMPLETE);
				ProcessProviderDTO providerDTO = RestFactory.eINSTANCE.createProcessProviderDTO();
				providerDTO.setName(processProvider.getName());
				providerDTO.setItemId(processProvider.getItemId().getUuidValue());
				providerDTO.setSummary(processProvider.getProcessSummary());
				
				// The roles come from this project area's own compiled specification XML. They are
				// marked as defined, and the area's remaining server-process roles are then added
				// as not defined.
				IContent xmlContent = (IContent) projectArea.getProcessData().get("com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
				String xmlSource = createStringFromContent(xmlContent);
				ProcessSpecificationModel model = createProcessSpecificationModel(xmlSource);
				IRole[] definedRoles = model.getRoleDefinitions();
				addProcessRoles(providerDTO.getRoles(), definedRoles, true);
				
				IRole[] roles = serverProcess.getRoles(projectArea);
				// Roles already listed by id are skipped, so roles defined in the compiled XML
				// keep their defined flag.
				addProcessRoles(providerDTO.getRoles(), roles, false);			
				
				projectAreaDTO.setProcessProviderDTO(providerDTO);
			}
			
			
			// Each member is fetched separately and carries the roles persisted for this project
			// area plus the default role.
			IContributorHandle[] members = projectArea.getMembers();
			List memberDTOs = new ArrayList();
			for(IContributorHandle curHandle:members){
				IContributor contrib = (IContributor)getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
				memberDTOs.add(contribToDTO(contrib, serverProcess, projectArea));
			}
			projectAreaDTO.getMembers().addAll(sortContribDTOs(memberDTOs));

			IContributorHandle[] admins = projectArea.getAdministrators();
			List adminDTOs = new ArrayList();
			for(IContributorHandle curHandle:admins){
				IContributor contrib = (IContributor)getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
				adminDTOs.add(contribToDTO(contrib, serverProcess, projectArea));
			}
			projectAreaDTO.getAdmins().addAll(sortContribDTOs(adminDTOs));

			
			
			// Only present when the project has a project development line. The DTO then includes
			// id, dates and description.
			IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
			if(projectTimeline!=null){
				DevelopmentLineDTO projectTimelineDTO = createDevelopmentLineDTO(projectTimeline);
				projectAreaDTO.setTimeline(projectTimelineDTO);
			}
		
		}
		return projectAreaDTO;

	}

	/**
	 * Appends a DTO for each role whose id is not yet in the list. Calling this first with the
	 * defined roles and then with all roles therefore keeps the defined flag of the earlier
	 * entries. A duplicate id inside the same array is also skipped, because the list is checked
	 * after each append.
	 */
	private void addProcessRoles(List existingRoles, IRole[] roles, boolean defined) {
		for (int j=0; j < roles.length; j++) {
			if (!containsRole(existingRoles, roles[j])) {
				ProcessRoleDTO roleDTO = RestFactory.eINSTANCE.createProcessRoleDTO();
				roleDTO.setId(roles[j].getId());
				setRoleLabelInDTO(roleDTO, roles[j]);
				roleDTO.setDescription(roles[j].getDescription());
				roleDTO.setCardinality(roles[j].getCardinality());
				roleDTO.setDefined(defined);
				// The default role is always listed first and marked as not defined
				if (roleDTO.getId().equals("default")) { //$NON-NLS-1$
					// Whatever flag the caller asked for, the default role is reported as not
					// defined and is inserted at index 0, ahead of roles added earlier.
					roleDTO.setDefined(false);
					existingRoles.add(0, roleDTO);
				}
				else {
					existingRoles.add(roleDTO);
				}
			}
		}
	}

	/**
	 * Linear scan that compares role ids with the DTOs already in the list.
	 */
	private boolean containsRole(List roles, IRole role) {
		Iterator iter = roles.iterator();
		while (iter.hasNext()) {
			ProcessRoleDTO existingRole = (ProcessRoleDTO) iter.next();
			if (role.getId().equals(existingRole.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts a {@link String} into a {@link Locale}.
	 *
	 * @param localeString The {@link String} to be converted.
	 *
	 * @param splitter The separator between the parts of the locale.
	 *
	 * @return The {@link Locale} based on {@code localeString}.
	 */
	private Locale stringToLocale(final String localeString, final String splitter) {
	    String language = null;
	    String country = null;
	    String variant = null;
	    // The limit of 3 keeps everything after the second separator in the variant. For example
	    // "en_US" with "_" gives language en, country US and an empty variant. "a_b_c_d" gives
	    // variant "c_d". "fr" gives empty country and variant.
	    String[] splits = localeString.split(splitter, 3);
	    if (splits.length < 3) {
	        variant = "";
	    } else {
	        variant = splits[2];
	    }
	    if (splits.length < 2) {
	        country = "";
	    } else {
	        country = splits[1];
	    }
	    language = splits[0];
	    return new Locale(language, country, variant);
	}

	/**
	 * This method converts translatable process definitions into DTO objects.
	 *
	 * @param processDefinitionHandleList the {@link List} of process definition handles to be converted into DTOs.
	 *
	 * @return the resulting DTOs.
	 *
	 * @throws TeamRepositoryException if there is something wrong with the process definition handles.
	 */
	private List processDefinitionsToDTOs(final List processDefinitionHandleList) throws TeamRepositoryException {
	    //Convert them to an array
        final IProcessDefinitionHandle[] processDefinitionHandles = (IProcessDefinitionHandle[]) processDefinitionHandleList.toArray(new IProcessDefinitionHandle[processDefinitionHandleList.size()]);

        //Get the process definition translations
	    final ProcessDefinitionTranslation[] processDefinitionTranslations = getProcessDefinitionTranslationService().fetchWithTranslations(processDefinitionHandles);
	    
	    // Only the first of the client's locales is used, to render the display names of the
	    // locales.
	    final Locale clientLocale = (Locale) getClientLocales().nextElement();

	    final List processDefinitionDTOs = new ArrayList();
	    // One DTO per translation record. Each record carries both its process definition and the
	    // definition's translation entries.
	    for (int i = 0; i < processDefinitionTranslations.length; i++) {
	        final ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
	        //These strings will look like "defaultLocale" or "en_US"
            final List internalTranslationEntries = processDefinitionTranslations[i].getInternalTranslationEntries();
            // Each non-default entry appends one element to four lists: supported locales,
            // displayable locales, names and summaries. Index i in each list therefore describes
            // the same locale, and the four lists must stay in step.
            for (final Iterator iterator = internalTranslationEntries.iterator(); iterator.hasNext();) {
                final TranslationEntry entry = (TranslationEntry) iterator.next();
                //The entry in the default language is marked with "defaultLocale"
                if ("defaultLocale".equals(entry.getLocale())) { //$NON-NLS-1$
                    processDefDTO.setDefaultName(entry.getName());
                    processDefDTO.setDefaultSummary(entry.getSummary());
                    continue;
                }
                //Locales are lowercased and joined by dashes ("-") rather than underscores ("_")
                final String locale = entry.getLocale().toLowerCase().replaceAll("_", "-"); //$NON-NLS-1$ //$NON-NLS-2$
                // For example the entry locale "pt_BR" is listed as "pt-br".
                processDefDTO.getSupportedLocales().add(locale);
                //Display the name of the locale in the client's locale
                processDefDTO.getDisplayableLocales().add(stringToLocale(entry.getLocale(),"_").getDisplayName(clientLocale)); //$NON-NLS-1$
                // The displayable name added just above is built from the raw entry locale split
                // on "_", for example "pt_BR" shown in the client's first locale.
                processDefDTO.getTranslatedNames().add(entry.getName());
                processDefDTO.getTranslatedSummaries().add(entry.getSummary());
            }
	        final IProcessDefinition processDefinition = processDefinitionTranslations[i].getProcessDefinition();

	        // These fields come from the definition itself, independent of any translation entry.
	        processDefDTO.setName(processDefinition.getName());
	        processDefDTO.setItemId(processDefinition.getItemId().getUuidValue());
	        processDefDTO.setStateId(processDefinition.getStateId().getUuidValue());
	        processDefDTO.setProcessId(processDefinition.getProcessId());
	        final IDescription processDescription = processDefinition.getDescription();
	        // Summary and details are only set when a description exists. Unlike the area
	        // conversions, no empty-string defaults are applied here.
	        if (processDescription != null) {
	            processDefDTO.setSummary(processDescription.getSummary());
	            final IContent details = processDescription.getDetails();
	            if (details != null) {        
	                final ByteArrayOutputStream stream = new ByteArrayOutputStream();
	                getContentService().retrieveContent(details,stream);
	                try {
	                    processDefDTO.setDetails(stream.toString("UTF-8")); //$NON-NLS-1$
	                }
	                catch (final UnsupportedEncodingException e) {
	                    processDefDTO.setDetails(stream.toString());
	                }
	            }
	        }
	        processDefinitionDTOs.add(processDefDTO);
	    }
	    return processDefinitionDTOs;
	}

    /**
     * Without a server process and area, the DTO carries no process roles at all, not even the
     * default role.
     */
    private ContributorDTO contribToDTO(IContributor contrib) throws TeamRepositoryException{
   		return contribToDTO(contrib, null, null);
    }
    
    /**
     * When a server process is given, the contributor's persisted role data for the area is
     * decoded against the area's roles and one DTO per role is appended, followed by the default
     * role. processArea must then be non-null, because its team data is read.
     */
    private ContributorDTO contribToDTO(IContributor contrib, IServerProcess serverProcess, IProcessArea processArea) throws TeamRepositoryException{
		ContributorDTO contribDTO = RestFactory.eINSTANCE.createContributorDTO();
		contribDTO.setName(contrib.getName());
		contribDTO.setEmailAddress(contrib.getEmailAddress());
		contribDTO.setUserId(contrib.getUserId());
		contribDTO.setItemId(contrib.getItemId().getUuidValue());
		contribDTO.setArchived(contrib.isArchived());
		
		
		if (serverProcess != null) {
			ITeamData teamData = processArea.getTeamData();
			
			// A null result means no roles are stored for this contributor in the area, and only
			// the default role is listed.
			String roleData = RolePersistence.getPersistentRoleData(teamData, contrib);
			if (roleData != null) {
				// Stored role data is resolved against the roles the server process reports for
				// this area.
				RolePersistence rolePersistence = new RolePersistence(serverProcess.getRoles(processArea));
				IRole[] roles = rolePersistence.deserialize(roleData);
				if (roles != null) {
					for (int j=0; j < roles.length; j++) {
						IRole aRole = roles[j];
						ProcessRoleDTO roleDTO = createRoleDTO(aRole);
						contribDTO.getProcessRoles().add(roleDTO);
					}
				}
			}
			
			// Appended after the persisted roles, including when none were stored.
			contribDTO.getProcessRoles().add(createRoleDTO(AbstractProcess.fgDefaultRole));
		}
		return contribDTO;
	}

	/**
	 * Leaves the defined flag unset; only addProcessRoles sets it.
	 */
	private ProcessRoleDTO createRoleDTO(IRole aRole) {
		ProcessRoleDTO roleDTO = RestFactory.eINSTANCE.createProcessRoleDTO();
		roleDTO.setDescription(aRole.getDescription());
		roleDTO.setId(aRole.getId());
		setRoleLabelInDTO(roleDTO, aRole);
		roleDTO.setCardinality(aRole.getCardinality());
		return roleDTO;
	}
    
    private ProjectLinkDTO projectLinkToDTO(IProjectLink projectLink) throws TeamRepositoryException {
		ProjectLinkDTO projectLinkDTO = RestFactory.eINSTANCE.createProjectLinkDTO();
		projectLinkDTO.setLabel(projectLink.getLabel());
		projectLinkDTO.setLinkType(projectLink.getLinkType());
		projectLinkDTO.setTargetConsumerRegistryURL(projectLink.getTargetConsumerRegistryUrl());
		projectLinkDTO.setTargetURL(projectLink.getTargetUrl());
		projectLinkDTO.setTargetServicesURL(projectLink.getTargetServicesUrl());
		projectLinkDTO.setItemId(projectLink.getItemId().getUuidValue());
		return projectLinkDTO;
	}

	/**
	 * Roles that are not IRole2 have no separate label, so their id is shown as the label.
	 */
	private void setRoleLabelInDTO(ProcessRoleDTO roleDTO, IRole role) {
		if (role instanceof IRole2) {
			roleDTO.setLabel(((IRole2) role).getRoleLabel());
		} else {
			roleDTO.setLabel(role.getId());
		}
	}

	/**
	 * Sorts the given list in place and returns it. String.compareTo is case-sensitive, so "Zoe"
	 * sorts before "adam".
	 */
	private List sortContribDTOs(List contributors) {
		Collections.sort(contributors, new Comparator(){
			public int compare(Object o1, Object o2) {
				ContributorDTO a = (ContributorDTO) o1;
				ContributorDTO b = (ContributorDTO) o2;
				return a.getName().compareTo(b.getName());
			}
		});
		return contributors;
	}
	/**
	 * Sorts in place by label with the same case-sensitive ordering as sortContribDTOs.
	 */
	private List sortProjectLinkDTOs(List projectLinks) {
		Collections.sort(projectLinks, new Comparator(){
			public int compare(Object o1, Object o2) {
				ProjectLinkDTO a = (ProjectLinkDTO) o1;
				ProjectLinkDTO b = (ProjectLinkDTO) o2;
				return a.getLabel().compareTo(b.getLabel());
			}
		});
		return projectLinks;
	}


	/**
	 * Builds the full team view: description, license information, content path, the team's
	 * defined and inherited roles, the hierarchy of the whole project, members and administrators
	 * with their roles, and the team's development line with a flag saying whether it is the
	 * project timeline.
	 */
	public TeamAreaDTO getTeamAreaByUUID(ParmsUUID teamAreaId) throws TeamRepositoryException {
		TeamAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createTeamAreaDTO();
		ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaId.uuid), null);
		ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);

                // Reused for the role lookups of every member and administrator below.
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
					teamAreaDTO.setDescription(stream.toString("UTF-8")); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					teamAreaDTO.setDescription(stream.toString());
				}
		    } else {
		    	teamAreaDTO.setDescription(""); //$NON-NLS-1$
		    }
		} else {
		    teamAreaDTO.setSummary(""); //$NON-NLS-1$
		    teamAreaDTO.setDescription(""); //$NON-NLS-1$
		}

		    
		// The same license string as in the project area view.
		String licenseInfo = getProcessAuthoringLicenses();
		teamAreaDTO.setLicenseInformation(licenseInfo);
		
		// Set whenever the path is non-null, including when it is empty. The project area
		// conversion skips an empty path.
		if (teamArea.getProcessContentPath() != null)
			teamAreaDTO.setContentPath(teamArea.getProcessContentPath());		
		
		// Process definition fields
		ProcessDefinitionDTO processDefDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
		
		// Settings content may be absent. createStringFromContent then returns an empty string,
		// and createTeamCustomizationModel replaces that with the default customization XML.
		Map dataMap = teamArea.getProcessData();
		IContent xmlContent = (IContent)dataMap.get("com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
        String xmlSource = createStringFromContent(xmlContent);
        TeamCustomizationModel model = createTeamCustomizationModel(xmlSource);
		// Roles declared in the team's own customization XML are reported as defined.
		IRole[] roles = model.getRoleDefinitions();
        addProcessRoles(processDefDTO.getRoles(), roles, true);
        // Roles of the parent area are added as not defined, skipping ids the team already
        // defines.
        IRole[] inheritedRoles = getInheritedRoles(teamArea);
        addProcessRoles(processDefDTO.getRoles(), inheritedRoles, false);

		// The hierarchy attached next is that of the whole owning project, built by
		// getHierarchyForTeamObj.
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
		teamAreaDTO.getMembers().addAll(sortContribDTOs(memberDTOs));
		
		// Get the administrators of the team
		IContributorHandle[] admins = teamArea.getAdministrators();
        List adminDTOs = new ArrayList();
		for (IContributorHandle curHandle : admins) {
		    IContributor contrib = (IContributor) getRepoItemService().fetchItem(curHandle, IRepositoryItemService.COMPLETE);
			adminDTOs.add(contribToDTO(contrib, serverProcess, teamArea));
        }
		teamAreaDTO.getAdmins().addAll(sortContribDTOs(adminDTOs));
		
		// Fetch the development line associated with this team area
		IDevelopmentLine developmentLine = getProcessServerService().getDevelopmentLine(teamArea);

        // Only item id, label, summary and description are filled here. createDevelopmentLineDTO
        // also sets the id, state id and dates.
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
        	
        	// Fetched to learn whether the team's line is the project's own timeline.
        	IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        	IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
        	if (projectTimeline != null) {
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
     * Returns the roles of the team's parent team area, or of the project area when the team is a
     * root. Each parent is asked through its own server process.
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
        // For the project parent the area itself is passed. For a team parent, the complete
        // fetched team area is passed.
        return getProcessServerService().getServerProcess(parentArea).getRoles(parentArea);
    }

    /**
     * Recursive. An archived child is dropped together with its subtree, and every child costs one
     * complete fetch.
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

    /**
     * Returns the project area as the root DTO, with its non-archived team areas nested below.
     */
    public ProcessAreaDTO getProjectHierarchy(ParmsUUID projectAreaId) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaId.uuid),
                null);
        IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        return getProjectObjHierarchy(projectArea);
    }

    /**
     * Shared by getProjectHierarchy, getHierarchyForTeamArea and getTeamAreaByUUID, so every
     * caller gets the same whole-project shape.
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
            teamAreaDTO.getChildren().addAll(getHierarchyChildren(hierarchy, teamHandle));
            processAreaDTO.getChildren().add(teamAreaDTO);
        }
        return processAreaDTO;
    }

	/**
	 * Collects the items of a query page by page. Each page's handles are fetched in one
	 * permission-aware batch, and only the retrieved items are kept. The next page starts at the
	 * position the current page reports, with no size limit, until no page follows.
	 */
	private List getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
	    List results = new ArrayList(page.getResultSize());
	    do {
	        // The handle list is copied into an array because the batch fetch takes an array.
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
	
	/**
	 * No filter is added, so the query matches every project area.
	 */
	private static IItemQuery createAllProjectAreasQuery() {
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		return (IItemQuery) IItemQuery.FACTORY.newInstance(model);
	}
	
	/**
	 * The filter by owning application key is added by the caller.
	 */
	private static IItemQuery createPredefinedProcessesQuery(){
		BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel processDefinitionQueryModel = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
		IItemQuery processDefinitionQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(processDefinitionQueryModel);
		return processDefinitionQuery;
	}

	/**
	 * Returns one page of contributors, ordered by name, whose name, email or user id matches the
	 * search term (or only the chosen field). Optional filters drop archived users, the ADMIN and
	 * GUEST ids, the unassigned id, and up to 250 listed users. Each contributor is fetched
	 * complete and reported with the team areas it belongs to.
	 */
	public ResultSetDTO getContributors(ParmsGetContributors parms) throws TeamRepositoryException {
		// A missing pageNum means page zero. A missing pageSize is rejected.
		if (parms.pageNum != null && parms.pageNum < 0) {
			throw new IllegalArgumentException(Messages.getClientString("ProcessRestService.IllegalPageNum")); //$NON-NLS-1$
		}
		if (parms.pageSize == null || parms.pageSize < 0) {
			throw new IllegalArgumentException(Messages.getClientString("ProcessRestService.IllegalPageSize")); //$NON-NLS-1$			
		}
		
		//Find contributors whose name, email address or user id matches searchTerm. Order by name.
		BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(contributorQueryModel);
		// Column 0 is the item id, which fetchContributorInfo reads. The name column is selected
		// so results can be ordered by it.
		query.select(contributorQueryModel.itemId(), contributorQueryModel.name());
		
		// One argument object is shared by all three predicates, so the term is bound once and
		// matched against whichever fields are chosen.
		IStringInputArg searchTerm = query.newStringArg();
		
		IPredicate namePredicate = contributorQueryModel.name()._ignoreCaseLike(searchTerm);
		IPredicate mailPredicate = contributorQueryModel.emailAddress()._ignoreCaseLike(searchTerm);
		IPredicate idPredicate = contributorQueryModel.userId()._ignoreCaseLike(searchTerm);
		IPredicate compositePredicate = null;
		// With no search field the three matches are OR'ed together.
		if (null == parms.searchField) {
			compositePredicate = namePredicate._or(mailPredicate._or(idPredicate));
		} else if (parms.searchField.equals("name")) { //$NON-NLS-1$
			compositePredicate = namePredicate;
		} else if (parms.searchField.equals("userId")) { //$NON-NLS-1$
			compositePredicate = idPredicate;
		} else if (parms.searchField.equals("emailaddress")) { //$NON-NLS-1$
			compositePredicate = mailPredicate;
		} else {
			// Any other value, including a different capitalization such as emailAddress, is
			// rejected.
			throw new IllegalArgumentException("The searchField field must be one of 'name', 'userId', or 'emailaddress'"); //$NON-NLS-1$
		}

		// Each optional filter is AND'ed onto the match built so far.
		if (parms.hideArchivedUsers){
			IPredicate archivedPredicate = contributorQueryModel.archived()._isFalse();
			compositePredicate = compositePredicate._and(archivedPredicate);
		}
		
		if (parms.hideAdminGuest){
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
		
		// filterOutUsers is a JSON array of objects. Each carries "itemId" or "userId", and itemId
		// wins when both are present. Objects with neither key are ignored.
		if (null != parms.filterOutUsers) {
			try {
				List itemIdList = new ArrayList();
				List userIdList = new ArrayList();
				JSONArray filterArray = JSONArray.parse(new StringReader(parms.filterOutUsers));
				JSONObject[] filterObjects = (JSONObject[])filterArray.toArray(new JSONObject[filterArray.size()]);

				// Filter on at most 250 users
				int numToFilter = Math.min(filterObjects.length, 250); 

				// Only the first 250 objects are read. Users listed after them are not excluded
				// and can still appear in the results.
				for (int i = 0; i < numToFilter; i++) {
					JSONObject filterObj = filterObjects[i];
					// Each item id becomes a UUID argument and each user id a string argument of a
					// NOT IN filter.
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
					// One UUID argument is created per id. Their values are appended to argList in
					// the same order, right after the search term.
					IPredicate itemIdFilter = contributorQueryModel.itemId()._in((IUUID[]) iUuidArgs.toArray(new IUUID[iUuidArgs.size()]))._not();
					compositePredicate = compositePredicate._and(itemIdFilter);
					argList.addAll(itemIdList);
				}

				// The user id arguments are created after the UUID arguments, so their values must
				// follow the UUID values in argList.
				if (userIdList.size() > 0) {
					List iStringInputArgs = new ArrayList();
					for (int i = 0; i < userIdList.size(); i++) {
						iStringInputArgs.add(query.newStringArg());
					}
					IPredicate userIdFilter = contributorQueryModel.userId()._in((IStringInputArg[]) iStringInputArgs.toArray(new IStringInputArg[iStringInputArgs.size()]))._not();
					compositePredicate = compositePredicate._and(userIdFilter);
					argList.addAll(userIdList);
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		IServerQueryService serverQueryService = getServerQueryService();
		query.orderByAsc(contributorQueryModel.name());
		query.filter(compositePredicate);
		// The search term's argument was created before every filter argument, and values are
		// bound in creation order. The term therefore goes to index 0.
		argList.add(0, parms.searchTerm); // Add the search term

		// For example pageNum 2 with pageSize 10 gives startIndex 20. The limit below becomes 30,
		// and fetchContributorInfo drops the first 20 rows and returns up to 10.
		int startIndex = (parms.pageNum == null ? 0 : parms.pageNum) * parms.pageSize; 
		int resultLimit = parms.pageSize; 
		// If we need to go beyond the first page of results
		if (parms.pageNum != null && parms.pageNum > 0) {
			// Later pages are produced by reading and discarding every earlier row, so each such
			// call logs a warning.
			getLog().warn("A pageNum greater than zero was passed into ProcessRestService.getContributors()."); //$NON-NLS-1$
			// Fetch everything up to and including the requested page; rows before startIndex are skipped afterwards
			resultLimit += startIndex;
		}
		// Caps the rows read. For later pages the cap covers all skipped rows plus the requested
		// page.
		query.setResultLimit(resultLimit);
		// The argument array order must match argument creation order: search term, then item ids,
		// then user ids.
		IDataQueryResult contributorByNameResult = serverQueryService.queryData(query, argList.toArray());
                
		IContributor[] contributors = fetchContributorInfo(contributorByNameResult, startIndex);
		
		// The count is the number of contributors on this page, not the total number of matches,
		// unlike getMembersWithReadAccess.
		resultSet.setCount(contributors.length);
		for (IContributor curContrib : contributors) {
			ContributorDTO contribDTO = contribToDTO(curContrib);
			// A null project area asks for the contributor's team areas across all projects.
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

	/**
	 * Reads every returned row and skips the first startIndex of them. Each remaining contributor
	 * costs a separate complete fetch, using the item id from column 0.
	 */
	private IContributor[] fetchContributorInfo(IDataQueryResult queryResult, int startIndex) throws TeamRepositoryException {
		List results = new ArrayList();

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

	/**
	 * Lists all process definitions of the resolved owning application, reading the handles 20 per
	 * page until no page remains, then converting them all in one call with translations.
	 */
	public ProcessDefinitionDTO[] getAllProcessDefinitions(ParmsGetAllProcessDefinitions parmsGetAllProcessDefinitions) throws TeamRepositoryException {
		IItemQuery processDefinitionsQuery = createPredefinedProcessesQuery();
		//Filter by owning application
		String owningApplicationKey = parmsGetAllProcessDefinitions.owningApplicationKey;
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		IPredicate predicate = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.owningApplicationKey()._eq(owningApplicationKey);
		processDefinitionsQuery.filter(predicate);
		
		// Page size 20. The loop below keeps fetching pages from the token until hasNext is false.
		IItemQueryPage processPage = getQueryService().queryItems(processDefinitionsQuery, new Object[0], 20);
		List processDefinitionHandles = new ArrayList();
		boolean hasNext = true;
		while (hasNext) {
			processDefinitionHandles.addAll(processPage.getItemHandles());
			hasNext = processPage.hasNext();
			if (hasNext) processPage = (IItemQueryPage) getQueryService().fetchPage(processPage.getToken(), processPage.getNextStartPosition(), 20);
		}
		List processDefDTOs = processDefinitionsToDTOs(processDefinitionHandles);

		return (ProcessDefinitionDTO[])processDefDTOs.toArray(new ProcessDefinitionDTO[processDefDTOs.size()]);
	}

	/**
	 * Without a pageSize, every definition is returned unpaged and the count is their number. With
	 * a pageSize, definitions are ordered by name, the count is the total, and one page is
	 * converted. For example 45 definitions with pageSize 20: pageNum 2 starts at 40 and returns
	 * 5, while pageNum 3 starts at 60, which is past the end, and is rejected.
	 */
	@Override
	public ResultSetDTO getProcessDefinitions(ParmsGetProcessDefinitions parms) throws TeamRepositoryException
	{	
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		
		String owningApplicationKey =  parms.owningApplicationKey;
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		ParmsGetAllProcessDefinitions parm = new ParmsGetAllProcessDefinitions();
		parm.owningApplicationKey = owningApplicationKey;
		
		Integer pageSize = parms.pageSize;
		
		// The null case goes through getAllProcessDefinitions, which is unordered and resolves the
		// key again.
		if(pageSize == null) {
			ProcessDefinitionDTO[] allDefinitions = getAllProcessDefinitions(parm);
			resultSet.setCount(allDefinitions.length);
			resultSet.getElements().addAll(Arrays.asList(allDefinitions));
			return resultSet;
		}
		
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT);
		IPredicate predicate = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.owningApplicationKey()._eq(owningApplicationKey);
		query.filter(predicate);
		query.orderByAsc(BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT.name());

		IItemQueryPage processPage = getQueryService().queryItems(query, new Object[]{}, pageSize);

		resultSet.setCount(processPage.getResultSize());
		
		// A missing pageNum and pageNum 0 both take the branch below.
		if(parms.pageNum != null && parms.pageNum != 0){
			// An offset at or past the total is rejected instead of returning an empty page.
			if(parms.pageNum * pageSize >= processPage.getResultSize()){
				throw new TeamRepositoryException(Messages.getClientString("ProcessRestService.PageIndexTooHigh"));
			}
			processPage = (IItemQueryPage) getQueryService().fetchPage(processPage.getToken(), parms.pageNum * pageSize, pageSize);
		} else {
			// Page zero is fetched again through the token, at offset 0 with pageSize rows, when
			// the results exceed one page.
			if(processPage.getResultSize() > pageSize) {
				processPage = (IItemQueryPage) getQueryService().fetchPage(processPage.getToken(), 0, pageSize);
			}
		}
		
		List processDefDTOs = processDefinitionsToDTOs(processPage.getItemHandles());
		resultSet.getElements().addAll(processDefDTOs);
		return resultSet;
	}
	/**
	 * Lists the project's non-archived development lines. The project timeline is flagged and
	 * moved to the front, and the others keep their stored order. Each line is fetched once for
	 * the archive check and again to build its DTO.
	 */
	@Override
	public DevelopmentLineDTO[] getProjectDevelopmentLines(ParmsUUID projectAreaUuid)
			throws TeamRepositoryException {
		LinkedList developmentLineDTOs = new LinkedList ();	
		IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaUuid.uuid), null);
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
	
		IDevelopmentLineHandle[] developmentLineHandles = projectArea.getDevelopmentLines();
		IDevelopmentLineHandle projectTimeline = projectArea.getProjectDevelopmentLine();
		
		
		for (IDevelopmentLineHandle handle : developmentLineHandles) {
			if(!isArchived(handle)){
			DevelopmentLineDTO developmentLineDTO = createDevelopmentLineDTO(handle);
				// the project timeline is listed first
				if (projectTimeline!=null && projectTimeline.getItemId().getUuidValue().equals(developmentLineDTO.getItemId())) {
					// addFirst keeps the project timeline at index 0 whichever position it has in
					// the project's list.
					developmentLineDTO.setProjectTimeline(true);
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
	
	/**
	 * Fetches the line complete and copies id, item id, state id, label, dates, summary and
	 * description. With no description, the summary becomes empty and the description is left
	 * unset.
	 */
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
		// Details are decoded as UTF-8, with the platform charset used only if UTF-8 is reported
		// unsupported.
		if (desc != null){
			developmentLineDTO.setSummary(desc.getSummary());
			IContent details = desc.getDetails();
			if (details != null ){
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				getContentService().retrieveContent(details, stream);
				try {
					String description = stream.toString("UTF-8");
					developmentLineDTO.setDescription(description);
				} catch (UnsupportedEncodingException e) {
					developmentLineDTO.setDescription(stream.toString());
				}
			} else {
				developmentLineDTO.setDescription("");
			}
		} else {
			developmentLineDTO.setSummary("");
		}	
		return developmentLineDTO;
	}
	
	/**
	 * Returns the non-archived iteration types of the project area. For context 2 the item id
	 * names a team area and its project area is used. For any other context the id is taken as a
	 * project area id.
	 */
	@Override
	public IterationTypeDTO[] getIterationTypes(ParmsGetIterationTypes parms)
			throws TeamRepositoryException {
		List iterationTypeDTOs = new ArrayList();
		IProjectAreaHandle projectAreaHandle;
		// context 2: the item id names a team area, whose project area is used
		if (parms.processAreaContext == 2) {
			// The team area is fetched only to find its project area.
			ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
			ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
			projectAreaHandle = teamArea.getProjectArea();
		}
		else {
			// The id is used directly as the project area id.
			projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.processAreaItemId), null);
		}		
		IProjectArea projectArea = (IProjectArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
		
		for (IIterationTypeHandle handle : iterationTypeHandles) {
			IIterationType iterationType = (IIterationType) getRepoItemService().fetchItem(handle, IRepositoryItemService.COMPLETE);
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
	
	/**
	 * Delegates to getIterations for the team's development line. When the team has no line, or
	 * the line is archived, it returns an empty array.
	 */
	@Override
	public IterationDTO[] getTeamAreaIterations(ParmsUUID teamAreaUUID)
			throws TeamRepositoryException {
		ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaUUID.uuid), null);
		ITeamArea teamArea = (ITeamArea)getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
		IDevelopmentLineHandle developmentLineHandle = getProcessServerService().getDevelopmentLine(teamArea);
		// isArchived fetches the line again; getDevelopmentLine has already resolved it from the
		// team.
		if (developmentLineHandle != null && !isArchived(developmentLineHandle)) {
			ParmsUUID developmentLineUUID = new ParmsUUID();
			developmentLineUUID.uuid = developmentLineHandle.getItemId().getUuidValue();
			return getIterations(developmentLineUUID);
		}
		else {
			return new IterationDTO[]{};
		}
	}
	
	/**
	 * Returns the non-archived top-level iterations of a development line, each with its
	 * non-archived sub-iterations nested below. Iterations the process service reports as current
	 * are flagged. When a top-level iteration is current, every top-level iteration before it,
	 * with all its descendants, is flagged completed. For example, with I1, I2, I3 and I2 current,
	 * I1 and its subtree are completed and I3 is untouched.
	 */
	@Override
	public IterationDTO[] getIterations(ParmsUUID developmentLineUuid) throws TeamRepositoryException {
		List<IterationDTO> iterationDTOs = new ArrayList<IterationDTO>();
		IDevelopmentLineHandle developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(developmentLineUuid.uuid), null);
		IDevelopmentLine developmentLine = (IDevelopmentLine) getRepoItemService().fetchItem(developmentLineHandle, IRepositoryItemService.COMPLETE);
		// The same array is passed down to processIteration, which treats its last element as the
		// innermost current iteration.
		IIteration[] currentIterations = getProcessService().getCurrentIterations(developmentLineHandle);
		IIterationHandle[] iterationHandles = developmentLine.getIterations();
		
		for (IIterationHandle handle : iterationHandles) {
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
				// Matching is by item id against every entry of the current list, so a top-level
				// iteration and its current sub-iteration can both be flagged.
				boolean currentIteration = isCurrentIteration(iteration, currentIterations);
				if (currentIteration) {
					iterationDTO.setCurrent(true);
					// all iterations before the current one are completed
					Iterator<IterationDTO> iter = iterationDTOs.iterator();
					// Only DTOs added before this one are in the list yet, so only earlier
					// iterations are marked completed.
					while (iter.hasNext()) {
						IterationDTO completedIteration = iter.next();
						completedIteration.setCompleted(true);
						markCompleted(completedIteration);
					}
				}
				iterationDTOs.add(iterationDTO);
				// Sub-iterations are filled after the parent is added. Completion of later
				// siblings is therefore decided by the top-level loop alone.
				processIteration(iteration, iterationDTO, currentIterations);
			}
		}	
				
		return (IterationDTO[]) iterationDTOs.toArray(new IterationDTO[iterationDTOs.size()]);
	}

	/**
	 * Recursively adds the non-archived children of an iteration. When a child is current, the
	 * siblings already added before it, with their descendants, are marked completed. The
	 * iteration matching the last element of the current list is flagged as leaf.
	 */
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
					// Marks the parent's children added so far. The current child is added just
					// after this, so it is not marked.
					markCompleted(iterationDTO);
				}
				// The child DTO is attached before its own children are processed. Deeper
				// completion marks still reach it through the parent's list.
				iterationDTO.getIterations().add(subIterationDTO);
				processIteration(subIteration, subIterationDTO, currentIterations);
			}
		}
		// the innermost current iteration is the leaf
		if (currentIterations.length > 0 && iteration.sameItemId(currentIterations[currentIterations.length-1])) {
			// Only the iteration whose item id matches the last element of currentIterations is
			// flagged as leaf.
			iterationDTO.setLeaf(true);
		}
	}

	/**
	 * Recursively flags every descendant of the given DTO as completed, but not the DTO itself.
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
	 * Linear scan comparing item ids.
	 */
	private boolean isCurrentIteration(IIteration iteration, IIteration[] currentIterations) {
		for (int i = 0; i < currentIterations.length; i++) {
			if (currentIterations[i].sameItemId(iteration)) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Renames, re-ids or re-summarizes one process definition. itemId and stateId are required,
	 * and at least one of name, id or summary must be given. Fields left null are not changed.
	 */
	@Override
	public ProcessDefinitionDTO postProcessDefinition(ParmsPostProcessDefinition parms) throws TeamRepositoryException  {
		
		ArrayList<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
		if (parms.itemId == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$
		}
		if (parms.stateId == null) {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "stateId")); //$NON-NLS-1$
		}
		
		// Rejected because there would be nothing to save.
		if (parms.name == null && parms.id == null && parms.summary == null) {
			throw new IllegalArgumentException(Messages.getClientString("ProcessRestService.PostProcessDefinitionNoUpdates")); //$NON-NLS-1$
		}		
		
		try {
			IProcessDefinitionHandle processDefinitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.itemId), UUID.valueOf(parms.stateId));
			// The working copy is taken from the exact state the client named. If a newer state
			// exists, the save below reports a StaleDataException, which is rethrown with a
			// client-facing message.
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
				// The saved item is used for the response so that the DTO carries the new state
				// id.
				processDefinition = (IProcessDefinition) getProcessService().saveProcessItem(processDefinition).getFirstClientItem();
			} catch (StaleDataException staleData) {
				throw new StaleDataException(Messages.getClientString("ProcessRestService.PostProcessDefinitionStaleData")); //$NON-NLS-1$
			}
			
			List definitionAsList = Arrays.asList(new IProcessDefinition[] { processDefinition });
			return (ProcessDefinitionDTO) (processDefinitionsToDTOs(definitionAsList).get(0));
		} catch (PermissionDeniedException e) {
			// A permission failure on fetch or save surfaces as TeamOperationCanceledException
			// with the same message.
			throw new TeamOperationCanceledException(e.getMessage());
		}
	}
	



    /**
     * Creates a project area when itemId is "new", or edits a working copy of the named state
     * otherwise. The order matters. Plain fields, members, administrators and links are set first.
     * The process XML is then changed by roles, then permissions (existing areas only), then
     * configuration data, each step taking the previous step's text, and the result is stored
     * once. The read access list, timelines and iterations are collected into itemsToSave, and
     * everything is saved in one call. It returns the item id of the saved project area.
     */
    public String postProjectArea(IProcessRestService.ParmsPostProjectArea projectAreaParms) throws TeamRepositoryException {
        try {
            List<IProcessItem> itemsToSave = new ArrayList<IProcessItem>();
            IProjectArea projectArea = null;
            // A missing itemId is rejected in the else branch below.
            if (projectAreaParms.itemId != null) {
                // Any value other than "new" must be a UUID, and stateId must then be present too.
                if (projectAreaParms.itemId.equals("new")) { //$NON-NLS-1$
                    projectArea = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
                    IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) projectArea.getItemHandle();
                } else {
                    IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
                            com.ibm.team.repository.common.UUID.valueOf(projectAreaParms.itemId),
                            com.ibm.team.repository.common.UUID.valueOf(projectAreaParms.stateId));
                    projectArea = (IProjectArea) getRepoItemService().fetchState(projectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                }
                itemsToSave.add(projectArea);
            } else {
                throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$
            }
            if (projectAreaParms.name != null) {
                projectArea.setName(projectAreaParms.name);
            }
            if (projectAreaParms.summary != null) {
                projectArea.getDescription().setSummary(projectAreaParms.summary);
            }
            if (projectAreaParms.description != null) {
                try {
                    // The description is stored as new plain-text UTF-8 content. The stream is
                    // hashed first and then reset, so the same bytes can be stored.
                    byte[] descBytes = projectAreaParms.description.getBytes("UTF-8"); //$NON-NLS-1$
                    ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
                    // create the hashcode of the content
                    HashCode contentHashCode = HashCode.createHashCode(descStream);
                    // it is important to reset the stream after the hashcode has been calculated. Otherwise the
                    // subsequent consumer will not be able to access the stream, hence the description will be lost.
                    descStream.reset();
                    // No content id is passed here, while updateContent passes the id of the
                    // content it replaces.
                    IContent description = getContentService().storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, //$NON-NLS-1$ //$NON-NLS-2$
                            descStream, descBytes.length, null, contentHashCode);
                    projectArea.getDescription().setDetails(description);
                } catch (UnsupportedEncodingException e) {
                    throw new TeamRepositoryException(e);
                } catch (IOException e) {
                    throw new TeamRepositoryException(e);
                }
            }
            ((ProjectArea) projectArea).setInternalPublic(projectAreaParms.publicVisible);
            ((ProjectArea) projectArea).setInternalVisibleToMembers(projectAreaParms.memberVisible);
            ((ProjectArea) projectArea).setInternalVisibleToAccessList(projectAreaParms.specificUserVisible);
            ((ProjectArea) projectArea).setIsProcessProvider(projectAreaParms.isProcessProvider);
            // Overwritten on every post with whatever the request carries, including null.
            String owningApplicationKey = projectAreaParms.owningApplicationKey;
            projectArea.setOwningApplicationKey(owningApplicationKey);

            // Expected shape is
            // {"add":[uuid,...],"remove":[uuid,...],"roles":{uuid:[roleId,...]}}. See
            // changeMembers.
            if (projectAreaParms.jsonMembers != null) {
                try {
                    JSONObject jsonMembersObject = JSONObject.parse(new StringReader(projectAreaParms.jsonMembers));
                    changeMembers(jsonMembersObject, projectArea);
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonMembers"), e); //$NON-NLS-1$
                }
            }
            // Expected shape is {"add":[uuid,...],"remove":[uuid,...]}. See changeAdministrators.
            if (projectAreaParms.jsonAdmins != null) {
                try {
                    JSONObject jsonAdmins = JSONObject.parse(new StringReader(projectAreaParms.jsonAdmins));
                    changeAdministrators(jsonAdmins, projectArea);
                } catch (IOException e) {
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonAdmins"), e); //$NON-NLS-1$
                }
            }
            // New links go into itemsToSave so they are saved with the project. Removed links are
            // only detached from the project.
            changeLinks(projectAreaParms, projectArea, itemsToSave);

            // Returns null when no role changes were requested. Later steps then load the stored
            // XML themselves if they need it.
            String specificationXML = manipulateRoles(projectAreaParms, projectArea);
            // Permission edits are skipped for a project area that is being created.
            if (!projectArea.isNewItem()) {
                specificationXML = changePermissions(projectAreaParms, projectArea, specificationXML);
            }
            // Returns its input unchanged when no configuration data instances were sent.
            specificationXML = changeConfigurationDataInstances(projectAreaParms, projectArea, specificationXML);

            // Stored only if some step produced XML. The content goes into the project's process
            // data map, which is saved with the project below.
            if (specificationXML != null) {
                updateContent(projectArea, specificationXML, "com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
            }

            //manage read access list
            IContributorHandle[] membersToGiveReadAccess = convertToContributorHandles(projectAreaParms.membersToGiveReadAccess);
            // A null id array becomes an empty array, so the check below reduces to "any change
            // requested".
            IContributorHandle[] membersToRemoveReadAccess = convertToContributorHandles(projectAreaParms.membersToRemoveReadAccess);
            final ReadAccessListHandle readAccessListHandle = (ReadAccessListHandle) ((ProjectArea) projectArea).getReadAccessList();
            ReadAccessList readAccessList = null;
            // The read access list is fetched and saved only when at least one contributor is
            // added or removed.
            if ((membersToGiveReadAccess.length > 0) || (membersToRemoveReadAccess.length > 0)) {
                readAccessList = (ReadAccessList) getRepoItemService().fetchItem(readAccessListHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                readAccessList.addContributors(membersToGiveReadAccess);
                readAccessList.removeContributors(membersToRemoveReadAccess);
                itemsToSave.add(readAccessList);
            }

            // Shared by timelines and iterations, so an iteration can name a timeline or parent
            // created in this same request by its placeholder id starting with "new".
            HashMap<String, IItemHandle> newItemMap = new HashMap<String, IItemHandle>();

            // manage timelines
            if (projectAreaParms.jsonTimelines != null && projectAreaParms.jsonTimelines.length > 0) {
                // Every timeline sent, new or existing, is attached to the project and saved with
                // it.
                for (int i = 0; i < projectAreaParms.jsonTimelines.length; i++) {
                    IDevelopmentLine timeline = configureTimeline(newItemMap, projectArea, projectAreaParms.jsonTimelines[i]);
                    projectArea.addDevelopmentLine(timeline);
                    itemsToSave.add(timeline);
                }
            }

            // manage iterations
            if (projectAreaParms.jsonIterations != null && projectAreaParms.jsonIterations.length > 0) {
                // Runs after the timelines, because iterations look up new timelines in
                // newItemMap.
                configureIterations(itemsToSave, newItemMap, projectAreaParms.jsonIterations);
            }

            IItem[] savedItems = null;
            IProjectArea savedProjectArea = null;
            // Compares the request value again. projectArea.isNewItem() was used for the
            // permission check above.
            if (projectAreaParms.itemId.equals("new")) { //$NON-NLS-1$
                // A process definition id takes precedence. Otherwise internalProcessProviderUUID
                // must hold a UUID, and the project takes its process from that provider area.
                if (projectAreaParms.processUuid != null) {
                    IProcessDefinitionHandle definitionHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID
                            .valueOf(projectAreaParms.processUuid), null);
                    projectArea.setProcessDefinition(definitionHandle);
                } else {
                    // Reached only when processUuid is null. The provider id is then parsed
                    // without a null check.
                    IProjectAreaHandle processProvider = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID
                            .valueOf(projectAreaParms.internalProcessProviderUUID), null);
                    ((ProjectArea) projectArea).setProcessProvider(processProvider);
                }
                // Applied only on creation, for a non-empty locale.
                if (null != projectAreaParms.processLocale && projectAreaParms.processLocale.length() > 0) {
                    // For example "pt-BR" splits into language pt and country BR, and
                    // Locale.toString gives "pt_BR".
                    String normalizedLocaleString = stringToLocale(projectAreaParms.processLocale, "-").toString(); //$NON-NLS-1$
                    ((ProjectArea) projectArea).setLocale(normalizedLocaleString);
                }
                // One save covers the project and every linked item, timeline, iteration and read
                // access list collected above.
                savedItems = getProcessService().saveProcessItems(itemsToSave.toArray(new IProcessItem[itemsToSave.size()])).getClientItems();
                // The saved project is found among the results by type and name. The first project
                // area with this name wins.
                savedProjectArea = (IProjectArea) findItem(savedItems, IProjectArea.ITEM_TYPE, projectArea.getName());
                // Initialization runs on the saved project area returned by the save, after
                // everything has been stored.
                getProcessService().initializeProjectArea(savedProjectArea, null);
            } else {
                // The content path can only be changed on an existing project.
                if (projectAreaParms.contentPath != null) {
                    projectArea.setProcessContentPath(projectAreaParms.contentPath);
                }
                // "none" clears the provider, any other value sets it, and a null value leaves it
                // unchanged.
                if (projectAreaParms.internalProcessProviderUUID != null) {
                    ((ProjectArea) projectArea).setProcessProvider(projectAreaParms.internalProcessProviderUUID.equals(ITEMID_NONE) ? null : (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                            .createItemHandle(com.ibm.team.repository.common.UUID.valueOf(projectAreaParms.internalProcessProviderUUID), null));
                }
                try {
                    // A concurrent change to any saved item surfaces as StaleDataException with a
                    // project-area-specific message.
                    savedItems = getProcessService().saveProcessItems(itemsToSave.toArray(new IProcessItem[itemsToSave.size()])).getClientItems();
                    savedProjectArea = (IProjectArea) findItem(savedItems, IProjectArea.ITEM_TYPE, projectArea.getName());
                } catch (StaleDataException e) {
                    throw new com.ibm.team.repository.common.StaleDataException(
                            Messages.getClientString("ProcessRestService.StaleDataSavingProjectArea")); //$NON-NLS-1$
                }
            }
            return savedProjectArea.getItemId().getUuidValue();
        } catch (PermissionDeniedException exception) {
            throw new TeamOperationCanceledException(exception.getMessage());
        }

    }

    /**
     * Builds "op:true" or "op:false" pairs joined by ";", one per authoring operation in array
     * order. A null status from the license check counts as licensed. Any other value counts as
     * unlicensed.
     */
    private String getProcessAuthoringLicenses() {
        String[] result = getLicenseService().checkLicenses(PROCESS_AUTHORING_OPERATION_IDS);
        String licenseInfo = ""; //$NON-NLS-1$
        for (int i = 0; i < result.length; i++) {
            String licenseStatus = result[i];
            // The operation name is the part after the last dot of the id, for example
            // associateSupport.
            String op = PROCESS_AUTHORING_OPERATION_IDS[i].substring(PROCESS_AUTHORING_OPERATION_IDS[i].lastIndexOf('.') + 1);
            if (licenseStatus == null) {
                licenseInfo += op + ":" + "true"; //$NON-NLS-2$ //$NON-NLS-1$
            } else {
                licenseInfo += op + ":" + "false"; //$NON-NLS-2$ //$NON-NLS-1$
            }
            if (i != result.length - 1) {
                licenseInfo += ";"; //$NON-NLS-1$
            }
        }
        return licenseInfo;
    }

    /**
     * Returns the first item of the given type whose name equals the given name, or null when none
     * matches. Item types are compared by identity.
     */
    private IItem findItem(IItem[] savedItems, IItemType itemType, String name) {
        for (IItem item : savedItems) {
            if (item.getItemType() == itemType) {
                IProcessItem processItem = (IProcessItem) item;
                if (name.equals(processItem.getName())) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Expected shape is {"add":[link objects],"remove":[url,...]}. Added links are created and
     * queued for saving. Removed links are detached by the item id taken from each URL.
     */
    private void changeLinks(IProcessRestService.ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, List<IProcessItem> itemsToSave)
            throws TeamRepositoryException {
        if (projectAreaParms.jsonLinks == null)
            return;
        try {
            JSONObject jsonLinks = JSONObject.parse(new StringReader(projectAreaParms.jsonLinks));
            JSONArray added = (JSONArray) jsonLinks.get("add"); //$NON-NLS-1$
            JSONArray removed = (JSONArray) jsonLinks.get("remove"); //$NON-NLS-1$
            if (added != null) {
                addLinks(projectArea, added, itemsToSave);
            }
            if (removed != null) {
                String[] removedLinksURLs = (String[]) removed.toArray(new String[removed.size()]);
                for (int i = 0; i < removedLinksURLs.length; i++) {
                    // The link's item id is the last path segment of the URL, so ".../x/y/ID"
                    // detaches the link whose id is ID.
                    String[] segments = removedLinksURLs[i].split("/"); //$NON-NLS-1$
                    String removedLinkUuid = segments[segments.length - 1];
                    IProjectLinkHandle removedProjectLink = (IProjectLinkHandle) IProjectLink.ITEM_TYPE.createItemHandle(UUID.valueOf(removedLinkUuid), null);
                    projectArea.removeProjectLink(removedProjectLink);
                }
            }

        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonLinks"), e); //$NON-NLS-1$
        }
    }

    /**
     * Each added object supplies linkType, label, targetUrl, targetServicesUrl and
     * consumerRegistryUrl. The link is created new, tied to the project, queued for saving and
     * added to the project.
     */
    private void addLinks(IProjectArea projectArea, JSONArray added, List<IProcessItem> itemsToSave) {
        JSONObject[] addedLinks = (JSONObject[]) added.toArray(new JSONObject[added.size()]);
        for (int i = 0; i < addedLinks.length; i++) {
            JSONObject addedLink = addedLinks[i];
            IProjectLink newProjectLink = (IProjectLink) IProjectLink.ITEM_TYPE.createItem();
            newProjectLink.setLinkType((String) addedLink.get("linkType")); //$NON-NLS-1$
            newProjectLink.setLabel((String) addedLink.get("label")); //$NON-NLS-1$
            newProjectLink.setTargetUrl((String) addedLink.get("targetUrl")); //$NON-NLS-1$
            newProjectLink.setTargetServicesUrl((String) addedLink.get("targetServicesUrl")); //$NON-NLS-1$
            newProjectLink.setTargetConsumerRegistryUrl((String) addedLink.get("consumerRegistryUrl")); //$NON-NLS-1$
            newProjectLink.setProjectArea(projectArea);
            itemsToSave.add(newProjectLink);
            projectArea.addProjectLink(newProjectLink);
        }
    }

    /**
     * A null array yields an empty array, so callers can test the length without a null check.
     */
    private IContributorHandle[] convertToContributorHandles(String[] memberIds) {
        if (memberIds != null) {
            IContributorHandle[] contributorHandles = new IContributorHandle[memberIds.length];
            for (int i = 0; i < memberIds.length; i++) {
                contributorHandles[i] = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(memberIds[i]), null);
            }
            return contributorHandles;
        } else {
            return new IContributorHandle[0];
        }
    }

    /**
     * Parses one timeline JSON object. An itemId starting with "new" creates a new line and
     * records it in newItemMap under that placeholder. Any other itemId is paired with stateId to
     * fetch a working copy. id, name, dates and the project-timeline choice are then applied.
     */
    private IDevelopmentLine configureTimeline(HashMap<String, IItemHandle> newItemMap, IProjectArea projectArea, String timelineData) throws TeamRepositoryException {
        IDevelopmentLine timeline = null;

        try {
            JSONObject jsonTimeline = JSONObject.parse(new StringReader(timelineData));
            String itemId = (String) jsonTimeline.get("itemId"); //$NON-NLS-1$
            // Any id with this prefix, such as "new1" or "new2", counts as a placeholder, so
            // several new timelines can be told apart.
            if (itemId.startsWith("new")) { //$NON-NLS-1$
                timeline = (IDevelopmentLine) IDevelopmentLine.ITEM_TYPE.createItem();
                newItemMap.put(itemId, timeline);
            } else {
                IDevelopmentLineHandle developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(
                        com.ibm.team.repository.common.UUID.valueOf(itemId), com.ibm.team.repository.common.UUID.valueOf(((String) jsonTimeline.get("stateId")))); //$NON-NLS-1$
                timeline = (IDevelopmentLine) getRepoItemService().fetchState(developmentLineHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
            }

            timeline.setProjectArea(projectArea);
            timeline.setId((String) jsonTimeline.get("id")); //$NON-NLS-1$
            timeline.setName((String) jsonTimeline.get("name")); //$NON-NLS-1$
            timeline.setStartDate(getDate(jsonTimeline, "startDate")); //$NON-NLS-1$
            timeline.setEndDate(getDate(jsonTimeline, "endDate")); //$NON-NLS-1$
            // true makes this line the project timeline. false clears the project timeline only
            // when it is currently this line, so other lines are left alone.
            if ((Boolean) jsonTimeline.get("projectTimeline")) { //$NON-NLS-1$
                projectArea.setProjectDevelopmentLine(timeline);
            } else {
                if (timeline.sameItemId(projectArea.getProjectDevelopmentLine())) {
                    projectArea.setProjectDevelopmentLine(null);
                }
            }

            return timeline;
        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonTimelines"), e); //$NON-NLS-1$
        }
    }

    /**
     * Applies iteration edits in two passes. The first pass creates every new iteration, so the
     * second can link a child to a new parent that appears later in the array. For example, a
     * child with parentItemId "new2" listed before "new2" itself still finds it. Existing
     * timelines and parents are taken from itemsToSave when a working copy is already queued, so
     * each is saved once with all its edits.
     */
    private void configureIterations(List<IProcessItem> itemsToSave, HashMap<String, IItemHandle> newItemMap, String[] iterationsData) throws TeamRepositoryException {
        try {
            JSONObject[] jsonIterations = new JSONObject[iterationsData.length];
            // parse the objects from the string ...
            for (int i = 0; i < iterationsData.length; i++) {
                jsonIterations[i] = JSONObject.parse(new StringReader(iterationsData[i]));
            }
            // 1st step for new items, i.e. those not created on the server
            for (int i = 0; i < jsonIterations.length; i++) {
                // Only placeholder ids are handled in this pass. Existing iterations are fetched
                // in the second pass.
                JSONObject jsonIteration = jsonIterations[i];
                String itemId = (String) jsonIteration.get("itemId"); //$NON-NLS-1$
                if (itemId.startsWith("new")) { //$NON-NLS-1$
                    IIteration newIteration = (IIteration) IIteration.ITEM_TYPE.createItem();
                    newItemMap.put(itemId, newIteration);
                }
            }
            // 2nd step create the wc, add the items for saving and set their values
            for (int i = 0; i < jsonIterations.length; i++) {
                // Second pass: gets each iteration, queues it for saving, sets its fields and
                // links it to its timeline and parent.
                IIteration iteration = null;
                JSONObject jsonIteration = jsonIterations[i];
                String itemId = (String) jsonIteration.get("itemId"); //$NON-NLS-1$
                // Placeholder ids resolve to the items created in the first pass. Anything else is
                // fetched at the given state.
                if (newItemMap.containsKey(itemId)) {
                    iteration = (IIteration) newItemMap.get(itemId);
                } else {
                    IIterationHandle iterationHandle = (IIterationHandle) IIteration.ITEM_TYPE.createItemHandle(
                            com.ibm.team.repository.common.UUID.valueOf(itemId), com.ibm.team.repository.common.UUID.valueOf(((String) jsonIteration.get("stateId")))); //$NON-NLS-1$
                    iteration = (IIteration) getRepoItemService().fetchState(iterationHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                }
                itemsToSave.add(iteration);

                iteration.setId((String) jsonIteration.get("id")); //$NON-NLS-1$
                iteration.setName((String) jsonIteration.get("name")); //$NON-NLS-1$
                iteration.setStartDate(getDate(jsonIteration, "startDate")); //$NON-NLS-1$
                iteration.setEndDate(getDate(jsonIteration, "endDate")); //$NON-NLS-1$
                iteration.setHasDeliverable((Boolean) jsonIteration.get("hasDeliverable")); //$NON-NLS-1$
                String iterationTypeItemId = (String) jsonIteration.get("iterationTypeItemId"); //$NON-NLS-1$
                // The none marker clears the type. Any other value must be a UUID.
                if (iterationTypeItemId.equals("com.ibm.team.process.internal.iteration.type.none")) {
                    iteration.setIterationType(null);
                } else {
                    IIterationTypeHandle iterationTypeHandle = (IIterationTypeHandle) IIterationType.ITEM_TYPE.createItemHandle(
                            com.ibm.team.repository.common.UUID.valueOf(iterationTypeItemId), null);
                    iteration.setIterationType(iterationTypeHandle);
                }

                String timelineItemId = (String) jsonIteration.get("timelineItemId"); //$NON-NLS-1$
                String timelineStateId = (String) jsonIteration.get("timelineStateId"); //$NON-NLS-1$
                IDevelopmentLine timeline = null;
                // A new timeline from configureTimeline is found here by its placeholder id.
                if (newItemMap.containsKey(timelineItemId)) {
                    timeline = (IDevelopmentLine) newItemMap.get(timelineItemId);
                } else {
                    // Reuses an already queued working copy, so edits from several iterations land
                    // on the same timeline item.
                    timeline = (IDevelopmentLine) getProcessItemToBeSaved(timelineItemId, itemsToSave);
                    if (timeline == null) {
                        IDevelopmentLineHandle timelineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID.valueOf(timelineItemId),
                                com.ibm.team.repository.common.UUID.valueOf(timelineStateId));
                        timeline = (IDevelopmentLine) getRepoItemService().fetchState(timelineHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                        itemsToSave.add(timeline);
                    }
                }
                iteration.setDevelopmentLine(timeline);
                // true makes this iteration the timeline's current one. false leaves the current
                // iteration as it is.
                if ((Boolean) jsonIteration.get("current")) {
                    timeline.setCurrentIteration(iteration);
                }

                String parentItemId = (String) jsonIteration.get("parentItemId"); //$NON-NLS-1$
                String parentStateId = (String) jsonIteration.get("parentStateId"); //$NON-NLS-1$
                // A parentItemId equal to the timeline id marks a top-level iteration, which is
                // added to the timeline directly. Otherwise it is linked on both sides to its
                // parent iteration.
                if (!timelineItemId.equals(parentItemId)) {
                    IIteration parentIteration = null;
                    if (newItemMap.containsKey(parentItemId)) {
                        parentIteration = (IIteration) newItemMap.get(parentItemId);
                    } else {
                        parentIteration = (IIteration) getProcessItemToBeSaved(parentItemId, itemsToSave);
                        if (parentIteration == null) {
                            IIterationHandle parentIterationHandle = (IIterationHandle) IIteration.ITEM_TYPE
                                    .createItemHandle(com.ibm.team.repository.common.UUID.valueOf(parentItemId), com.ibm.team.repository.common.UUID.valueOf(parentStateId));
                            parentIteration = (IIteration) getRepoItemService().fetchState(parentIterationHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
                            itemsToSave.add(parentIteration);
                        }
                    }
                    iteration.setParent(parentIteration);
                    parentIteration.addChild(iteration);
                } else {
                    timeline.addIteration(iteration);
                }
            }
        } catch (IOException e) {
            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonIterations"), e); //$NON-NLS-1$
        }

    }

    /**
     * Linear scan comparing item id strings. New items already have item ids, so they can match
     * too.
     */
    private IProcessItem getProcessItemToBeSaved(String itemId, List<IProcessItem> items) {
        Iterator<IProcessItem> iter = items.iterator();
        while (iter.hasNext()) {
            IProcessItem next = iter.next();
            if (next.getItemId().getUuidValue().equals(itemId)) {
                return next;
            }
        }
        return null;
    }

	/**
	 * Reads an RFC 3339 timestamp from the named attribute. A missing or blank value gives null,
	 * and a value that cannot be parsed raises a TeamRepositoryException naming the attribute.
	 */
	private Timestamp getDate(JSONObject jsonTimeline, String dateAttribute) throws TeamRepositoryException {
		try {
			String date = (String) jsonTimeline.get(dateAttribute);
			if (date == null || date.trim().length()<=0)
				return null;
			return DateUtils.parseTimeRFC3339(date);
		} catch (ParseException e) {
			throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), dateAttribute), e); //$NON-NLS-1$
		}
	}

	/**
	 * Applies role edits to the project's compiled specification XML. Returns null when no roles
	 * were sent or nothing changed.
	 */
	private String manipulateRoles(ParmsPostProjectArea projectAreaParms, IProjectArea projectArea) throws TeamRepositoryException{
		String specificationXML = null;
		if (projectAreaParms.jsonRoles != null) {
			try {
				JSONObject jsonRoles = (JSONObject) JSONObject.parse(new StringReader(projectAreaParms.jsonRoles));
				specificationXML = changeRoles(jsonRoles,projectArea,"com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
			} catch (IOException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonRoles"), e);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return specificationXML;
	}

	/**
	 * Applies role edits to the team's customization XML. Returns null when no roles were sent or
	 * nothing changed.
	 */
	private String manipulateRoles(ParmsPostTeamArea teamAreaParms, ITeamArea teamArea) throws TeamRepositoryException{
		String customizationXML = null;
		if (teamAreaParms.jsonRoles != null) {
			try {
				JSONObject jsonRoles = (JSONObject) JSONObject.parse(new StringReader(teamAreaParms.jsonRoles));
				customizationXML = changeRoles(jsonRoles,teamArea,"com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
			} catch (IOException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "teamAreaParms.jsonRoles"), e);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		return customizationXML;
	}

	
	/**
	 * Applies all removals first, then all additions. Every single role change parses the current
	 * text again, because the offsets in a change record only fit the text it was computed from.
	 * The stored XML is loaded once, at whichever step needs it first. Returns null when the
	 * result is empty.
	 */
	private String changeRoles(JSONObject jsonRoles, IProcessArea processArea, String contentKey) throws TeamRepositoryException
	{
		StringBuffer changedSpec = new StringBuffer();
		JSONArray jsonAddedRoles = (JSONArray)jsonRoles.get("add"); //$NON-NLS-1$
		JSONArray jsonRemoveRoles = (JSONArray)jsonRoles.get("remove"); //$NON-NLS-1$

		// A project area edits its specification model. A team area edits its customization model.
		boolean specificationChange = (processArea instanceof IProjectArea);

		// Expected shape is {"add":[{id,label,description,cardinality}],"remove":[{id}]}.
		if (jsonRemoveRoles != null) {
			JSONObject[] removedRoles = (JSONObject[]) jsonRemoveRoles.toArray(new JSONObject[jsonRemoveRoles.size()]);

			Map data = processArea.getProcessData();
			IContent xmlContent = (IContent) data.get(contentKey);
			String xmlSource = createStringFromContent(xmlContent);
			changedSpec = new StringBuffer(xmlSource);

			// One removal per pass, each on a freshly parsed model of the updated text.
			for (int i = 0; i < removedRoles.length; i++) {
				JSONObject removedRole = removedRoles[i];

				AbstractModel model = null;
				ProcessModelChange[] changes;
				if (specificationChange) {
					model = createProcessSpecificationModel(changedSpec.toString());
					changes = ((WriteableProcessSpecificationModel) model).removeRoleDefinitions(new String[]{(String) removedRole.get("id")} ); //$NON-NLS-1$
				} else {
					model = createTeamCustomizationModel(changedSpec.toString());
					changes = ((WriteableTeamCustomizationModel) model).removeRoleDefinitions(new String[]{(String) removedRole.get("id")} ); //$NON-NLS-1$
				}
				changedSpec = changeRoles(changedSpec, model, changes);
			}
		}
		// Additions run after removals, so an id both removed and added ends up defined with the
		// new values.
		if (jsonAddedRoles != null) {
			JSONObject[] addedRoles = (JSONObject[]) jsonAddedRoles.toArray(new JSONObject[jsonAddedRoles.size()]);
			// The stored XML is loaded here only when no removal step already loaded it.
			if (changedSpec.length() == 0) {
				Map data = processArea.getProcessData();
				IContent xmlContent = (IContent) data.get(contentKey);
				String xmlSource = createStringFromContent(xmlContent);
				changedSpec = new StringBuffer(xmlSource);
			}
			for (int i = 0; i < addedRoles.length; i++) {
				JSONObject addedRole = addedRoles[i];

				AbstractModel model = null;
				// The JSON number arrives as a Long. A cardinality of exactly 1 becomes true, and
				// any other value becomes false.
				boolean cardinality = ((Long)addedRole.get("cardinality")).longValue() == 1;  //$NON-NLS-1$
				ProcessModelChange[] changes;
				if (specificationChange) {
					model = createProcessSpecificationModel(changedSpec.toString());
					changes = (ProcessModelChange[])((WriteableProcessSpecificationModel) model).addRoleDefinitions(new String[]{(String) addedRole.get("id")}, //$NON-NLS-1$
							new String[]{(String) addedRole.get("label")}, //$NON-NLS-1$
							new String[]{(String) addedRole.get("description")}, //$NON-NLS-1$
							new boolean[]{cardinality});
				} else {
					model = createTeamCustomizationModel(changedSpec.toString());
					changes = (ProcessModelChange[])((WriteableTeamCustomizationModel) model).addRoleDefinitions(new String[]{(String) addedRole.get("id")}, //$NON-NLS-1$
							new String[]{(String) addedRole.get("label")}, //$NON-NLS-1$
							new String[]{(String) addedRole.get("description")}, //$NON-NLS-1$
							new boolean[]{cardinality});
				}
				changedSpec = changeRoles(changedSpec, model, changes);
			}
		}

		// Returning null tells callers there is no XML to store.
		if (changedSpec.length() > 0) {
			return changedSpec.toString();
		} else {
			return null;
		}
	}

	/**
	 * Applies each non-null change record by replacing its start-to-end range with its new XML.
	 * For a team customization that was just created from the default XML, the first change's XML
	 * replaces the whole buffer instead, and the flag is cleared so later changes splice normally.
	 */
	private StringBuffer changeRoles(StringBuffer changedSpec, AbstractModel model, ProcessModelChange[] changes) {
		for (int i = 0; i < changes.length; i++) {
			ProcessModelChange change = changes[i];
			if (change != null) {
				String changedXML = change.getXMLSourceChange();
				if (model instanceof WriteableTeamCustomizationModel) {
					// if a new customization contribution, override changedSpec instead of replacing text
					WriteableTeamCustomizationModel teamCustomizationModel = (WriteableTeamCustomizationModel) model;
					// The flag is set by createTeamCustomizationModel when the stored
					// customization was empty.
					if (teamCustomizationModel.isNewCustomization()) {
						changedSpec = new StringBuffer(changedXML);
						teamCustomizationModel.setNewCustomization(false);
					} else {
						changedSpec.replace(change.getStartOffset(), change.getEndOffset(), changedXML);
					}
				} else {
					changedSpec.replace(change.getStartOffset(), change.getEndOffset(), changedXML);
				}
			}
		}
		return changedSpec;
	}

	/**
	 * @param processArea
	 * @throws TeamRepositoryException
	 */
	private void changeMembers(JSONObject jsonMembers, IProcessArea processArea) throws TeamRepositoryException {
		// Expected shape is {"add":[uuid,...],"remove":[uuid,...],"roles":{uuid:[roleId,...]}}.
		// Members are added first, then removed, then roles are set. A contributor both removed
		// and given roles therefore ends up outside the area but with role data stored.
		JSONArray addObj = (JSONArray) jsonMembers.get("add");  //$NON-NLS-1$
		JSONArray removeObj = (JSONArray) jsonMembers.get("remove");  //$NON-NLS-1$
		JSONObject roleObj = (JSONObject) jsonMembers.get("roles");  //$NON-NLS-1$

		//add the members
		if(addObj!=null) {
			// Each entry must be a UUID string of a contributor.
			String[] addUids =  (String[])addObj.toArray(new String[addObj.size()]);
			for(int i=0; i<addUids.length; i++){
				processArea.addMember( (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(addUids[i]), null));
			}
		}
		
		// A removed member's persisted role data is overwritten with an empty role list, so no old
		// roles remain attached to the contributor.
		if(removeObj!=null){
			//remove the members and clear their roles
			String[] removeUids =  (String[])removeObj.toArray(new String[removeObj.size()]);
			for(int i=0; i<removeUids.length; i++){
				IContributorHandle contribHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(removeUids[i]), null);
				processArea.removeMember(contribHandle);
				String unassignedRoleData = RolePersistence.serialize(new IRole[0]);
				RolePersistence.setPersistedRoleData(processArea.getTeamData(),contribHandle, unassignedRoleData);
			}
		}
		
		//set the roles
		if(roleObj!=null) {
			// Role ids are resolved against all roles the server process reports for this area.
			IServerProcess serverProcess = getProcessServerService().getServerProcess(processArea);
			IRole[] allRoles = serverProcess.getRoles(processArea);
			// Each key is a contributor UUID, and its value lists role ids in the order they
			// should be stored.
			for(Iterator i = roleObj.keySet().iterator(); i.hasNext();){
				Object roleKey = i.next();
				IContributorHandle contribHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf((String)roleKey), null);
				JSONArray jsonRoles = (JSONArray)roleObj.get(roleKey);
				List selectedRoleArray = new ArrayList();
				
				for(ListIterator j = (ListIterator)jsonRoles.listIterator(); j.hasNext(); ){
					String curRole = (String)j.next();
					// Ids that match no role of the area are dropped without error. The stored
					// roles follow the request order.
					for(int k=0;k<allRoles.length;k++){
						if(curRole.equals(allRoles[k].getId())) {
							selectedRoleArray.add(allRoles[k]);
							break;
						}
					}
				}
				String roleData = RolePersistence.serialize((IRole[]) selectedRoleArray.toArray(new IRole[selectedRoleArray.size()]));
				RolePersistence.setPersistedRoleData(processArea.getTeamData(),contribHandle, roleData);
			}
		}
	}

	/**
	 * Splits one action path argument on the literal separator ":~_:~", so "a:~_:~b" gives
	 * ["a","b"]. An empty string gives one empty path.
	 */
	private String[] processPathArg(String paths) {
		if(paths.length() == 0)
			return new String[]{paths};
		else
			return paths.split(":~_:~"); //$NON-NLS-1$
	}

	/**
	 * Context 1 reads the project permission extensions of a project area, and context 2 the team
	 * permission extensions of a team area. The area is fetched complete in both cases. A missing
	 * id or any other context is rejected.
	 */
	public PermissionDTO[] getPermissionExtensions(ParmsPermissionContext permissionContext) throws TeamRepositoryException {
		if (permissionContext.processAreaItemId != null && !(permissionContext.processAreaItemId.length() == 0)) {
			IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(permissionContext.owningApplicationKey);
			IProcessArea processArea = null;
			switch (permissionContext.context) {
				case 1: { //project area permissions
					IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle )IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(permissionContext.processAreaItemId), null);
					//must be complete to check contributor membership
					processArea = (IProcessArea) getRepoItemService().fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
					PermissionExtensionDataReader reader = new PermissionExtensionDataReader(processExtensions, getRepoItemService(), getContentService(), getQueryService(), getProcessService(), processArea);
					return reader.getProjectPermissions();
				}
				case 2: { //team area permissions
					ITeamAreaHandle teamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(permissionContext.processAreaItemId), null);
					//must be complete to check contributor membership
					processArea = (IProcessArea) getRepoItemService().fetchItem(teamAreaHandle, IRepositoryItemService.COMPLETE);
					PermissionExtensionDataReader reader = new PermissionExtensionDataReader(processExtensions, getRepoItemService(), getContentService(), getQueryService(), getProcessService(), processArea);
					return reader.getTeamPermissions();
				}
				default: {
					throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.InvalidPermissionExtensionContext"), Integer.valueOf(permissionContext.context))); //$NON-NLS-1$
				}
			}
		} else {
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "processAreaItemId")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Creates a team area when itemId is "new", or edits a working copy of the named state
	 * otherwise. Fields, members and administrators are set first. Role edits then produce
	 * customization XML. For an existing team, changePermissions continues from that XML and
	 * stores it. For a new team, the role XML is stored directly. A new team with a parent
	 * description is attached to the project hierarchy and saved together with the project.
	 * Returns the saved team's item id.
	 */
	public String postTeamArea(ParmsPostTeamArea teamAreaParms) throws TeamRepositoryException {
		if (teamAreaParms.itemId == null)
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
		
		ITeamArea teamArea;
		ITeamAreaHandle teamAreaHandle;
		// Any value other than "new" must be a UUID, and stateId must then be present too.
		if(teamAreaParms.itemId.equals("new")) { //$NON-NLS-1$
		
			teamArea = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
			teamAreaHandle = (ITeamAreaHandle)teamArea.getItemHandle();
		} else {
			//fetch a working copy of the existing team area
			teamAreaHandle =  (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaParms.itemId), UUID.valueOf(teamAreaParms.stateId));
			teamArea = (ITeamArea) getRepoItemService().fetchState(teamAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
		}

		if (teamAreaParms.name != null)
			teamArea.setName(teamAreaParms.name);
		if (teamAreaParms.summary != null) {
			teamArea.getDescription().setSummary(teamAreaParms.summary);
		}

		// Stored as new plain-text UTF-8 content. The stream is hashed, reset, then stored.
		if (teamAreaParms.description != null) {
			try {
				byte[] descBytes = teamAreaParms.description.getBytes("UTF-8"); //$NON-NLS-1$
				ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
				HashCode contentHashCode = HashCode.createHashCode(descStream);
				descStream.reset();
				IContent description = getContentService().storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, descStream, descBytes.length , null, contentHashCode); //$NON-NLS-1$ //$NON-NLS-2$
				teamArea.getDescription().setDetails(description);
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		}

		if (teamAreaParms.jsonMembers != null) {
			try {
				JSONObject jsonMembers = (JSONObject) JSONObject.parse(new StringReader(teamAreaParms.jsonMembers));
				changeMembers(jsonMembers, teamArea);
			} catch (IOException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "teamAreaParms.jsonMembers"), e);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		if (teamAreaParms.jsonAdmins != null) {
			try {
				JSONObject jsonObject = (JSONObject) JSONObject.parse(new StringReader(teamAreaParms.jsonAdmins));
				changeAdministrators(jsonObject,teamArea);
			} catch (IOException e) {
				throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "teamAreaParms.jsonAdmins"), e);  //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Null when no roles were sent. changePermissions then loads the stored XML itself if
		// permission edits need it.
		String customizationXML = manipulateRoles(teamAreaParms,teamArea);
		// Permission edits run only for an existing team. changePermissions also stores the XML,
		// including role-only changes, so no separate updateContent is needed on this path.
		if (!teamArea.isNewItem()) {
			changePermissions(teamAreaParms,teamArea,customizationXML);
		} else if (customizationXML != null) {
			updateContent(teamArea, customizationXML, "com.ibm.team.internal.process.settings.xml"); //$NON-NLS-1$
		}

		if (teamAreaParms.contentPath != null) {
			teamArea.setProcessContentPath(teamAreaParms.contentPath);
		}

		IItem[] savedItems = null;
		// A new team sent without a parent falls through to the plain save below.
		if(teamAreaParms.jsonParentProcessArea != null && teamAreaParms.itemId.equals("new")) { //$NON-NLS-1$
			// do new setup for teamarea creation
			try {
				JSONObject jsonObject = (JSONObject) JSONObject.parse(new StringReader(teamAreaParms.jsonParentProcessArea));
				String type = (String)jsonObject.get("type"); //$NON-NLS-1$
				String itemId = (String)jsonObject.get("itemId"); //$NON-NLS-1$
				// Expected shape is {"type":"projectArea" or anything else,"itemId":uuid}. Any
				// type other than projectArea means the parent is a team area.
				if(type.equals("projectArea")) { //$NON-NLS-1$
					IProjectAreaHandle parentProjectAreaHandle = (IProjectAreaHandle)  IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
					// The project is fetched as a working copy because its team hierarchy changes
					// and must be saved together with the new team.
					IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
					ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
					IDevelopmentLineHandle developmentLineHandle = null;
					String developmentLineUuid = teamAreaParms.developmentLineUuid;
					if(developmentLineUuid != null)  {
						developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(developmentLineUuid), null);
					}

					// The team becomes a root with the given development line, which is null when
					// none was sent.
					hierarchy.addRoot(teamArea,developmentLineHandle);
					teamArea.setProjectArea(parentProjectAreaHandle);
					savedItems = getProcessService().saveProcessItems(new IProcessItem[]{parentProjectArea,teamArea}).getClientItems();
				} else {
					// This is a child team, so look up the project area through the parent team area
					ITeamAreaHandle parentTeamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
					// The parent team is only read, to find the project whose hierarchy receives
					// the new child.
					ITeamArea parentTeamArea = (ITeamArea) getRepoItemService().fetchItem(parentTeamAreaHandle, IRepositoryItemService.COMPLETE);
					IProjectAreaHandle parentProjectAreaHandle = parentTeamArea.getProjectArea();
					IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
					ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
					
					// The child is recorded in the project's hierarchy, and the project is saved
					// together with the team.
					hierarchy.addChild(parentTeamAreaHandle, teamArea);
					teamArea.setProjectArea(parentProjectAreaHandle);					
					savedItems = getProcessService().saveProcessItems(new IProcessItem[]{parentProjectArea,teamArea}).getClientItems();
				}
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
		} else {
			// normal team area save
			try {
				// A concurrent change surfaces as StaleDataException with a team-specific message.
				savedItems = getProcessService().saveProcessItem(teamArea).getClientItems();
			} catch (StaleDataException e) {
				throw new StaleDataException(Messages.getClientString("ProcessRestService.StaleDataSavingTeamArea")); //$NON-NLS-1$
			}
		}

		// The saved team is found by type and name among the returned items.
		ITeamArea savedTeamArea = (ITeamArea) findItem(savedItems, ITeamArea.ITEM_TYPE,teamArea.getName());
		return savedTeamArea.getItemId().getUuidValue();
	}

	/**
	 * Administrators are kept in a map keyed by UUID string, so duplicate ids collapse. Additions
	 * are applied before removals, so an id in both lists ends up removed. The area's list is only
	 * replaced when add or remove was sent. The order of the result follows HashMap iteration, not
	 * the request.
	 */
	private void changeAdministrators(JSONObject jsonAdmins, IProcessArea processArea) {
		JSONArray addObj = (JSONArray) jsonAdmins.get("add"); //$NON-NLS-1$
		JSONArray removeObj = (JSONArray) jsonAdmins.get("remove"); //$NON-NLS-1$
		
		// collect the current administrators by item id
		Map adminHandles = new HashMap();
		// The map starts from the current administrators, so untouched ones are kept.
		for (IContributorHandle curHandle : processArea.getAdministrators()) {
			adminHandles.put(curHandle.getItemId().getUuidValue(), curHandle);
		}

		//add new admin
		if(addObj!=null){
			// Each entry must be a UUID string.
			String[] addUuids =  (String[])addObj.toArray(new String[addObj.size()]);
			for(ListIterator i = (ListIterator)Arrays.asList(addUuids).listIterator(); i.hasNext(); ){ 
				String itemId = (String)i.next();
				adminHandles.put(itemId, IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null));
			}
		}
		// Removal matches the UUID strings used as map keys.
		if(removeObj!=null){
			String[] removeUuids =  (String[])removeObj.toArray(new String[removeObj.size()]);
			for(ListIterator i = (ListIterator)Arrays.asList(removeUuids).listIterator(); i.hasNext(); ){ 
				adminHandles.remove(i.next());
			}
		}
		
		// Without add or remove the area is left untouched, even though the map was built.
		if(addObj!=null || removeObj!=null) {
			processArea.setAdministrators((IContributorHandle[]) adminHandles.values().toArray(new IContributorHandle[adminHandles.size()]));
		}
	}

	/**
	 * Deploys the predefined process definitions for the given application key. A permission
	 * failure is rethrown as TeamOperationCanceledException.
	 */
	public void postDeployPredefinedProcessDefinitions(ParmsPostPredefinedProcessDefinitions parms) throws TeamRepositoryException {
		try {
			String owningApplicationKey = parms.owningApplicationKey;
			getProcessService().deployPredefinedProcessDefinitions(owningApplicationKey, null);
		} catch (PermissionDeniedException exception) {
			throw new TeamOperationCanceledException(exception.getMessage());
		}
	}
	
	/**
	 * Fetches the project area complete and asks the process service to archive it.
	 */
	public void postArchiveProjectArea(ParmsUUID parms) throws TeamRepositoryException {
		IProjectAreaHandle projectHandle = (IProjectAreaHandle )IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
		IProjectArea projectArea = (IProjectArea)getRepoItemService().fetchItem(projectHandle, IRepositoryItemService.COMPLETE);
		getProcessService().archiveProcessItem(projectArea);
	}
        
    /**
     * jsonInvitees must be a JSON array of contributor UUID strings. A project area id takes
     * precedence over a team area id, and at least one of them must be given.
     */
    public void postGenerateTeamInvitations(ParmsGenerateTeamInvitations parms) throws TeamRepositoryException {
		
		// An empty invitee string is rejected before parsing.
		if (parms.jsonInvitees == null || parms.jsonInvitees.length() == 0)
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "jsonInvitees")); //$NON-NLS-1$ //$NON-NLS-2$
		if ((parms.projectAreaUuid == null || parms.projectAreaUuid.length() == 0) && (parms.teamAreaUuid == null || parms.teamAreaUuid.length() == 0))
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameterTwo"), "projectAreaUuid", "teamAreaUuid")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		IContributorHandle[] recipients = null;
		try
		{
            // Each element is turned into a contributor handle through its string form.
            JSONArray userArray = JSONArray.parse(new StringReader(parms.jsonInvitees));
            recipients = new IContributorHandle[userArray.size()];
            for (int i = 0; i < recipients.length; i++) {
            	recipients[i] = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(userArray.get(i).toString()), null);
            }
		} catch (IOException e) {
            throw new TeamRepositoryException(e);
		}
		
		IProcessAreaHandle processHandle = null;
		// The team area id is used only when no project area id is given.
		if ((parms.projectAreaUuid != null) && (parms.projectAreaUuid.length() != 0)) {
			processHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaUuid), null);
		} else {
			processHandle = (IProcessAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.teamAreaUuid), null);
		}
		
		this.generateTeamInvitation(parms.subject, parms.message, parms.cc, recipients, processHandle);
	}
    
    /**
     * Protected so that it can be overridden; here it passes everything straight to the process
     * service.
     */
    protected void generateTeamInvitation(String subject, String message, String cc, IContributorHandle[] recipients, IProcessAreaHandle processHandle) throws TeamRepositoryException {
    	getProcessService().generateTeamInvitation(subject, message, cc, recipients, processHandle);
    }

	/**
	 * Delete a process definition.
	 */
	public ProcessDefinitionDTO postDeleteProcessDefinition(ParmsUUID parms) throws TeamRepositoryException {
    	
    	// An empty or missing id is rejected before UUID.valueOf would see it.
    	if ((parms.uuid == null) || (parms.uuid.length() == 0))
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
    	
    	try {
			IProcessDefinitionHandle processHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
			// The report lists the deleted process items, and the first one is taken as the
			// deleted definition.
			IItemChangeReport report = getProcessService().deleteProcessItem(processHandle, true);
			// Only item id and name are copied into the response, since the definition no longer
			// exists to be read again.
			IProcessDefinition definition = (IProcessDefinition) report.getDeletedProcessItems()[0];
			
			ProcessDefinitionDTO processDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
			processDTO.setItemId(definition.getItemId().getUuidValue());
			processDTO.setName(definition.getName());
			
			return processDTO;
			
    	} catch (PermissionDeniedException exception) {
    		throw new TeamOperationCanceledException(exception.getMessage());
    	}
	}
		
	/**
	 * These accessors look the service up through getService on each call instead of caching it in
	 * a field.
	 */
	private IContentService getContentService()
	{
		return (IContentService) this.getService(IContentService.class);
	}
	
	private IContributorService getContributorService() {
		return (IContributorService) this.getService(IContributorService.class);
	}
	
	private IRepositoryItemService getRepoItemService() {
	    	return (IRepositoryItemService) this.getService(IRepositoryItemService.class);
	}
	
	private IQueryService getQueryService() {
		return (IQueryService) this.getService(IQueryService.class);
	}
	
	private IServerQueryService getServerQueryService() {
		return (IServerQueryService) this.getService(IServerQueryService.class);
	}
	
	private IProcessService getProcessService() {
		return (IProcessService) this.getService(IProcessService.class);
	}
	private IProcessDefinitionTranslationService getProcessDefinitionTranslationService() {
		return (IProcessDefinitionTranslationService) this.getService(IProcessDefinitionTranslationService.class);
	}
	private IProcessServerService getProcessServerService() {
		return (IProcessServerService) this.getService(IProcessServerService.class);
	}   
	private ILicenseService getLicenseService() {
		return (ILicenseService) this.getService(ILicenseService.class);
	}

	/**
	 * Applies one grant or revoke for one role and operation, once per action path. Each pass
	 * parses the current text again, because change offsets only fit the text they were computed
	 * from. The permission path is the operation id and the action path joined by "~#_~#". The
	 * extension permissions are set on the model before the call, as project or team permissions
	 * depending on the change type.
	 */
	private String processPermissionChanges(PermissionDTO[] extensionPermissions, boolean grant, boolean processSpecificationChange, int changeType, String itemId, String roleId,
			PermissionPath iterationPath, String operationId, String[] actionPaths, String xmlSource)
			throws TeamRepositoryException {
		StringBuffer changedSpec = new StringBuffer(xmlSource);
		AbstractModel model = null;
		// Each action path is applied on top of the text produced by the previous one.
		for (int i=0; i < actionPaths.length; i++) {
			if (processSpecificationChange) {
    			model = createProcessSpecificationModel(changedSpec.toString());
    		} else {
				model = createTeamCustomizationModel(changedSpec.toString());
			}
			ProcessModelChange[] changes = new ProcessModelChange[0];
			// One path per pass, for example operation "op" with action path "p" gives "op~#_~#p".
			PermissionPath[] paths = new PermissionPath[] {new PermissionPath(operationId + "~#_~#" + actionPaths[i])};
			// In the grant branch only types 0 to 4 have cases. Any other type leaves changes
			// empty, and the text is unchanged.
			if (grant) {
				switch (changeType) {
				case 0: // Project configuration
					model.setProjectPermissions(extensionPermissions);
					changes = ((WriteableProcessSpecificationModel) model).grantProjectConfigurationPermissions(roleId, paths);
					break;
				case 1: // Team configuration
					model.setTeamPermissions(extensionPermissions);
					changes = model.grantTeamConfigurationPermissions(roleId, paths);
					break;
				case 2: // Permissions per development line 
					model.setTeamPermissions(extensionPermissions);
					changes = model.grantDevelopmentLinePermissions(itemId, roleId, paths);
					break;
				case 3: // Permissions per iteration type
					model.setTeamPermissions(extensionPermissions);
					changes = model.grantIterationTypePermissions(itemId, roleId, paths);
					break;
				case 4: // Permissions per iteration
					model.setTeamPermissions(extensionPermissions);
					changes = model.grantIterationPermissions(itemId, iterationPath, roleId, paths);
					break;
				}
	    	} else {
				// Cases 5 to 8 share the revoke calls of 1 to 4 and pass true as the last
				// argument. Type 0 has only a plain revoke.
				switch (changeType) {
				case 0: // Project configuration
					model.setProjectPermissions(extensionPermissions);
					changes = ((WriteableProcessSpecificationModel) model).revokeProjectConfigurationPermissions(roleId, paths);
					break;
				case 1: // Team configuration
				// Type 5 is the override-clearing variant of team configuration.
				case 5:
					model.setTeamPermissions(extensionPermissions);
					changes = model.revokeTeamConfigurationPermissions(roleId, paths, changeType == 5);
					break;
				case 2: // Permissions per development line 
				case 6:
					model.setTeamPermissions(extensionPermissions);
					changes = model.revokeDevelopmentLinePermissions(itemId, roleId, paths, changeType == 6);
					break;
				case 3: // Permissions per iteration type
				case 7:
					model.setTeamPermissions(extensionPermissions);
					changes = model.revokeIterationTypePermissions(itemId, roleId, paths, changeType == 7);
					break;
				case 4: // Permissions per iteration
				case 8:
					model.setTeamPermissions(extensionPermissions);
					changes = model.revokeIterationPermissions(itemId, iterationPath, roleId, paths, changeType == 8);
					break;
				}
			}
			// Null change records are skipped. The others are spliced in order.
			for (int j = 0; j < changes.length; j++) {
				ProcessModelChange change = changes[j];
				if (change == null) {
					continue;
				}
				String changedXML = change.getXMLSourceChange();
				// update blank customization document
				if (model instanceof WriteableTeamCustomizationModel) {
					WriteableTeamCustomizationModel teamCustomizationModel = (WriteableTeamCustomizationModel) model;
					// The stored customization was empty, so the model was built from the default
					// XML.
					if (teamCustomizationModel.isNewCustomization()) {
						// For team configuration, the change's XML replaces the whole text. For
						// other types, it is spliced into a fresh copy of the default XML at the
						// recorded offsets.
						if (changeType == 1) {
							changedSpec = new StringBuffer(change.getXMLSourceChange());
						} else {
							changedSpec = new StringBuffer(WriteableTeamCustomizationModel.getDefaultXML());
							changedSpec.replace(change.getStartOffset(), change.getEndOffset(), changedXML);
						}
						teamCustomizationModel.setNewCustomization(false);
					}
					else {
						changedSpec.replace(change.getStartOffset(), change.getEndOffset(),	changedXML);
					}
				}
				else {
					changedSpec.replace(change.getStartOffset(), change.getEndOffset(),	changedXML);
				}
			}
		}
		return changedSpec.toString();
	}

	// The generated model records element offsets so that changes can be spliced into the source XML.
	private ProcessSpecificationModel createProcessSpecificationModel(
			String specificationXML) throws TeamRepositoryException {

		// The anonymous subclass turns on COMPUTE_ELEMENT_OFFSETS in its model generator. Change
		// records from this model can then be spliced into the source text.
		ProcessSpecificationModel model = new WriteableProcessSpecificationModel() {
			protected ModelGenerator createModelGenerator() {
				ModelGenerator generator = new ModelGenerator(this);
				generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
				return generator;
			}
		};
		// A null XML leaves the model uninitialized. An initialization error is wrapped in a
		// TeamRepositoryException.
		if (specificationXML != null) {
			Exception initializeException = model.initialize(specificationXML);
			if (initializeException != null) {
				throw new TeamRepositoryException(initializeException);
			}
		}
		return model;
	}
	
	/**
	 * Same offset-aware setup as createProcessSpecificationModel, for team customization XML.
	 */
	private TeamCustomizationModel createTeamCustomizationModel(
			String customizationXML) throws TeamRepositoryException {

		// The anonymous subclass enables element offsets so change records can be spliced into the
		// customization text.
		WriteableTeamCustomizationModel model = new WriteableTeamCustomizationModel() {
			protected ModelGenerator createModelGenerator() {
				ModelGenerator generator = new ModelGenerator(this);
				generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
				return generator;
			}
		};
		// Null leaves the model uninitialized, and an initialization error is wrapped in a
		// TeamRepositoryException.
		if (customizationXML != null) {
			// initialize blank customization document
			if (customizationXML.length() == 0) {
				// Empty stored customization is replaced by the default XML, and the model is
				// flagged as new. The splice helpers check that flag before their first change.
				customizationXML = WriteableTeamCustomizationModel.getDefaultXML();
				model.setNewCustomization(true);
			}
			Exception initializeException = model.initialize(customizationXML);
			if (initializeException != null) {
				throw new TeamRepositoryException(initializeException);
			}
		}
		return model;
	}
	
	/**
	 * Reads stored content into a string. Null content gives an empty string, which the model
	 * factories treat as described there.
	 */
	private String createStringFromContent(IContent content) throws TeamRepositoryException {
		if (content == null)
			return ""; //$NON-NLS-1$
		IContentService service = getContentService();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		service.retrieveContent(content, stream);
		try {
			// Decoded with the content's own recorded encoding. An unsupported encoding is wrapped
			// in a TeamRepositoryException.
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Applies the project permission edits in a fixed order: project configuration (type 0), team
	 * configuration (type 1), development lines, iteration types, iterations. Each receives the
	 * previous result, and the final text is returned for the caller to store.
	 */
	private String changePermissions(ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, String specificationXML) throws TeamRepositoryException {
		String contentKey = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
		// The extension data comes from the project's own owning application key.
		IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(projectArea.getOwningApplicationKey());
		// The reader supplies the permission definitions that are set on each model: project
		// permissions for type 0, team permissions for the others.
		PermissionExtensionDataReader reader = new PermissionExtensionDataReader(processExtensions, getRepoItemService(), getContentService(), getQueryService(), getProcessService(), projectArea);
		// configuration
		if (projectAreaParms.jsonProjectConfigurationPermissions != null) {
			// This name is bound into the error message if one of the JSON strings cannot be
			// parsed.
			String errorMessageBinding = "projectAreaParms.jsonProjectConfigurationPermissions";
			specificationXML = changeConfigurationPermissions(projectAreaParms.jsonProjectConfigurationPermissions, projectArea, reader.getProjectPermissions(), errorMessageBinding, 0, contentKey, specificationXML);
		}
		if (projectAreaParms.jsonTeamConfigurationPermissions != null) {
			String errorMessageBinding = "projectAreaParms.jsonTeamConfigurationPermissions";
			specificationXML = changeConfigurationPermissions(projectAreaParms.jsonTeamConfigurationPermissions, projectArea, reader.getTeamPermissions(), errorMessageBinding, 1, contentKey, specificationXML);
		}
		if (projectAreaParms.jsonDevelopmentLinePermissions != null) {
			specificationXML = changeDevelopmentLinePermissions(projectAreaParms, projectArea, reader.getTeamPermissions(), specificationXML);
		}
		if (projectAreaParms.jsonIterationTypePermissions != null) {
			String errorMessageBinding = "projectAreaParms.jsonIterationTypePermissions";
			specificationXML = changeIterationTypePermissions(projectAreaParms.jsonIterationTypePermissions, projectArea, reader.getTeamPermissions(), contentKey, errorMessageBinding, specificationXML);
		}
		if (projectAreaParms.jsonIterationPermissions != null) {
			String errorMessageBinding = "projectAreaParms.jsonIterationPermissions";
			specificationXML = changeIterationPermissions(projectAreaParms.jsonIterationPermissions, projectArea, reader.getTeamPermissions(), contentKey, errorMessageBinding, specificationXML);
		}
		return specificationXML;
	}
	
	/**
	 * Any failure in the XML work, checked or not, is wrapped in a TeamRepositoryException.
	 */
	private String changeConfigurationDataInstances(ParmsPostProjectArea projectAreaParams, IProjectArea projectArea, String specificationXML) throws TeamRepositoryException {
		String contentKey = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
		try {
			specificationXML = doChangeConfigurationDataInstances(projectAreaParams, contentKey, specificationXML,projectArea);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
		return specificationXML;
	}

	/**
	 * Writes each requested configuration data instance into the specification XML. It finds or
	 * creates the project-configuration element and its data child, then updates the
	 * configuration-data element with the matching id or appends a new one, setting its final and
	 * url attributes. The document is serialized again without its XML declaration.
	 */
	private String doChangeConfigurationDataInstances(ParmsPostProjectArea projectAreaParams, String contentKey, String specificationXML, IProjectArea projectArea) throws Exception {
		// With nothing to apply, the input is returned unchanged, which may be null.
		if (projectAreaParams.jsonConfigurationDataTypeInstances == null || projectAreaParams.jsonConfigurationDataTypeInstances.length <= 0)
			return specificationXML;
		
		if (contentKey == null || contentKey.trim().length() <= 0)
			contentKey = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$

		// No earlier step produced XML, so the stored specification is loaded.
		if (specificationXML == null) {
			IContent content = (IContent) projectArea.getProcessData().get(contentKey);
			specificationXML = createStringFromContent(content);
		}

		// The text is encoded as UTF-8 for the parser, which then reads the encoding from the
		// bytes.
		Document document = this.getXmlDocument(new ByteArrayInputStream(specificationXML.getBytes("UTF-8")));
		String namespace = document.getDocumentElement().getNamespaceURI();
		
		// Entries with a blank id or URL are already dropped here.
		List<String[]> configurationPointInstanceList = getConfigurationPointInstanceList(projectAreaParams.jsonConfigurationDataTypeInstances);
		
		Node projectConfigNode = null;
		Node dataNode = null;
		
		// Lookups use the namespace of the document element, so they find elements in the
		// specification's own namespace.
		NodeList projectNodeList = document.getElementsByTagNameNS(namespace, "project-configuration"); //$NON-NLS-1$
		if (projectNodeList == null || projectNodeList.getLength() == 0 ){
				projectConfigNode = document.createElement("project-configuration"); //$NON-NLS-1$
				NodeList teamNodeList = document.getElementsByTagNameNS(namespace, "team-configuration"); //$NON-NLS-1$
				if (teamNodeList == null && teamNodeList.getLength() <=0)
					document.getFirstChild().appendChild(projectConfigNode);
				else 
					document.getFirstChild().insertBefore(projectConfigNode,teamNodeList.item(0));
		
				dataNode = document.createElement("data"); //$NON-NLS-1$
				projectConfigNode.appendChild(dataNode);
		}
		else{
			// The first project-configuration element in the document is used.
			projectConfigNode = projectNodeList.item(0);
			
			NodeList dataNodelist = document.getElementsByTagNameNS(namespace,"data"); //$NON-NLS-1$
			if (dataNodelist == null || dataNodelist.getLength() == 0){
				dataNode = document.createElement("data"); //$NON-NLS-1$
				projectConfigNode.appendChild(dataNode);
			}
			else
				dataNode = dataNodelist.item(0);
		}
		
		// The configuration-data elements under the data element, searched in the document's
		// namespace.
		NodeList configDataNodeList = ((Element)dataNode).getElementsByTagNameNS(namespace,"configuration-data"); //$NON-NLS-1$

		// add or update each configuration point
		for (int k = 0; k < configurationPointInstanceList.size();  k++) {
			// Each entry is [id, url, final], as built by getConfigurationPointInstanceList.
			String[] configurationPointInstance = (String[]) configurationPointInstanceList.get(k);
			String configurationPointId = configurationPointInstance[0];
			String instanceUrl = configurationPointInstance[1];
			String isFinal	= configurationPointInstance[2];
			
			Element configurationPointNode = null;
			// An existing element whose id attribute matches is updated in place.
			if (configDataNodeList != null && configDataNodeList.getLength() > 0){
				for (int i=0;i<configDataNodeList.getLength();i++){
					Element configData =(Element) configDataNodeList.item(i);
					if (configurationPointId.equals(configData.getAttribute("id"))){ //$NON-NLS-1$
						configurationPointNode = configData;
						break;
					}
				}
			}

			// if not found, create a new node.
			if (configurationPointNode == null) {
				// Appended as the last child of the data element, with its id set once here.
				configurationPointNode = document.createElement("configuration-data"); //$NON-NLS-1$
								
				configurationPointNode.setAttribute("id", configurationPointId); //$NON-NLS-1$
				dataNode.appendChild(configurationPointNode);
			}
			
			// now update the attributes.
			configurationPointNode.setAttribute("final", isFinal); //$NON-NLS-1$
			// final and url are overwritten on each call. final is an empty string when the
			// request left isFinal out.
			configurationPointNode.setAttribute("url", instanceUrl); //$NON-NLS-1$
		}
		// Wraps the document root so that asXMLString can serialize the whole document.
		XMLMemento rootMemento = new XMLMemento(document, document.getDocumentElement());
		// A null delimiter keeps the serializer's line breaks.
		specificationXML = asXMLString(rootMemento, null);
		return specificationXML;
	}

	/**
	 * Serialize the XMLMemento to a String.
	 * 
	 * @param memento
	 *            the XMLMemento to write
	 * @param delimiter
	 *            the delimiter to use. e.g. "\n" or "\r\n". If null, the line
	 *            delimiters are left as serialized.
	 * 
	 * @return the String
	 * @throws Exception
	 *             if there's a problem
	 * 
	 */
	private String asXMLString(XMLMemento memento, String delimiter) throws Exception {
		// Serializes the whole document through the model's serializer, then strips the
		// declaration.
		String xml = AbstractModel.serializeDocument(memento.getDocument());
		// Drop the XML declaration and everything up to the next tag
		int i = xml.indexOf("<?xml"); //$NON-NLS-1$
		// Finds the first tag after the declaration. For "<?xml version=\"1.0\"?>\n<process>" the
		// text is cut to start at "<process>".
		int j = xml.indexOf("<", i + 5); //$NON-NLS-1$
		// When no later tag is found, the text is returned as serialized.
		if (j >= 0) {
			xml = xml.substring(j);
		}
		// Replace the line delimiters with a passed in delimiter
		if (delimiter != null) {
			// Line breaks are only rewritten when a delimiter is given and it differs from the
			// platform separator.
			String platformDelimiter = System.getProperty("line.separator"); //$NON-NLS-1$
			if (platformDelimiter != null
					&& !platformDelimiter.equals(delimiter)) {
				xml = xml.replace(platformDelimiter, delimiter);
			}
		}
		return xml;
	}
	
	/**
	 * Parses the stream into a namespace-aware DOM. External general and parameter entities,
	 * external DTD loading, XInclude and entity expansion are all switched off. Every parser
	 * warning, error and fatal error is thrown, and every failure comes back as a
	 * TeamRepositoryException.
	 */
	private Document getXmlDocument(InputStream inputStream) throws TeamRepositoryException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for the getElementsByTagNameNS lookups done on the result.
		docBuilderFactory.setNamespaceAware(true);
		try {
			// do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			// These setFeature calls run inside the try, so a parser that rejects a feature fails
			// the whole parse with a wrapped exception.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// Even warnings abort the parse, so only input the parser accepts without complaint is
			// edited.
			docBuilder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException exception) throws SAXException {
					throw exception;
				}
				public void fatalError(SAXParseException exception) throws SAXException {
					throw exception;
				}
				public void error(SAXParseException exception) throws SAXException {
					throw exception;
				}
			});
			return docBuilder.parse(inputStream);
		} catch (ParserConfigurationException exception) {
			throw new TeamRepositoryException(exception);
		} catch (SAXException exception) {
			throw new TeamRepositoryException(exception);
		} catch (IOException exception) {
			throw new TeamRepositoryException(exception);
		}
	}
	

    /**
     * Parses each JSON instance {"id","instanceUrl","isFinal"} into [id, url, final]. final is
     * "true", "false" or empty when isFinal is missing. Instances with a blank id or URL are
     * dropped without error. Unreadable JSON raises an error naming the offending string.
     */
    private List<String[]> getConfigurationPointInstanceList(String[] jsonConfigurationDataTypeInstances) throws TeamRepositoryException {

        List<String[]> configurationPointInstanceList = new ArrayList<String[]>();
        if (jsonConfigurationDataTypeInstances != null && jsonConfigurationDataTypeInstances.length > 0) {

            for (int i = 0; i < jsonConfigurationDataTypeInstances.length; i++) {

                String jsonInstance = jsonConfigurationDataTypeInstances[i];
                try {

                    // Each array element is a separate JSON object string.
                    JSONObject object = JSONObject.parse(new StringReader(jsonInstance));
                    String [] instanceInfo = new String[3];

                    instanceInfo[0] = (String)object.get("id");
                    instanceInfo[1] = (String)object.get("instanceUrl");

                    Boolean isFinal = (Boolean)object.get("isFinal");
                    // A missing isFinal becomes an empty string, which later is written as an
                    // empty final attribute.
                    instanceInfo[2] = isFinal != null ? isFinal.toString() : "";

                    // Invalid entries are skipped rather than rejected, so the caller gets only
                    // usable entries.
                    boolean b = checkConfigurationPointInstance(instanceInfo);
                    if (b) {

                       configurationPointInstanceList.add(instanceInfo);
                    }

                } catch (IOException exception) {

                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableConfigurationDataTypeInstanceParameter"), jsonInstance), exception); //$NON-NLS-1$
                }
            }
            return configurationPointInstanceList;
        }
        return configurationPointInstanceList;
    }

    /**
     * Valid means three entries with a non-blank id and a non-blank URL. The final entry is not
     * checked.
     */
    private boolean checkConfigurationPointInstance(String[] candidate) {

        if (candidate != null && candidate.length == 3 &&
                candidate[0] != null && candidate[0].trim().length() > 0 && 
                candidate[1] != null && candidate[1].trim().length() > 0)
            return true;
        return false;
    }

    /**
     * Each JSON string may hold "granted" and "revoked" sections. Grants are applied before
     * revokes. An object with neither section raises an IllegalArgumentException that names
     * "revoked".
     */
    private String changeIterationPermissions(String[] jsonIterationPermissions, IProcessArea processArea, PermissionDTO[] extensionPermissions, 
            String contentKey, String errorMessageBinding, String xmlSource) throws TeamRepositoryException {
        for (int i = 0; i < jsonIterationPermissions.length; i++) {
            JSONObject iterationPermissions;
            try {
                iterationPermissions = JSONObject.parse(new StringReader(jsonIterationPermissions[i]));
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (iterationPermissions != null) {
                // A null parse result, possible for the literal JSON null, is skipped by the check
                // above.
                JSONObject iterationPermissionsGranted = (JSONObject)iterationPermissions.get("granted"); //$NON-NLS-1$
                if (iterationPermissionsGranted != null) {
                    xmlSource = changeIterationPermissions(processArea, extensionPermissions,
                            true, contentKey, xmlSource, iterationPermissionsGranted);
                }
                JSONObject iterationPermissionsRevoked = (JSONObject)iterationPermissions.get("revoked"); //$NON-NLS-1$
                // Only a missing revoked section together with a missing granted section is an
                // error.
                if (iterationPermissionsRevoked == null) {
                    if (iterationPermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    xmlSource = changeIterationPermissions(processArea, extensionPermissions,
                            false, contentKey, xmlSource, iterationPermissionsRevoked);
                }
            }
        }
        return xmlSource;
    }

    /**
     * The JSON object passed in is the granted or the revoked section, as the grant flag
     * indicates. Its shape is
     * {"developmentLineToIterationPaths":{lineId:{iterationPath:{roleId:{operationId:[changes]}}}}}.
     * Every iteration path is applied as a type 4 change on that line.
     */
    private String changeIterationPermissions(IProcessArea processArea, PermissionDTO[] extensionPermissions, boolean grant,
            String contentKey, String xmlSource, JSONObject iterationPermissionsRevoked)
            throws TeamRepositoryException {
        // A section without this key leaves the XML unchanged.
        JSONObject devLineToIterationPaths = (JSONObject)iterationPermissionsRevoked.get("developmentLineToIterationPaths"); //$NON-NLS-1$

        if (devLineToIterationPaths != null) {
            // The outer keys are development line ids, and the inner keys are iteration paths.
            Set devLineIds = devLineToIterationPaths.keySet();
            Iterator itr = devLineIds.iterator();
            while (itr.hasNext()) {
                String devLineId = (String)itr.next();
                JSONObject iterationPathsToRoleToPaths = (JSONObject)devLineToIterationPaths.get(devLineId);
                if (iterationPathsToRoleToPaths != null) {
                    Set iterationPaths = iterationPathsToRoleToPaths.keySet();
                    Iterator paths = iterationPaths.iterator();
                    while (paths.hasNext()) {
                        String iterationPath = (String)paths.next();
                        // Maps each role id to its operation changes, as changePermissions
                        // expects.
                        JSONObject roleToPaths = (JSONObject)iterationPathsToRoleToPaths.get(iterationPath);
                        // 4: iteration
                        xmlSource = changePermissions(grant, 4, processArea, extensionPermissions,
                                roleToPaths, devLineId, new PermissionPath(iterationPath), contentKey, xmlSource);
                    }
                }
            }
        }
        return xmlSource;
    }

    /**
     * Same granted and revoked handling as changeIterationPermissions, for iteration type
     * permissions.
     */
    private String changeIterationTypePermissions(String[] jsonIterationTypePermissions, IProcessArea processArea,
            PermissionDTO[] extensionPermissions, 
            String contentKey, String errorMessageBinding, String xmlSource) throws TeamRepositoryException {
        for (int i = 0; i < jsonIterationTypePermissions.length; i++) {
            JSONObject iterationTypePermissions;
            try {
                iterationTypePermissions = JSONObject.parse(new StringReader(jsonIterationTypePermissions[i]));
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (iterationTypePermissions != null) {
                JSONObject iterationTypePermissionsGranted = (JSONObject)iterationTypePermissions.get("granted"); //$NON-NLS-1$
                if (iterationTypePermissionsGranted != null) {
                    xmlSource = changeIterationTypePermissions(processArea, extensionPermissions,
                            true, contentKey, xmlSource, iterationTypePermissionsGranted);
                }
                JSONObject iterationTypePermissionsRevoked = (JSONObject)iterationTypePermissions.get("revoked"); //$NON-NLS-1$
                if (iterationTypePermissionsRevoked == null) {
                    if (iterationTypePermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    xmlSource = changeIterationTypePermissions(processArea, extensionPermissions,
                            false, contentKey, xmlSource, iterationTypePermissionsRevoked);
                }
            }
        }
        return xmlSource;
    }

    /**
     * The section's shape is
     * {"idToRolesToOperations":{iterationTypeId:{roleId:{operationId:[changes]}}}}. Each type id
     * is applied as a type 3 change.
     */
    private String changeIterationTypePermissions(IProcessArea processArea,
            PermissionDTO[] extensionPermissions, boolean grant, String contentKey, String xmlSource,
            JSONObject iterationTypePermissionsRevoked) throws TeamRepositoryException {
        // A section without this key leaves the XML unchanged.
        JSONObject idToRoleToOperations = (JSONObject)iterationTypePermissionsRevoked.get("idToRolesToOperations"); //$NON-NLS-1$

        if (idToRoleToOperations != null) {
            Set itemIds = idToRoleToOperations.keySet();
            Iterator itr = itemIds.iterator();
            while (itr.hasNext()) {
                String iterationTypeId = (String)itr.next();
                // 3: iteration type
                xmlSource = changePermissions(grant, 3, processArea, extensionPermissions,
                        (JSONObject)idToRoleToOperations.get(iterationTypeId), iterationTypeId, null, contentKey, xmlSource);
            }
        }
        return xmlSource;
    }

    /**
     * Same granted and revoked handling as the iteration variants. It always edits the project's
     * compiled specification XML.
     */
    private String changeDevelopmentLinePermissions(ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, PermissionDTO[] extensionPermissions, String specificationXML)
            throws TeamRepositoryException {
        for (int i = 0; i < projectAreaParms.jsonDevelopmentLinePermissions.length; i++) {
            JSONObject devLinePermissions;
            try {
                devLinePermissions = JSONObject.parse(new StringReader(projectAreaParms.jsonDevelopmentLinePermissions[i]));
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), "projectAreaParms.jsonDevelopmentLinePermissions"), e); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (devLinePermissions != null) {
                JSONObject devLinePermissionsGranted = (JSONObject)devLinePermissions.get("granted"); //$NON-NLS-1$
                if (devLinePermissionsGranted != null) {
                    specificationXML = changeDevelopmentLinePermissions(projectArea, extensionPermissions, true, specificationXML, devLinePermissionsGranted);
                }
                JSONObject devLinePermissionsRevoked = (JSONObject)devLinePermissions.get("revoked"); //$NON-NLS-1$
                if (devLinePermissionsRevoked == null) {
                    if (devLinePermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    specificationXML = changeDevelopmentLinePermissions(projectArea, extensionPermissions, false, specificationXML, devLinePermissionsRevoked);
                }
            }
        }
        return specificationXML;
    }

    /**
     * The section's shape is {"idToRolesToOperations":{lineId:{roleId:{operationId:[changes]}}}}.
     * Each line id is applied as a type 2 change on the compiled specification.
     */
    private String changeDevelopmentLinePermissions(IProjectArea projectArea,
            PermissionDTO[] extensionPermissions, boolean grant,
            String specificationXML, JSONObject devLinePermissionsRevoked)
            throws TeamRepositoryException {
        // A section without this key leaves the XML unchanged.
        JSONObject idToRoleToOperations = (JSONObject)devLinePermissionsRevoked.get("idToRolesToOperations"); //$NON-NLS-1$

        if (idToRoleToOperations != null) {
            Set itemIds = idToRoleToOperations.keySet();
            Iterator itr = itemIds.iterator();
            while (itr.hasNext()) {
                String devLineId = (String)itr.next();
                // 2: development line
                specificationXML = changePermissions(grant, 2, projectArea, extensionPermissions,
                        (JSONObject)idToRoleToOperations.get(devLineId), devLineId, null, "com.ibm.team.internal.process.compiled.xml", specificationXML); //$NON-NLS-1$
            }
        }
        return specificationXML;
    }

    /**
     * Each JSON string holds "granted" and/or "revoked" sections, and each section holds
     * "rolesToOperations":{roleId:{operationId:[changes]}}. typeOfChange is 0 for project
     * configuration or 1 for team configuration. No item id or iteration path is needed.
     */
    private String changeConfigurationPermissions(String[] allConfigurationPermissions, IProcessArea processArea,
            PermissionDTO[] extensionPermissions, String errorMessageBinding, int typeOfChange,
            String contentKey, String sourceXML) throws TeamRepositoryException {
        for (int i = 0; i < allConfigurationPermissions.length; i++) {
            JSONObject configurationPermissions;
            try {
                configurationPermissions = JSONObject.parse(new StringReader(allConfigurationPermissions[i]));
            } catch (IOException e) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessRestService.UnreadableParameter"), errorMessageBinding), e); //$NON-NLS-1$
            }
            if (configurationPermissions != null) {
                JSONObject projectConfigurationPermissionsGranted = (JSONObject)configurationPermissions.get("granted"); //$NON-NLS-1$
                if (projectConfigurationPermissionsGranted != null) {
                    // Grants are applied before revokes of the same entry.
                    sourceXML = changePermissions(true, typeOfChange, processArea, extensionPermissions, (JSONObject)projectConfigurationPermissionsGranted.get("rolesToOperations"), null, null, contentKey, sourceXML); //$NON-NLS-1$
                }
                JSONObject configurationPermissionsRevoked = (JSONObject)configurationPermissions.get("revoked"); //$NON-NLS-1$
                if (configurationPermissionsRevoked == null) {
                    if (projectConfigurationPermissionsGranted == null) {
                        throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "revoked")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                } else {
                    sourceXML = changePermissions(false, typeOfChange, processArea, extensionPermissions, (JSONObject)configurationPermissionsRevoked.get("rolesToOperations"), null, null, contentKey, sourceXML); //$NON-NLS-1$
                }
            }
        }
        return sourceXML;
    }

    /**
     * Applies team permission edits to the team's customization XML: team configuration (type 1),
     * iteration types, then iterations. It stores the result when any XML exists, including
     * role-only XML passed in from postTeamArea.
     */
    protected void changePermissions(ParmsPostTeamArea teamAreaParms, ITeamArea teamArea, String customizationXML) throws TeamRepositoryException {
        String contentKey = "com.ibm.team.internal.process.settings.xml"; //$NON-NLS-1$

        IProjectArea project = (IProjectArea) getRepoItemService().fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        // The extension data comes from the owning project's application key, because the team is
        // looked up through its project.
        IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(project.getOwningApplicationKey());

        PermissionExtensionDataReader reader = new PermissionExtensionDataReader(processExtensions, getRepoItemService(), getContentService(), getQueryService(),
                getProcessService(), teamArea);

        // No project configuration or development line edits are applied at team level.
        if (teamAreaParms.jsonTeamConfigurationPermissions != null) {
            String errorMessageBinding = "teamAreaParms.jsonTeamConfigurationPermissions";  //$NON-NLS-1$
            // 1: team configuration
            customizationXML = changeConfigurationPermissions(teamAreaParms.jsonTeamConfigurationPermissions, teamArea, reader.getTeamPermissions(), errorMessageBinding, 1, contentKey, customizationXML);
        }

        if (teamAreaParms.jsonIterationTypePermissions != null) {
            String errorMessageBinding = "teamAreaParms.jsonIterationTypePermissions";  //$NON-NLS-1$
            customizationXML = changeIterationTypePermissions(teamAreaParms.jsonIterationTypePermissions, teamArea , reader.getTeamPermissions(), contentKey, errorMessageBinding, customizationXML);
        }

        if (teamAreaParms.jsonIterationPermissions != null) {
            String errorMessageBinding = "teamAreaParms.jsonIterationPermissions";  //$NON-NLS-1$
            customizationXML = changeIterationPermissions(teamAreaParms.jsonIterationPermissions, teamArea , reader.getTeamPermissions(), contentKey, errorMessageBinding, customizationXML);
        }
        // Stores the XML in the team's process data. The team is saved later by postTeamArea.
        if (customizationXML != null)
            updateContent(teamArea, customizationXML, contentKey);

    }

    /**
     * Stores the XML under the content key in the area's process data map. Existing content keeps
     * its type, encoding and content id, and new content is stored as UTF-8 text/xml. The bytes
     * are always encoded as UTF-8. The area itself is saved later by the caller.
     */
    private void updateContent(IProcessArea processArea, String xmlSource, String contentKey) throws TeamRepositoryException {
        try {
            Map data =  processArea.getProcessData();
            IContent content = (IContent)data.get(contentKey); 
            byte[] specificationBytes = xmlSource.getBytes("UTF-8");       //$NON-NLS-1$
            ByteArrayInputStream specStream = new ByteArrayInputStream(specificationBytes);
            HashCode contentHashCode = HashCode.createHashCode(specStream);
            specStream.reset();

            // Stores the new bytes with the existing content's id, type and recorded encoding.
            if (content != null) {
                content = getContentService().storeContent3(content.getContentType(), content.getCharacterEncoding(), LineDelimiter.LINE_DELIMITER_NONE, specStream, specificationBytes.length, content.getContentId(), contentHashCode);
            } else {
                content = getContentService().storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, specStream, specificationBytes.length, null, contentHashCode); //$NON-NLS-1$ //$NON-NLS-2$ 
            }
            // Replaces the map entry, so the area now refers to the newly stored content.
            processArea.getProcessData().put(contentKey, content);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    /**
     * Walks {roleId:{operationId:[change objects]}}. Each change object may carry actionPaths,
     * final, explanation and overrideCleared. Every action path argument is split by
     * processPathArg and applied through processPermissionChanges, and final or explanation is
     * then applied through processOperationChange. The XML text is threaded through every step and
     * returned.
     */
    private String changePermissions(boolean grant, int changeType, IProcessArea processArea,
            PermissionDTO[] extensionPermissions, JSONObject roleToOperationChanges, String itemId,
            PermissionPath iterationPath, String contentKey, String xmlSource)
            throws TeamRepositoryException {
        // Project areas edit the specification model and team areas edit the customization model,
        // which decides how new customizations are spliced.
        boolean specificationChange = processArea instanceof IProjectArea;

        // Each key is a role id, and its value maps operation ids to arrays of change objects.
        Set roleIds = roleToOperationChanges.keySet();
        Iterator itr = roleIds.iterator();
        while (itr.hasNext()) {
            String roleId = (String)itr.next();
            JSONObject roleOperationChanges = (JSONObject)roleToOperationChanges.get(roleId);
            Iterator operationIds = roleOperationChanges.keySet().iterator();
            while (operationIds.hasNext()) {
                // The stored XML is loaded lazily, once the first operation is reached. Roles with
                // no operations leave the text null.
                if (xmlSource == null) {                
                    Map data =  processArea.getProcessData();
                    IContent customization = (IContent)data.get(contentKey);
                    xmlSource = createStringFromContent(customization);                   
                } 
                String operationId = (String)operationIds.next();
                JSONArray operationChanges = (JSONArray)roleOperationChanges.get(operationId);
                Iterator iterator = operationChanges.iterator();
                while (iterator.hasNext()) {
                    JSONObject operationChange = (JSONObject)iterator.next();
                    // A missing overrideCleared counts as false.
                    Boolean clearOverride = (Boolean)operationChange.get("overrideCleared"); //$NON-NLS-1$
                    if (clearOverride == null)
                        clearOverride = Boolean.FALSE;
                    // An entry that clears its override uses the override variant of changeType
                    // for its own action paths, for example 2 (development line) becomes 6.
                    int entryChangeType = changeType;
                    if (clearOverride)    
                        entryChangeType = getOverrideChangeType(changeType);

                    // Each element may pack several action paths joined by the processPathArg
                    // separator.
                    JSONArray actionPathsArray = (JSONArray)operationChange.get("actionPaths"); //$NON-NLS-1$
                    Boolean isFinal = (Boolean)operationChange.get("final"); //$NON-NLS-1$
                    String explanation = (String)operationChange.get("explanation"); //$NON-NLS-1$
                    if (actionPathsArray != null) {
                        // Each element is split by processPathArg before being applied.
                        String[] allActionPaths = (String[])actionPathsArray.toArray(new String[actionPathsArray.size()]);
                        for (int i = 0; i < allActionPaths.length; i++) {
                            // For example "a:~_:~b" applies two action paths, each on top of the
                            // other's result.
                            String[] actionPaths = processPathArg(allActionPaths[i]);
                            xmlSource = processPermissionChanges(extensionPermissions, grant, specificationChange, entryChangeType, itemId, 
                                    roleId, iterationPath, operationId, actionPaths, xmlSource);
                        }
                    }
                    // Explanation and final are only applied when the override is not cleared
                    if (!clearOverride && (isFinal != null || explanation != null)) 
                        xmlSource = processOperationChange(changeType, specificationChange, itemId, roleId, iterationPath, operationId, 
                                isFinal, explanation,  xmlSource);
                }
            }
        }
        return xmlSource;
    }

    // Change permission types to override variants
    private int getOverrideChangeType(int changeType) {
        // Project configuration (type 0) has no override variant.
        switch (changeType) {
        case 1: // Team
            return 5;
        case 2: // Development line
            return 6;
        case 3: // Iteration type
            return 7;
        case 4: // Iteration
            return 8;
        }
        // Types 0 and any unlisted value come back unchanged.
        return changeType;
    }

    /**
     * Sets the final flag and explanation on one operation entry for a role at the target the
     * change type names, using one parse and one change call. For a team customization created
     * from the default XML, the change is spliced into a fresh copy of that default text.
     */
    private String processOperationChange(int changeType, boolean specificationChange,
            String itemId, String roleId, PermissionPath iterationPath, String operationId,
            Boolean isFinal, String explanation, String xml) throws TeamRepositoryException {
        StringBuffer changedSpec = new StringBuffer(xml);
        AbstractModel model = null;
        if (specificationChange)
            model = createProcessSpecificationModel(xml);
        else 
            model = createTeamCustomizationModel(xml);
        ProcessModelChange[] changes = new ProcessModelChange[0];
        // Only types 0 to 4 have cases. Any other value produces no change records and returns the
        // text unchanged.
        switch (changeType) {
        case 0: // Project
            changes = ((WriteableProcessSpecificationModel)model).changeProjectConfigurationOperation(
                    roleId, operationId, isFinal, explanation);
            break;
        case 1: // Team
            changes = model.changeTeamConfigurationOperation(
                    roleId, operationId, isFinal, explanation);
            break;
        case 2: // Development line
            changes = model.changeDevelopmentLineOperation(
               itemId, roleId, operationId, isFinal, explanation);
            break;
        case 3: // Iteration type
            changes = model.changeIterationTypeOperation(
                itemId, roleId, operationId, isFinal, explanation);
            break;
        case 4: // Iteration
            changes = model.changeIterationOperation(
                itemId, iterationPath, roleId, operationId, isFinal, explanation);
            break;
        }
        for (int j = 0; j < changes.length; j++) {
            ProcessModelChange change = changes[j];
            if (change != null) {
                String changedXML = change.getXMLSourceChange();
                // The new-customization check only applies to team areas, since only the team
                // model carries that flag.
                if (!specificationChange && ((WriteableTeamCustomizationModel)model).isNewCustomization()) {
                    changedSpec = new StringBuffer(WriteableTeamCustomizationModel.getDefaultXML());
                    changedSpec.replace(change.getStartOffset(), change.getEndOffset(), changedXML);
                    ((WriteableTeamCustomizationModel)model).setNewCustomization(false);
                } else {
                    changedSpec.replace(change.getStartOffset(), change.getEndOffset(), changedXML);
                }
            }
        }
        return changedSpec.toString();
    }

    /**
     * Lists the process provider areas owned by the resolved application key, with name, summary
     * and, when a locale is set, that locale and its display name.
     */
    public ProcessProviderDTO[] getAllProcessProviders(ParmsGetAllProcessProviders parms) throws TeamRepositoryException {
        IProjectArea[] areas = getProcessService().getAllProcessProviders();
        List<ProcessProviderDTO> result = new ArrayList<ProcessProviderDTO>();
        String owningApplicationKey = parms.owningApplicationKey;
        
        owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
        
        for (int i = 0; i < areas.length; i++) {
            // Providers of other applications are skipped.
            if (owningApplicationKey.equals(areas[i].getOwningApplicationKey())) {
                ProcessProviderDTO current =  RestFactory.eINSTANCE.createProcessProviderDTO();
                current.setItemId(areas[i].getItemId().getUuidValue());
                current.setName(areas[i].getName());
                current.setSummary(areas[i].getDescription().getSummary());
                
                // The stored locale is reported as is, and its display name is rendered in the
                // client's first locale.
                String locale = ((ProjectArea) areas[i]).getLocale();
				if (locale != null) {
					current.getSupportedLocales().add(locale);
					// Only the first client locale is used, as in processDefinitionsToDTOs.
					Locale clientLocale = (Locale) getClientLocales().nextElement();
					current.getDisplayableLocales().add(stringToLocale(locale, "_").getDisplayName(clientLocale)); //$NON-NLS-1$
				}
                result.add(current);
            } 
            
        }
        return result.toArray(new ProcessProviderDTO[result.size()]);
    }

    /**
     * Reads a system property. An absent property means enabled, and any value other than "true",
     * ignoring case, means disabled.
     */
    public boolean getIsOslcCoreEnabled() {
        String flag = System.getProperty("com.ibm.team.process.oslc.core.enabled");
        // Boolean.parseBoolean returns false for anything but "true" in any case.
        if (flag != null)
            return Boolean.parseBoolean(flag);
        return true;
    }

    /**
     * Passes the process area id and repository URL straight to the process service and returns
     * its text unchanged.
     */
    public String getEmailSubjectAndBody(ParmsGetEmailSubjectAndBody parms) throws TeamRepositoryException {
        String emailSubjectAndBody = getProcessService().generateEmailSubjectAndBody(parms.processAreaId, parms.repositoryUrl);
        return emailSubjectAndBody;
    }
}
