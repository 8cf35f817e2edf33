/*
 * Answers the web UI's REST calls on process areas, access groups, friend applications,
 * configuration data and team invitations. Calls given a process area id usually run
 * fetchProcessArea first, which loads the area and rejects an id whose area is of the other kind.
 * They then build DTOs through RestFactory, or hand over to inherited calls such as
 * getProjectAreaByUUID through a ParmsUUID built by uuid. Peer services come from getService, and
 * the service context comes from the internal process server service. Some results go back as
 * DTOs, others as JSON text built with JSONObject.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.AccessGroup;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.query.BaseAccessGroupQueryModel;
import com.ibm.team.process.internal.common.rest.AccessGroupDTO;
import com.ibm.team.process.internal.common.rest.DevelopmentLineDTO;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.InheritedPermissionsDTO;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PagedMembersDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationsForRoleDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopesForRoleDTO;
import com.ibm.team.process.internal.common.rest.ProcessAreaDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerDTO;
import com.ibm.team.process.internal.common.rest.ProcessProviderContainerInfoDTO;
import com.ibm.team.process.internal.common.rest.ProjectAreaDTO;
import com.ibm.team.process.internal.common.rest.RemoteEnterpriseProcessStatusDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.rest.ResultSetDTO;
import com.ibm.team.process.internal.common.rest.TeamAreaDTO;
import com.ibm.team.process.internal.common.rest.TeamInvitationVariableDTO;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.IProcessInternalServerService;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.process.service.ITeamInvitationGenerator;
import com.ibm.team.process.service.IXMLConverter;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.IConfigurationManagementActivationService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * The REST service of the web UI: the calls of IProcessWebUIService, beside those of
 * IProcessRestService that it inherits. A process area context is 1 for a project area and 2 for
 * a team area.
 */
public class ProcessWebUIService extends ProcessRestService implements IProcessWebUIService {

	/**
	 * Name of the configurationPoints child elements that getConfigurationDataDeclarations
	 * reports; elements with other names are skipped.
	 */
	private static final String CONFIGURATION_DATA = "configurationData"; //$NON-NLS-1$
	/**
	 * Attribute whose value groups the declarations in the returned JSON object.
	 */
	private static final String PROCESS_ITEM_TYPE = "processItemType"; //$NON-NLS-1$
	/**
	 * Key of the subject in the invitation JSON; the default JSON from getEmailSubjectAndBody is
	 * read under this same key.
	 */
	private static final String SUBJECT = "subject"; //$NON-NLS-1$
	/**
	 * Key of the body in the invitation JSON, used like SUBJECT.
	 */
	private static final String BODY = "body"; //$NON-NLS-1$
	/**
	 * Configuration data id of the team invitation settings in the project area's process.
	 */
	private static final String TEAM_INVITATION = "com.ibm.team.process.service.configurationData.teamInvitation"; //$NON-NLS-1$
	/**
	 * Key of the subject template inside the team invitation settings JSON.
	 */
	private static final String EMAIL_SUBJECT = "emailSubject"; //$NON-NLS-1$
	/**
	 * Key of the body template inside those settings.
	 */
	private static final String EMAIL_BODY = "emailBody"; //$NON-NLS-1$

	public PermissionConfigurationDTO[] getPermissions(ParmsGetConfiguration parms) throws TeamRepositoryException {
		// The reader is picked by the area context, after the area is checked when an id is given.
		return getConfigurationReader(parms.processAreaContext, parms.processAreaItemId, parms.owningApplicationKey).getPermissions(parms);
	}

	public OperationBehaviorConfigurationDTO[] getOperationBehavior(ParmsGetConfiguration parms) throws TeamRepositoryException {
		return getConfigurationReader(parms.processAreaContext, parms.processAreaItemId, parms.owningApplicationKey).getOperationBehavior(parms);
	}

	public PermissionConfigurationsForRoleDTO[] getPermissionsForAllRoles(ParmsGetConfiguration parms) throws TeamRepositoryException {
		return getConfigurationReader(parms.processAreaContext, parms.processAreaItemId, parms.owningApplicationKey).getPermissionsForAllRoles(parms);
	}

	public PermissionsScopesForRoleDTO[] getConfiguredPermissionsScopes(ParmsGetConfiguredPermissionsScopes parms) throws TeamRepositoryException {
		// No owning application key is passed here, so the extension data is looked up with null.
		return getConfigurationReader(parms.processAreaContext, parms.processAreaItemId, null).getConfiguredPermissionsScopes(parms);
	}

	public InheritedPermissionsDTO getInheritedPermissions(ParmsGetInheritedPermissions parms) throws TeamRepositoryException {
		// The whole result comes from InheritedPermissionsCalculator with this service's context.
		return new InheritedPermissionsCalculator(parms, getServiceContext()).getInheritedPermissionResult();
	}

	/**
	 * The reader of the stored configuration of a project area (the process specification) or of a
	 * team area (its customization).
	 */
	private AbstractConfigurationReader getConfigurationReader(int processAreaContext, String processAreaItemId, String owningApplicationKey) throws TeamRepositoryException {
		// A null id skips the check; a given id must name an area of the context's kind, and the
		// fetched area itself is dropped.
		if (processAreaItemId != null) {
			fetchProcessArea(processAreaContext, processAreaItemId);
		}
		// Extension data for the owning application and area, read by both kinds of reader.
		IProcessExtensionData processExtensions = getService(IProcessService.class).getProcessExtensions(owningApplicationKey, processAreaItemId);
		switch (processAreaContext) {
		case 1:
			return new ProjectAreaConfigurationReader(processExtensions, getServiceContext());
		case 2:
			return new TeamAreaConfigurationReader(processExtensions, getServiceContext(), processAreaItemId);
		// With an id, fetchProcessArea has already rejected a bad context, so this branch is
		// reached only for a null id.
		default:
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.InvalidPermissionContext"), Integer.valueOf(processAreaContext))); //$NON-NLS-1$
		}
	}

	public ExtensionDTO[] getOperationBehaviorExtensions(ParmsGetExtensions parms) throws TeamRepositoryException {
		// Unlike getConfigurationReader, an id is required here, and the kind of the fetched area
		// picks the project or the team behavior.
		IProcessArea processArea = fetchProcessArea(parms.processAreaContext, parms.processAreaItemId);
		ProcessExtensionDataReader reader = new ProcessExtensionDataReader(getService(IProcessService.class).getProcessExtensions(parms.owningApplicationKey, parms.processAreaItemId),
				processArea, getServiceContext());
		return processArea instanceof IProjectArea ? reader.getProjectOperationBehavior() : reader.getTeamOperationBehavior();
	}

	private IProcessArea fetchProcessArea(int processAreaContext, String processAreaItemId) throws TeamRepositoryException {
		IItemType type;
		switch (processAreaContext) {
		case 1:
			type = IProjectArea.ITEM_TYPE;
			break;
		case 2:
			type = ITeamArea.ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.InvalidPermissionContext"), Integer.valueOf(processAreaContext))); //$NON-NLS-1$
		}
		// The handle carries only the id; no state id is given.
		IItemHandle handle = type.createItemHandle(UUID.valueOf(processAreaItemId), null);
		IItem processArea = getService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
		// The item service finds a process area by its id whatever the handle's area type.
		if (processArea.getItemType() != type) {
			// This way, a team area id asked for as a project area, or the reverse, fails as not
			// found.
			throw new ItemNotFoundException(handle);
		}
		return (IProcessArea) processArea;
	}

	/**
	 * Wraps an id for the inherited calls that take ParmsUUID.
	 */
	private static ParmsUUID uuid(String uuid) {
		ParmsUUID parms = new ParmsUUID();
		parms.uuid = uuid;
		return parms;
	}

	/**
	 * One page of the project area's members, sorted by name as getProjectAreaByUUID lists them; a
	 * page size of 0 gives them all.
	 */
	public PagedMembersDTO getMembersPaged(ParmsGetMembers parms) throws TeamRepositoryException {
		// Checks that the id names a project area before the inherited call reads it.
		fetchProcessArea(1, parms.processAreaItemId);
		List members = getProjectAreaByUUID(uuid(parms.processAreaItemId)).getMembers();
		PagedMembersDTO page = RestFactory.eINSTANCE.createPagedMembersDTO();
		// The total is the full member count, taken before paging.
		page.setTotalSize(members.size());
		// The client's request token is echoed so that it can match the reply to its request.
		page.setRequestToken(parms.requestToken);
		// pageNum counts from 0: with 25 members and a page size of 10, page 2 starts at 20 and
		// holds 5, while page 3 starts at min(30, 25) = 25 and holds none; a page size of 0 or
		// less returns every member.
		int from = Math.min(parms.pageNum * parms.pageSize, members.size());
		page.getMembers().addAll(parms.pageSize > 0 ? members.subList(from, Math.min(from + parms.pageSize, members.size())) : members);
		return page;
	}

	public ProjectAreaDTO getProjectAreaByUUIDWithLimitedMembers(ParmsProcessAreaWithLimits parms) throws TeamRepositoryException {
		fetchProcessArea(1, parms.processAreaItemId);
		ProjectAreaDTO projectArea = getProjectAreaByUUID(uuid(parms.processAreaItemId));
		// The DTO's member list is trimmed in place before it is returned.
		limit(projectArea.getMembers(), parms.maxMembers);
		return projectArea;
	}

	public TeamAreaDTO getTeamAreaByUUIDWithLimitedMembers(ParmsProcessAreaWithLimits parms) throws TeamRepositoryException {
		fetchProcessArea(2, parms.processAreaItemId);
		TeamAreaDTO teamArea = getTeamAreaByUUID(uuid(parms.processAreaItemId));
		limit(teamArea.getMembers(), parms.maxMembers);
		return teamArea;
	}

	/**
	 * Keeps the first max members; max 0 (not set) keeps them all.
	 */
	private static void limit(List members, int max) {
		// With 12 members and max 10, indices 10 and 11 are removed; a negative max keeps all
		// members, like 0.
		if (max > 0 && members.size() > max) {
			members.subList(max, members.size()).clear();
		}
	}

	public DevelopmentLineDTO getTeamAreaDevelopmentLine(ParmsGetDevelopmentLines parms) throws TeamRepositoryException {
		// Checks that the id names a team area, then returns the development line that the
		// inherited team area DTO carries.
		fetchProcessArea(2, parms.uuid);
		return getTeamAreaByUUID(uuid(parms.uuid)).getDevelopmentLine();
	}

	public String getMailerServiceStatus() {
		IMailerService mailer = getService(IMailerService.class);
		// The string "false" when the mailer service is absent or mail is off, else "true".
		return String.valueOf(mailer != null && mailer.isMailEnabled());
	}

	/**
	 * The internal friend applications of this server, those whose root services URL is one of the
	 * filter's comma-separated URLs when a filter is given.
	 */
	public ProcessProviderContainerDTO[] getProcessProviderContainers(ParmsGetProcessProviderContainers parms) throws TeamRepositoryException {
		List<ProcessProviderContainerDTO> containers = new ArrayList<ProcessProviderContainerDTO>();
		// Without a friends configuration the result is an empty array.
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		if (friendsConfig != null) {
			// The filter is split on commas with no trimming, so URLs must match exactly as
			// written; a null filter lists every internal friend.
			List<String> urls = parms.filter == null ? null : Arrays.asList(parms.filter.split(",")); //$NON-NLS-1$
			for (IFriend friend : friendsConfig.getFriends(true)) {
				String url = friend.getRootServicesLocation().toString();
				if (friend.isInternal() && (urls == null || urls.contains(url))) {
					ProcessProviderContainerDTO container = RestFactory.eINSTANCE.createProcessProviderContainerDTO();
					// The friend's id becomes the owning application key of the container.
					container.setOwningApplicationKey(friend.getId());
					container.setName(friend.getTitle());
					container.setRootServicesUrl(url);
					containers.add(container);
				}
			}
		}
		return containers.toArray(new ProcessProviderContainerDTO[containers.size()]);
	}

	public ProcessProviderContainerInfoDTO getProcessProviderContainerInfo(ParmsGetProcessProviderContainerInfo parms) throws TeamRepositoryException {
		// Lists the providers through the inherited getAllProcessProviders for the same owning
		// application key.
		ParmsGetAllProcessProviders providers = new ParmsGetAllProcessProviders();
		providers.owningApplicationKey = parms.owningApplicationKey;
		ProcessProviderContainerInfoDTO info = RestFactory.eINSTANCE.createProcessProviderContainerInfoDTO();
		info.setOwningApplicationKey(parms.owningApplicationKey);
		// The root services URL is echoed from the request, not looked up.
		info.setRootServicesUrl(parms.providerRootServicesUrl);
		info.getProcessProviders().addAll(Arrays.asList(getAllProcessProviders(providers)));
		return info;
	}

	/**
	 * The access groups of the owning application, archived ones last, by name.
	 */
	public ResultSetDTO getAccessGroupsPaged(ParmsGetAccessGroupsPaged parms) throws TeamRepositoryException {
		BaseAccessGroupQueryModel.AccessGroupQueryModel model = BaseAccessGroupQueryModel.AccessGroupQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		List<Object> args = new ArrayList<Object>();
		// Query arguments go into args in the same order as the newStringArg calls, starting with
		// the owning application key that populateApplicationKey resolves.
		IPredicate predicate = model.owningApplicationKey()._eq(query.newStringArg());
		args.add(ApplicationVisibilityUtil.populateApplicationKey(parms.owningApplicationKey, this));
		if (parms.hidePrivateGroup) {
			predicate = predicate._and(model.privateGroup()._eq(false));
		}
		// onlyArchived takes precedence, so hideArchived is ignored when both are set.
		if (parms.onlyArchived) {
			predicate = predicate._and(model.archived()._eq(true));
		} else if (parms.hideArchived) {
			predicate = predicate._and(model.archived()._eq(false));
		}
		if (parms.nameFilter != null && parms.nameFilter.length() > 0) {
			predicate = predicate._and(model.name()._ignoreCaseLike(query.newStringArg()));
			// Client wildcards become LIKE wildcards, matched ignoring case: "dev*" becomes "dev%"
			// and "a?c" becomes "a_c".
			args.add(parms.nameFilter.replace("*", "%").replace("?", "_")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		query.filter(predicate);
		// false sorts before true, so groups that are not archived come first, and each part is
		// ordered by name in the locale.
		query.orderByAsc(model.archived());
		query.orderByAscUsingLocale(model.name());
		// A page size of 0 or less means one page holding every group.
		int pageSize = parms.pageSize > 0 ? parms.pageSize : Integer.MAX_VALUE;
		IItemQueryPage page = getService(IQueryService.class).queryItems(query, args.toArray(), pageSize);
		// The count is the full result size, taken from the first page before any other page is
		// fetched.
		int count = page.getResultSize();
		if (parms.pageNum > 0) {
			// Later pages are fetched by offset: page 2 with a page size of 20 starts at result
			// 40.
			page = (IItemQueryPage) getService(IQueryService.class).fetchPage(page.getToken(), parms.pageNum * pageSize, pageSize);
		}
		IItem[] groups = getService(IRepositoryItemService.class).fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE);
		// The items are copied into an IAccessGroup array for toResultSet; count stays the total,
		// not the page length.
		return toResultSet(Arrays.copyOf(groups, groups.length, IAccessGroup[].class), count);
	}

	public ResultSetDTO getAvailableAccessGroups(ParmsGetAvailableAccessGroups parms) throws TeamRepositoryException {
		IAccessGroup[] groups = getService(IAccessGroupService.class).getAvailableAccessGroups(parms.owningApplicationKey, parms.nameFilter, parms.maxResults);
		// Here the count is just the number of groups returned.
		return toResultSet(groups, groups.length);
	}

	/**
	 * Elements leave out members, and the count is whatever the caller passes.
	 */
	private static ResultSetDTO toResultSet(IAccessGroup[] groups, int count) {
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		resultSet.setCount(count);
		for (IAccessGroup group : groups) {
			resultSet.getElements().add(toDTO(group, false));
		}
		return resultSet;
	}

	/**
	 * With includeMembers the DTO lists each member's item id, whatever the member's item type.
	 */
	private static AccessGroupDTO toDTO(IAccessGroup group, boolean includeMembers) {
		AccessGroupDTO dto = RestFactory.eINSTANCE.createAccessGroupDTO();
		dto.setItemId(group.getItemId().getUuidValue());
		dto.setStateId(group.getStateId().getUuidValue());
		dto.setName(group.getName());
		dto.setDescription(group.getDescription());
		dto.setOwningApplicationKey(group.getOwningApplicationKey());
		dto.setArchived(group.isArchived());
		// The private flag is read through the AccessGroup implementation.
		dto.setPrivateGroup(((AccessGroup) group).isPrivateGroup());
		if (includeMembers) {
			List<String> members = new ArrayList<String>();
			for (IItemHandle member : group.getItems()) {
				members.add(member.getItemId().getUuidValue());
			}
			dto.setMembers(members);
		}
		return dto;
	}

	private IAccessGroup fetchAccessGroup(String itemId) throws TeamRepositoryException {
		return (IAccessGroup) getService(IRepositoryItemService.class).fetchItem(IAccessGroup.ITEM_TYPE.createItemHandle(UUID.valueOf(itemId), null), IRepositoryItemService.COMPLETE);
	}

	public AccessGroupDTO getAccessGroupByUUID(ParmsGetAccessGroup parms) throws TeamRepositoryException {
		return toDTO(fetchAccessGroup(parms.itemId), parms.includeMembers);
	}

	/**
	 * Saves a new group, or a changed working copy of the group of the item id, restoring an
	 * archived one unless the caller holds its current state; the listed members are added.
	 */
	public AccessGroupDTO postAccessGroup(ParmsPostAccessGroup parms) throws TeamRepositoryException {
		AccessGroup group;
		// A null or empty id creates a new group; the private flag is set only here, so it stays
		// as it is on later updates.
		if (parms.itemId == null || parms.itemId.length() == 0) {
			group = (AccessGroup) IAccessGroup.ITEM_TYPE.createItem();
			group.setPrivateGroup(parms.privateGroup);
		} else {
			IAccessGroup current = fetchAccessGroup(parms.itemId);
			group = (AccessGroup) current.getWorkingCopy();
			// An archived group is restored unless the caller sends its current state id: sending
			// that exact id keeps it archived, while a missing or older id restores it.
			if (current.isArchived() && !current.getStateId().getUuidValue().equals(parms.stateId)) {
				group.setArchived(false);
			}
		}
		// Each of name, description and owning application key is left unchanged when null.
		if (parms.name != null) {
			group.setName(parms.name);
		}
		if (parms.description != null) {
			group.setDescription(parms.description);
		}
		if (parms.owningApplicationKey != null) {
			group.setOwningApplicationKey(parms.owningApplicationKey);
		}
		// Listed members are only added; current members stay, since none are removed.
		if (parms.members != null) {
			for (String member : parms.members) {
				group.add(getMemberHandle(member));
			}
		}
		// The saved group is returned with its members.
		return toDTO(getService(IAccessGroupService.class).save(group), true);
	}

	/**
	 * The handle of the user, else the team area, else the project area of the item id.
	 */
	private IItemHandle getMemberHandle(String itemId) throws TeamRepositoryException {
		UUID id = UUID.valueOf(itemId);
		// A user is checked first, then a team area, each by an existence check in the repository.
		for (IItemType type : new IItemType[] { IContributor.ITEM_TYPE, ITeamArea.ITEM_TYPE }) {
			if (getService(IRepositoryItemService.class).itemExists(type.createItemHandle(id, null))) {
				return type.createItemHandle(id, null);
			}
		}
		// An id that matches neither is taken as a project area without checking that one exists.
		return IProjectArea.ITEM_TYPE.createItemHandle(id, null);
	}

	/**
	 * Returns the group's state id; an archived group stays as it is.
	 */
	public String postArchiveAccessGroup(ParmsArchiveAccessGroup parms) throws TeamRepositoryException {
		IAccessGroup group = fetchAccessGroup(parms.itemId);
		// An already archived group is not archived again, and its current state id is returned.
		if (!group.isArchived()) {
			group = getService(IAccessGroupService.class).archive(group);
		}
		return group.getStateId().getUuidValue();
	}

	/**
	 * Returns the group's state id; a group that is not archived stays as it is.
	 */
	public String postRestoreAccessGroup(ParmsRestoreAccessGroup parms) throws TeamRepositoryException {
		IAccessGroup group = fetchAccessGroup(parms.itemId);
		// Likewise, a group that is not archived is returned as it is.
		if (group.isArchived()) {
			group = getService(IAccessGroupService.class).unArchive(group);
		}
		return group.getStateId().getUuidValue();
	}

	/**
	 * The status of the cached process of the project area's remote process provider; null when
	 * it has none.
	 */
	public RemoteEnterpriseProcessStatusDTO getRemoteEnterpriseProcessUpdateStatus(ParmsUUID parms) throws TeamRepositoryException {
		// The area must be a project area; the implementation class gives its remote provider URL.
		ProjectArea projectArea = (ProjectArea) fetchProcessArea(1, parms.uuid);
		String providerUrl = projectArea.getRemoteProcessProviderUrl();
		// No provider URL, or no cache item for it, ends with null.
		ProcessProviderCacheItem cache = providerUrl == null ? null : new RemoteEnterpriseProcessUpdater(getServiceContext()).findProviderCacheItem(providerUrl);
		if (cache == null) {
			return null;
		}
		RemoteEnterpriseProcessStatusDTO status = RestFactory.eINSTANCE.createRemoteEnterpriseProcessStatusDTO();
		status.setProviderUrl(providerUrl);
		status.setStatusCode(cache.getStatusCode());
		status.setStatusMessage(cache.getStatusMessage());
		status.setErrorCode(cache.getErrorCode());
		status.setLastUpdateAttempted(cache.getLastUpdateAttempted());
		return status;
	}

	/**
	 * A JSON object of each asked configuration data id and its value in the project area's
	 * process, converted by the converter registered for the id, else as XML; null when the process
	 * has none.
	 */
	public String getConfigurationData(ParmsGetConfigData parms) throws TeamRepositoryException {
		IProcessArea projectArea = fetchProcessArea(1, parms.projectAreaUUID);
		JSONObject values = new JSONObject();
		// Each id maps to its value, which is null when the process has no such data.
		for (String id : parms.configurationDataIds) {
			values.put(id, getConfigurationData(projectArea, id));
		}
		return values.toString();
	}

	private String getConfigurationData(IProcessArea projectArea, String id) throws TeamRepositoryException {
		// The server process is looked up again for every id.
		IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(projectArea);
		ConfigurationDataElement data = (ConfigurationDataElement) serverProcess.getProjectConfigurationData(id);
		String xml = data == null ? null : data.toXML(null, null);
		IXMLConverter converter = ConfigurationDataConverterRegistry.INSTANCE.getConverter(id);
		// The converter is used only when there is XML; otherwise the XML, or null, is returned as
		// it is.
		return xml != null && converter != null ? converter.convertFromXml(xml) : xml;
	}

	/**
	 * The configurationData elements contributed to the configurationPoints extension point, by
	 * their processItemType attribute, each as the JSON object of its attributes.
	 */
	public String getConfigurationDataDeclarations() throws TeamRepositoryException {
		JSONObject declarations = new JSONObject();
		for (Object element : getService(IProcessService.class).getProcessExtensions().getConfigurationElements("configurationPoints")) { //$NON-NLS-1$
			IConfigurationElement declaration = (IConfigurationElement) element;
			// Elements with other names under the extension point are skipped.
			if (CONFIGURATION_DATA.equals(declaration.getName())) {
				// Declarations are grouped by processItemType, and the first declaration of a type
				// creates its array.
				JSONArray ofType = (JSONArray) declarations.get(declaration.getAttribute(PROCESS_ITEM_TYPE));
				if (ofType == null) {
					ofType = new JSONArray();
					declarations.put(declaration.getAttribute(PROCESS_ITEM_TYPE), ofType);
				}
				JSONObject attributes = new JSONObject();
				// Every attribute is copied under its own name, with its string value.
				for (String name : declaration.getAttributeNames()) {
					attributes.put(name, declaration.getAttribute(name));
				}
				ofType.add(attributes);
			}
		}
		return declarations.toString();
	}

	/**
	 * The hierarchies of the project areas of the owning application (given, or that of the root
	 * services URL).
	 */
	public ProcessAreaDTO[] getProcessAreaHierarchiesWithApplicationContext(ParmsGetProcessAreaHierarchies parms) throws TeamRepositoryException {
		String owningApplicationKey = parms.owningApplicationKey;
		// An explicit owning application key wins over the root services URL.
		if (owningApplicationKey == null && parms.applicationRootServicesUrl != null) {
			owningApplicationKey = ApplicationVisibilityUtil.getOwningApplicationKey(parms.applicationRootServicesUrl, this);
		}
		owningApplicationKey = ApplicationVisibilityUtil.populateApplicationKey(owningApplicationKey, this);
		List<ProcessAreaDTO> hierarchies = new ArrayList<ProcessAreaDTO>();
		for (IProjectArea projectArea : getProjectAreas()) {
			// Archived project areas are included only when includeArchived is set.
			if (owningApplicationKey.equals(projectArea.getOwningApplicationKey()) && (parms.includeArchived || !projectArea.isArchived())) {
				// Each hierarchy comes from the inherited getProjectHierarchy.
				hierarchies.add(getProjectHierarchy(uuid(projectArea.getItemId().getUuidValue())));
			}
		}
		return hierarchies.toArray(new ProcessAreaDTO[hierarchies.size()]);
	}

	public String getApplicationPublisher(ParmsGetApplicationPublisher parms) throws TeamRepositoryException {
		return ApplicationVisibilityUtil.populateApplicationKey(parms.owningApplicationKey, this);
	}

	/**
	 * The team areas the users are members of, each once.
	 */
	public ResultSetDTO getTeamAreasForUsers(ParmsGetTeamAreasForUsers parms) throws TeamRepositoryException {
		ResultSetDTO resultSet = RestFactory.eINSTANCE.createResultSetDTO();
		// Item ids already added are skipped, so two users in the same team area give one entry.
		Set<UUID> found = new HashSet<UUID>();
		for (String userItemId : parms.userItemIds) {
			IContributor user = (IContributor) getService(IRepositoryItemService.class).fetchItem(IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(userItemId), null),
					IRepositoryItemService.COMPLETE);
			for (ITeamArea teamArea : getService(IProcessService.class).findTeamAreas(user, null, null)) {
				if (found.add(teamArea.getItemId())) {
					ProcessAreaDTO teamAreaDTO = RestFactory.eINSTANCE.createProcessAreaDTO();
					teamAreaDTO.setItemId(teamArea.getItemId().getUuidValue());
					teamAreaDTO.setName(teamArea.getName());
					resultSet.getElements().add(teamAreaDTO);
				}
			}
		}
		// The count is the number of distinct team areas found.
		resultSet.setCount(resultSet.getElements().size());
		return resultSet;
	}

	public TeamInvitationVariableDTO[] getTeamInvitationPredefinedVariables() throws TeamRepositoryException {
		String[] keys = TeamInvitationPredefinedVariablesUtil.getAllVariableKeys();
		// Parallel to keys: the variable at index i describes keys[i].
		TeamInvitationVariableDTO[] variables = new TeamInvitationVariableDTO[keys.length];
		for (int i = 0; i < keys.length; i++) {
			variables[i] = RestFactory.eINSTANCE.createTeamInvitationVariableDTO();
			variables[i].setKey(keys[i]);
			variables[i].setLabel(TeamInvitationPredefinedVariablesUtil.getVariableLabel(keys[i]));
			variables[i].setDescription(TeamInvitationPredefinedVariablesUtil.getVariableDescription(keys[i]));
		}
		return variables;
	}

	/**
	 * The subject and body (JSON) of the contributed generator, else of the project area's team
	 * invitation settings, else those the process service generates, with the predefined variables
	 * replaced by the area's and the server's values.
	 */
	public String getTeamInvitationFromGenerator(ParmsGetTeamInvitationFromGenerator parms) throws TeamRepositoryException {
		// isTeamArea picks the area kind that the id must name.
		IProcessArea processArea = fetchProcessArea(parms.isTeamArea ? 2 : 1, parms.processAreaItemId);
		// For a team area this is its owning project area; for a project area it is the area
		// itself, fetched again.
		IProjectArea projectArea = (IProjectArea) getService(IRepositoryItemService.class).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		String repositoryUrl = getServiceContext().getTeamRepositoryURL();
		ITeamInvitationGenerator generator = TeamInvitationGeneratorRegistry.INSTANCE.getGenerator();
		String settings = getConfigurationData(projectArea, TEAM_INVITATION);
		JSONObject invitation = new JSONObject();
		// A contributed generator takes precedence, then the project area's settings, then the
		// defaults.
		if (generator != null) {
			invitation.put(SUBJECT, generator.generateEmailSubject(processArea, null));
			invitation.put(BODY, generator.generateEmailBody(processArea, null));
		} else if (settings != null) {
			JSONObject template = parse(settings);
			invitation.put(SUBJECT, template.get(EMAIL_SUBJECT));
			invitation.put(BODY, template.get(EMAIL_BODY));
		} else {
			ParmsGetEmailSubjectAndBody defaults = new ParmsGetEmailSubjectAndBody();
			defaults.processAreaId = parms.processAreaItemId;
			defaults.repositoryUrl = repositoryUrl;
			// The defaults replace the whole invitation object with the JSON parsed from
			// getEmailSubjectAndBody.
			invitation = parse(getEmailSubjectAndBody(defaults));
		}
		// Predefined variables are replaced in the subject and the body, whichever source gave
		// them.
		for (String part : new String[] { SUBJECT, BODY }) {
			invitation.put(part, TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues((String) invitation.get(part), repositoryUrl, projectArea, processArea, null));
		}
		return invitation.toString();
	}

	private static JSONObject parse(String json) throws TeamRepositoryException {
		try {
			return JSONObject.parse(new StringReader(json));
		} catch (IOException e) {
			// A parse failure surfaces as TeamRepositoryException.
			throw new TeamRepositoryException(e);
		}
	}

	public IServiceContext getServiceContext() {
		// The context is taken from the internal process server service on each call.
		return getService(IProcessInternalServerService.class).getServiceContext();
	}

	public boolean getIsConfigurationManagementSupported() {
		return getService(IConfigurationManagementActivationService.class).isActivated();
	}
}
