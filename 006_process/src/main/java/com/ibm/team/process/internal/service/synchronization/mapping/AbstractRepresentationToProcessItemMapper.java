/*
 * Applies a representation to a process item so that the caller can save it. Each toProcessItems
 * first gets a working copy through getItem, which creates the item or fetches it and checks the
 * ETag as needed. It then overwrites the item's fields from the representation: user URLs become
 * handles through the subclass, and part names become content through the caller's map. Members
 * and administrators are replaced as whole lists, while process data changes only under the keys
 * the representation lists. Each overload returns a one-element array holding the changed item.
 */
package com.ibm.team.process.internal.service.synchronization.mapping;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants.Method;
import com.ibm.team.process.internal.service.synchronization.representations.ProcessDataRepresentation;
import com.ibm.team.process.internal.service.synchronization.representations.ProcessDefinitionRepresentation;
import com.ibm.team.process.internal.service.synchronization.representations.ProjectAreaRepresentation;
import com.ibm.team.process.internal.service.synchronization.representations.TeamAreaRepresentation;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Map;

/**
 * Turns synchronization representations back into process items to save. POST creates the item;
 * PUT changes a working copy of the item the representation names, and fails with
 * StaleDataException when the client's ETag is not the item's current state id. Users are
 * resolved by URL through {@link #getContributorHandle}, content through the uploaded parts.
 */
public abstract class AbstractRepresentationToProcessItemMapper {

	/**
	 * Called once per member and per administrator URL, in array order; any exception ends the
	 * mapping with no items returned.
	 */
	protected abstract IContributorHandle getContributorHandle(String contributorURL, IServiceContext context) throws TeamRepositoryException;

	/**
	 * @param item the item to change, or null to create it (POST) or to fetch the one the
	 *            representation names (PUT)
	 * @return the items to save, the top-level item first
	 */
	public IProcessItem[] toProcessItems(Method method, ProjectAreaRepresentation representation, String eTag,
			Map<String, IContent> partToContentMap, IProjectArea item, IServiceContext context) throws TeamRepositoryException {
		// When the caller passes item, the ETag is checked against that item's state, not against
		// a freshly fetched one.
		IProjectArea projectArea = (IProjectArea) getItem(method, IProjectArea.ITEM_TYPE, representation.itemId, eTag, item, context);
		// Fields are overwritten, not merged: a null name in the representation is written as
		// null.
		projectArea.setName(representation.name);
		// A null id keeps the area's current process definition; a given id is only wrapped in a
		// handle here, not checked to exist.
		if (representation.processDefinitionItemId != null) {
			projectArea.setProcessDefinition((IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(
					UUID.valueOf(representation.processDefinitionItemId), null));
		}
		setAreaContent(projectArea, representation.summary, representation.description, representation.archived, representation.members,
				representation.administrators, representation.processData, partToContentMap, context);
		return new IProcessItem[] { projectArea };
	}

	public IProcessItem[] toProcessItems(Method method, TeamAreaRepresentation representation, String eTag,
			Map<String, IContent> partToContentMap, ITeamArea item, IServiceContext context) throws TeamRepositoryException {
		ITeamArea teamArea = (ITeamArea) getItem(method, ITeamArea.ITEM_TYPE, representation.itemId, eTag, item, context);
		teamArea.setName(representation.name);
		// A null id leaves the project area as it is, which for a newly created team area means
		// none is set here.
		if (representation.projectAreaItemId != null) {
			((TeamArea) teamArea).setProjectArea((IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(
					UUID.valueOf(representation.projectAreaItemId), null));
		}
		setAreaContent(teamArea, representation.summary, representation.description, representation.archived, representation.members,
				representation.administrators, representation.processData, partToContentMap, context);
		return new IProcessItem[] { teamArea };
	}

	public IProcessItem[] toProcessItems(Method method, ProcessDefinitionRepresentation representation, String eTag,
			Map<String, IContent> partToContentMap, IProcessDefinition item, IServiceContext context) throws TeamRepositoryException {
		IProcessDefinition definition = (IProcessDefinition) getItem(method, IProcessDefinition.ITEM_TYPE, representation.itemId, eTag, item,
				context);
		definition.setProcessId(representation.processId);
		definition.setName(representation.name);
		definition.getDescription().setSummary(representation.summary);
		// If the representation names no description part, or the map lacks it, the details become
		// null.
		definition.getDescription().setDetails(getPart(representation.description, partToContentMap));
		setProcessData(definition, representation.processData, partToContentMap);
		return new IProcessItem[] { definition };
	}

	private IProcessItem getItem(Method method, IItemType itemType, String itemId, String eTag, IProcessItem item, IServiceContext context)
			throws TeamRepositoryException {
		if (item == null) {
			// A new item returns at once, so neither the ETag check nor getWorkingCopy applies to
			// it.
			if (method == Method.POST) {
				return (IProcessItem) itemType.createItem();
			}
			// Any other method with no item given fetches the complete item the id names, using
			// the item service from the context's peers.
			IRepositoryItemService itemService = (IRepositoryItemService) context.getPeerService(IRepositoryItemService.class);
			item = (IProcessItem) itemService.fetchItem(itemType.createItemHandle(UUID.valueOf(itemId), null), IRepositoryItemService.COMPLETE);
		}
		// A null ETag skips the check; otherwise it must equal the state id exactly, so a client
		// holding an older state id gets StaleDataException carrying its own ETag.
		if (eTag != null && !eTag.equals(item.getStateId().getUuidValue())) {
			throw new StaleDataException(eTag);
		}
		// All later field changes go to this working copy.
		return (IProcessItem) item.getWorkingCopy();
	}

	private void setAreaContent(IProcessArea area, String summary, String description, boolean archived, String[] members,
			String[] administrators, ProcessDataRepresentation[] processData, Map<String, IContent> partToContentMap, IServiceContext context)
			throws TeamRepositoryException {
		area.getDescription().setSummary(summary);
		area.getDescription().setDetails(getPart(description, partToContentMap));
		((ProcessArea) area).setArchived(archived);
		// Clearing first makes the representation's list replace the area's members; a null list
		// leaves the area with none.
		area.removeAllMembers();
		if (members != null) {
			for (String member : members) {
				area.addMember(getContributorHandle(member, context));
			}
		}
		// A null administrators array becomes an empty one, so setAdministrators clears them; two
		// URLs give two handles in the same order.
		IContributorHandle[] admins = new IContributorHandle[administrators == null ? 0 : administrators.length];
		for (int i = 0; i < admins.length; i++) {
			admins[i] = getContributorHandle(administrators[i], context);
		}
		area.setAdministrators(admins);
		setProcessData((IProcessContainer) area, processData, partToContentMap);
	}

	/**
	 * A null array leaves all process data as it is; otherwise keys that the array does not list
	 * stay unchanged.
	 */
	private void setProcessData(IProcessContainer container, ProcessDataRepresentation[] processData, Map<String, IContent> partToContentMap) {
		if (processData == null) {
			return;
		}
		for (ProcessDataRepresentation data : processData) {
			IContent content = getPart(data.content, partToContentMap);
			// An entry whose part is null or not in the map removes its key, so a client deletes
			// process data by listing the key with no uploaded part.
			if (content == null) {
				container.getProcessData().remove(data.key);
			} else {
				container.getProcessData().put(data.key, content);
			}
		}
	}

	/**
	 * Null when the part name is null, the map is null or the map has no such part.
	 */
	private IContent getPart(String part, Map<String, IContent> partToContentMap) {
		return part == null || partToContentMap == null ? null : partToContentMap.get(part);
	}
}
