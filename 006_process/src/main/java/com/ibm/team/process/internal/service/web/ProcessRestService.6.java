package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.RolePersistence;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.customization.WriteableTeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.PermissionDTO;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

@SuppressWarnings("restriction")
/**
 * Provides process services for web clients.
 */
public class ProcessRestService extends AbstractService implements IProcessRestService {

	/**
	 * A missing or blank value gives null. A value that fails RFC 3339 parsing is reported with
	 * the attribute name.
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
	 * A project area's roles live in the process specification content. Without jsonRoles, returns
	 * null.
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
	 * A team area's roles live in its customization content. Without jsonRoles, returns null.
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
	 * Applies all removals before any additions. Each role is handled in its own pass: the model
	 * is parsed again from the current text so that the change offsets match the text they are
	 * spliced into. Returns null when neither "add" nor "remove" is present, or when the resulting
	 * text is empty.
	 */
	private String changeRoles(JSONObject jsonRoles, IProcessArea processArea, String contentKey) throws TeamRepositoryException
	{
		StringBuffer changedSpec = new StringBuffer();
		JSONArray jsonAddedRoles = (JSONArray)jsonRoles.get("add"); //$NON-NLS-1$
		JSONArray jsonRemoveRoles = (JSONArray)jsonRoles.get("remove"); //$NON-NLS-1$

		boolean specificationChange = (processArea instanceof IProjectArea);

		// The source XML is loaded here only when there are removals; line 131 loads it otherwise,
		// so additions build on the text left by the removals.
		if (jsonRemoveRoles != null) {
			JSONObject[] removedRoles = (JSONObject[]) jsonRemoveRoles.toArray(new JSONObject[jsonRemoveRoles.size()]);

			Map data = processArea.getProcessData();
			IContent xmlContent = (IContent) data.get(contentKey);
			String xmlSource = createStringFromContent(xmlContent);
			changedSpec = new StringBuffer(xmlSource);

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
		if (jsonAddedRoles != null) {
			JSONObject[] addedRoles = (JSONObject[]) jsonAddedRoles.toArray(new JSONObject[jsonAddedRoles.size()]);
			if (changedSpec.length() == 0) {
				Map data = processArea.getProcessData();
				IContent xmlContent = (IContent) data.get(contentKey);
				String xmlSource = createStringFromContent(xmlContent);
				changedSpec = new StringBuffer(xmlSource);
			}
			for (int i = 0; i < addedRoles.length; i++) {
				JSONObject addedRole = addedRoles[i];

				AbstractModel model = null;
				// Only a cardinality of exactly 1 gives true; 0, 2 or any other number gives
				// false. The entry must be a Long, or the cast fails.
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

		if (changedSpec.length() > 0) {
			return changedSpec.toString();
		} else {
			return null;
		}
	}

	/**
	 * Splices each non-null change into changedSpec by its start and end offsets and returns the
	 * buffer, which may be a new one.
	 */
	private StringBuffer changeRoles(StringBuffer changedSpec, AbstractModel model, ProcessModelChange[] changes) {
		for (int i = 0; i < changes.length; i++) {
			ProcessModelChange change = changes[i];
			if (change != null) {
				String changedXML = change.getXMLSourceChange();
				if (model instanceof WriteableTeamCustomizationModel) {
					// if a new customization contribution, override changedSpec instead of replacing text
					WriteableTeamCustomizationModel teamCustomizationModel = (WriteableTeamCustomizationModel) model;
					// A new customization has no text to splice into, so the first change replaces
					// the whole buffer. Clearing the flag makes the later changes in the same
					// array use offsets.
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
		JSONArray addObj = (JSONArray) jsonMembers.get("add");  //$NON-NLS-1$
		JSONArray removeObj = (JSONArray) jsonMembers.get("remove");  //$NON-NLS-1$
		JSONObject roleObj = (JSONObject) jsonMembers.get("roles");  //$NON-NLS-1$

		//add the members
		if(addObj!=null) {
			String[] addUids =  (String[])addObj.toArray(new String[addObj.size()]);
			for(int i=0; i<addUids.length; i++){
				processArea.addMember( (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(addUids[i]), null));
			}
		}
		
		if(removeObj!=null){
			//remove the members and clear their roles
			String[] removeUids =  (String[])removeObj.toArray(new String[removeObj.size()]);
			for(int i=0; i<removeUids.length; i++){
				IContributorHandle contribHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(removeUids[i]), null);
				processArea.removeMember(contribHandle);
				// A removed member is also given an empty role list, so no roles stay stored for
				// that member.
				String unassignedRoleData = RolePersistence.serialize(new IRole[0]);
				RolePersistence.setPersistedRoleData(processArea.getTeamData(),contribHandle, unassignedRoleData);
			}
		}
		
		//set the roles
		if(roleObj!=null) {
			IServerProcess serverProcess = getProcessServerService().getServerProcess(processArea);
			IRole[] allRoles = serverProcess.getRoles(processArea);
			for(Iterator i = roleObj.keySet().iterator(); i.hasNext();){
				Object roleKey = i.next();
				IContributorHandle contribHandle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf((String)roleKey), null);
				JSONArray jsonRoles = (JSONArray)roleObj.get(roleKey);
				List selectedRoleArray = new ArrayList();
				
				// Role ids that match no role of this area are skipped without error. A repeated
				// id is added once per occurrence.
				for(ListIterator j = (ListIterator)jsonRoles.listIterator(); j.hasNext(); ){
					String curRole = (String)j.next();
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
	 * Splits on the separator ":~_:~", so "a:~_:~b" gives {"a", "b"}. As with String.split,
	 * trailing empty segments are dropped.
	 */
	private String[] processPathArg(String paths) {
		if(paths.length() == 0)
			return new String[]{paths};
		else
			return paths.split(":~_:~"); //$NON-NLS-1$
	}

	public PermissionDTO[] getPermissionExtensions(ParmsPermissionContext permissionContext) throws TeamRepositoryException {
		// A null or empty process area id is rejected before any lookup. The context value selects
		// the kind of area: 1 for a project area, 2 for a team area.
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
	 * An itemId of "new" creates a team area. Any other value must be a UUID and is fetched at the
	 * state given by stateId. Returns the UUID of the saved team area.
	 */
	public String postTeamArea(ParmsPostTeamArea teamAreaParms) throws TeamRepositoryException {
		if (teamAreaParms.itemId == null)
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
		
		ITeamArea teamArea;
		ITeamAreaHandle teamAreaHandle;
		if(teamAreaParms.itemId.equals("new")) { //$NON-NLS-1$
		
			teamArea = (ITeamArea) ITeamArea.ITEM_TYPE.createItem();
			teamAreaHandle = (ITeamAreaHandle)teamArea.getItemHandle();
		} else {
			//fetch a working copy of the existing team area
			teamAreaHandle =  (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaParms.itemId), UUID.valueOf(teamAreaParms.stateId));
			// The fetched state is read-only, so changes are made on a working copy.
			teamArea = (ITeamArea) getRepoItemService().fetchState(teamAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
		}

		if (teamAreaParms.name != null)
			teamArea.setName(teamAreaParms.name);
		if (teamAreaParms.summary != null) {
			teamArea.getDescription().setSummary(teamAreaParms.summary);
		}

		if (teamAreaParms.description != null) {
			try {
				byte[] descBytes = teamAreaParms.description.getBytes("UTF-8"); //$NON-NLS-1$
				ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
				HashCode contentHashCode = HashCode.createHashCode(descStream);
				// Hashing has read the stream to its end. reset() goes back to the start so
				// storeContent3 gets all descBytes.length bytes.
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
		// Runs after the member and admin changes. Returns null when no role changes were
		// requested.
		String customizationXML = manipulateRoles(teamAreaParms,teamArea);
		// Permissions are changed only for an existing team area, and they get the XML produced by
		// the role step.
		if (!teamArea.isNewItem()) {
			changePermissions(teamAreaParms,teamArea,customizationXML);
		}

		if (teamAreaParms.contentPath != null) {
			teamArea.setProcessContentPath(teamAreaParms.contentPath);
		}

		IItem[] savedItems = null;
		// Parent linking happens only when creating. A new team area sent without
		// jsonParentProcessArea goes through the plain save below.
		if(teamAreaParms.jsonParentProcessArea != null && teamAreaParms.itemId.equals("new")) { //$NON-NLS-1$
			// do new setup for teamarea creation
			try {
				JSONObject jsonObject = (JSONObject) JSONObject.parse(new StringReader(teamAreaParms.jsonParentProcessArea));
				String type = (String)jsonObject.get("type"); //$NON-NLS-1$
				String itemId = (String)jsonObject.get("itemId"); //$NON-NLS-1$
				// Any type other than "projectArea" is treated as a parent team area.
				if(type.equals("projectArea")) { //$NON-NLS-1$
					IProjectAreaHandle parentProjectAreaHandle = (IProjectAreaHandle)  IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
					// The project area owns the team area hierarchy, so a working copy is changed
					// and saved in the same call as the new team area.
					IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
					ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
					IDevelopmentLineHandle developmentLineHandle = null;
					String developmentLineUuid = teamAreaParms.developmentLineUuid;
					if(developmentLineUuid != null)  {
						developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(developmentLineUuid), null);
					}

					hierarchy.addRoot(teamArea,developmentLineHandle);
					teamArea.setProjectArea(parentProjectAreaHandle);
					savedItems = getProcessService().saveProcessItems(new IProcessItem[]{parentProjectArea,teamArea}).getClientItems();
				} else {
					// This is a child team, so look up the project area through the parent team area
					ITeamAreaHandle parentTeamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null);
					// The parent team area is only read, to find its project area. The project
					// area's hierarchy is the one that changes.
					ITeamArea parentTeamArea = (ITeamArea) getRepoItemService().fetchItem(parentTeamAreaHandle, IRepositoryItemService.COMPLETE);
					IProjectAreaHandle parentProjectAreaHandle = parentTeamArea.getProjectArea();
					IProjectArea parentProjectArea = (IProjectArea) getRepoItemService().fetchItem(parentProjectAreaHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
					ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();
					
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
				savedItems = getProcessService().saveProcessItem(teamArea).getClientItems();
			} catch (StaleDataException e) {
				// Replaces the repository's stale-data message with this service's own message.
				throw new StaleDataException(Messages.getClientString("ProcessRestService.StaleDataSavingTeamArea")); //$NON-NLS-1$
			}
		}

		ITeamArea savedTeamArea = (ITeamArea) findItem(savedItems, ITeamArea.ITEM_TYPE,teamArea.getName());
		return savedTeamArea.getItemId().getUuidValue();
	}

	/**
	 * Works on a map keyed by contributor UUID string, so adding an existing admin does not
	 * duplicate it. Removals run after additions, so an id in both lists ends up removed. The
	 * order of the resulting array follows the map, not the request.
	 */
	private void changeAdministrators(JSONObject jsonAdmins, IProcessArea processArea) {
		JSONArray addObj = (JSONArray) jsonAdmins.get("add"); //$NON-NLS-1$
		JSONArray removeObj = (JSONArray) jsonAdmins.get("remove"); //$NON-NLS-1$
		
		// collect the current administrators by item id
		Map adminHandles = new HashMap();
		for (IContributorHandle curHandle : processArea.getAdministrators()) {
			adminHandles.put(curHandle.getItemId().getUuidValue(), curHandle);
		}

		//add new admin
		if(addObj!=null){
			String[] addUuids =  (String[])addObj.toArray(new String[addObj.size()]);
			for(ListIterator i = (ListIterator)Arrays.asList(addUuids).listIterator(); i.hasNext(); ){ 
				String itemId = (String)i.next();
				adminHandles.put(itemId, IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null));
			}
		}
		if(removeObj!=null){
			String[] removeUuids =  (String[])removeObj.toArray(new String[removeObj.size()]);
			for(ListIterator i = (ListIterator)Arrays.asList(removeUuids).listIterator(); i.hasNext(); ){ 
				adminHandles.remove(i.next());
			}
		}
		
		// Administrators are written only when the request names at least one list. Otherwise they
		// are left untouched.
		if(addObj!=null || removeObj!=null) {
			processArea.setAdministrators((IContributorHandle[]) adminHandles.values().toArray(new IContributorHandle[adminHandles.size()]));
		}
	}

	public void postDeployPredefinedProcessDefinitions(ParmsPostPredefinedProcessDefinitions parms) throws TeamRepositoryException {
		try {
			String owningApplicationKey = parms.owningApplicationKey;
			getProcessService().deployPredefinedProcessDefinitions(owningApplicationKey, null);
		} catch (PermissionDeniedException exception) {
			// A permission denial is reported to the caller as a cancelled operation that keeps
			// the same message.
			throw new TeamOperationCanceledException(exception.getMessage());
		}
	}
	
	public void postArchiveProjectArea(ParmsUUID parms) throws TeamRepositoryException {
		IProjectAreaHandle projectHandle = (IProjectAreaHandle )IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
		// The project area is fetched complete before it is archived.
		IProjectArea projectArea = (IProjectArea)getRepoItemService().fetchItem(projectHandle, IRepositoryItemService.COMPLETE);
		getProcessService().archiveProcessItem(projectArea);
	}
}
