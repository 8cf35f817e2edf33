/*
 * Builds the exchange form of project areas, team areas and process definitions from repository
 * items. Each toRepresentation copies plain fields as they are and turns item handles into UUID
 * strings. It turns each contributor into the URL that the subclass's getUserUrl gives. It
 * replaces every content with a part name through toPart, which also records the content in the
 * caller's map when one is given. The caller can then send each recorded content under its part
 * name beside the representation.
 */
package com.ibm.team.process.internal.service.synchronization.mapping;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants.Method;
import com.ibm.team.process.internal.service.synchronization.representations.ProcessDataRepresentation;
import com.ibm.team.process.internal.service.synchronization.representations.ProcessDefinitionRepresentation;
import com.ibm.team.process.internal.service.synchronization.representations.ProjectAreaRepresentation;
import com.ibm.team.process.internal.service.synchronization.representations.TeamAreaRepresentation;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns process items into their synchronization representations. Users become URLs through
 * {@link #getUserUrl}; content is named by part ("description", "process-data/<key>"), and when a
 * part map is given, each named content is put into it under its part name.
 */
public abstract class AbstractProcessItemToRepresentationMapper {

	/**
	 * Part name of the description details; a representation holds this fixed name, not the text,
	 * whenever the details exist.
	 */
	static final String DESCRIPTION_PART = "description"; //$NON-NLS-1$
	/**
	 * Prefix of a process data part name: key "x" becomes part "process-data/x", so each key gets
	 * its own part.
	 */
	static final String PROCESS_DATA_PART_PREFIX = "process-data/"; //$NON-NLS-1$

	/**
	 * Called once per member and per administrator, in array order; an exception thrown here ends
	 * the whole mapping with no representation returned.
	 */
	protected abstract String getUserUrl(IContributorHandle contributorHandle, IServiceContext context) throws TeamRepositoryException;

	public ProjectAreaRepresentation toRepresentation(Method method, IProjectArea projectArea, Map<String, IContent> partToContentMap,
			IServiceContext context) throws TeamRepositoryException {
		ProjectAreaRepresentation representation = new ProjectAreaRepresentation();
		representation.itemId = projectArea.getItemId().getUuidValue();
		representation.name = projectArea.getName();
		// The summary travels inline, while the details go out only as a part name.
		representation.summary = projectArea.getDescription().getSummary();
		representation.description = toPart(DESCRIPTION_PART, projectArea.getDescription().getDetails(), partToContentMap);
		representation.archived = projectArea.isArchived();
		// Without a process definition, processDefinitionItemId stays null, which the reverse
		// mapper reads as "keep the current definition".
		if (projectArea.getProcessDefinition() != null) {
			representation.processDefinitionItemId = projectArea.getProcessDefinition().getItemId().getUuidValue();
		}
		representation.members = toUserUrls(projectArea.getMembers(), context);
		representation.administrators = toUserUrls(projectArea.getAdministrators(), context);
		representation.processData = toProcessData(projectArea.getProcessData(), partToContentMap);
		return representation;
	}

	public TeamAreaRepresentation toRepresentation(Method method, ITeamArea teamArea, Map<String, IContent> partToContentMap,
			IServiceContext context) throws TeamRepositoryException {
		TeamAreaRepresentation representation = new TeamAreaRepresentation();
		representation.itemId = teamArea.getItemId().getUuidValue();
		// The team area's project area must be set, since its id is read here with no null check.
		representation.projectAreaItemId = teamArea.getProjectArea().getItemId().getUuidValue();
		representation.name = teamArea.getName();
		representation.summary = teamArea.getDescription().getSummary();
		representation.description = toPart(DESCRIPTION_PART, teamArea.getDescription().getDetails(), partToContentMap);
		representation.archived = teamArea.isArchived();
		representation.members = toUserUrls(teamArea.getMembers(), context);
		representation.administrators = toUserUrls(teamArea.getAdministrators(), context);
		representation.processData = toProcessData(teamArea.getProcessData(), partToContentMap);
		return representation;
	}

	public ProcessDefinitionRepresentation toRepresentation(Method method, IProcessDefinition definition,
			Map<String, IContent> partToContentMap, IServiceContext context) throws TeamRepositoryException {
		ProcessDefinitionRepresentation representation = new ProcessDefinitionRepresentation();
		representation.itemId = definition.getItemId().getUuidValue();
		representation.processId = definition.getProcessId();
		representation.name = definition.getName();
		representation.summary = definition.getDescription().getSummary();
		representation.description = toPart(DESCRIPTION_PART, definition.getDescription().getDetails(), partToContentMap);
		representation.processData = toProcessData(definition.getProcessData(), partToContentMap);
		return representation;
	}

	/**
	 * The result has the same length and order as contributors, so an empty array gives an empty
	 * array.
	 */
	private String[] toUserUrls(IContributorHandle[] contributors, IServiceContext context) throws TeamRepositoryException {
		String[] urls = new String[contributors.length];
		for (int i = 0; i < contributors.length; i++) {
			urls[i] = getUserUrl(contributors[i], context);
		}
		return urls;
	}

	/**
	 * One entry per map entry, in the map's iteration order; an empty map yields an empty array
	 * rather than null, and an entry whose content is null keeps its key but gets a null content
	 * part.
	 */
	private ProcessDataRepresentation[] toProcessData(Map<String, IContent> processData, Map<String, IContent> partToContentMap) {
		List<ProcessDataRepresentation> entries = new ArrayList<ProcessDataRepresentation>();
		for (Map.Entry<String, IContent> entry : processData.entrySet()) {
			ProcessDataRepresentation data = new ProcessDataRepresentation();
			data.key = entry.getKey();
			data.content = toPart(PROCESS_DATA_PART_PREFIX + entry.getKey(), entry.getValue(), partToContentMap);
			entries.add(data);
		}
		return entries.toArray(new ProcessDataRepresentation[entries.size()]);
	}

	/**
	 * Returns the part name only when there is content, so absent content leaves a null reference;
	 * with a null map the name is still returned but nothing is recorded, and a repeated part name
	 * replaces the content put before it.
	 */
	private String toPart(String part, IContent content, Map<String, IContent> partToContentMap) {
		if (content == null) {
			return null;
		}
		if (partToContentMap != null) {
			partToContentMap.put(part, content);
		}
		return part;
	}
}
