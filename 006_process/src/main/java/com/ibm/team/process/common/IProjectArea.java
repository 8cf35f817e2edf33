package com.ibm.team.process.common;

import java.util.List;

import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.ProjectAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** A project area: the root process area of a project, with its lines, team areas and links. */
public interface IProjectArea extends IProcessArea, IProjectAreaHandle, IProcessContainer {

	/**
	 * The type under which the repository names and creates project areas.
	 */
	IItemType ITEM_TYPE = new ItemType("ProjectArea", "com.ibm.team.process", ProjectArea::new, ProjectAreaHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getOwningApplicationKey();

	void setOwningApplicationKey(String key);

	void setName(String name);

	void setProcessName(String name);

	void setProcessSummary(String summary);

	/**
	 * The template the area was initialized from.
	 */
	IProcessDefinitionHandle getProcessDefinition();

	void setProcessDefinition(IProcessDefinitionHandle definition);

	IDevelopmentLineHandle[] getDevelopmentLines();

	void setDevelopmentLines(IDevelopmentLineHandle[] lines);

	/** Adds a development line the area does not have yet. */
	void addDevelopmentLine(IDevelopmentLineHandle line);

	/**
	 * The line that is the project's own; team hierarchy roots may be bound to other lines.
	 */
	IDevelopmentLineHandle getProjectDevelopmentLine();

	void setProjectDevelopmentLine(IDevelopmentLineHandle line);

	IIterationTypeHandle[] getIterationTypes();

	void setIterationTypes(IIterationTypeHandle[] types);

	IProjectLinkHandle[] getProjectLinks();

	void addProjectLink(IProjectLinkHandle link);

	void removeProjectLink(IProjectLinkHandle link);

	/**
	 * The area's read access list, a separate item.
	 */
	IReadAccessListHandle getReadAccessList();

	/** The team areas of the project (handles). */
	List getTeamAreas();

	/** The team area hierarchy of this working copy, to be changed. */
	ITeamAreaHierarchy getTeamAreaHierarchy();

	/** A copy of the team area hierarchy, for reading. */
	ITeamAreaHierarchy getTeamAreaHierarchySnapshot();

	/**
	 * False until markInitialized has been called on the area.
	 */
	boolean isInitialized();

	void markInitialized();
}
