package com.ibm.team.process.common;

import java.util.List;
import java.util.Set;

/**
 * The tree of team areas of a project area; each root may be bound to a development line.
 */
public interface ITeamAreaHierarchy {

	/**
	 * The top-level team areas, each bound to a development line.
	 */
	Set getRoots();

	/** Every team area of the tree, the roots first. */
	List getTeamAreas();

	/** Removes a team area; its children move up to its parent (or become roots on its line). */
	void remove(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException;

	ITeamAreaHandle getParent(ITeamAreaHandle teamArea);

	/** TeamAreaHierarchyException when the team area is not in the hierarchy. */
	Set getChildren(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException;

	void addRoot(ITeamAreaHandle teamArea, IDevelopmentLineHandle developmentLine) throws TeamAreaHierarchyException;

	/**
	 * TeamAreaHierarchyException when the change would break the tree, such as a cycle or an
	 * unknown parent.
	 */
	void addChild(ITeamAreaHandle parent, ITeamAreaHandle child) throws TeamAreaHierarchyException;

	/**
	 * Moves a team area with its children under another parent.
	 */
	void reparent(ITeamAreaHandle newParent, ITeamAreaHandle teamArea) throws TeamAreaHierarchyException;

	/**
	 * Makes the team area a root; its children move with it.
	 */
	void promoteToRoot(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException;

	/** TeamAreaHierarchyException when the team area is not in the hierarchy. */
	IDevelopmentLineHandle getDevelopmentLine(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException;

	/**
	 * Only roots are bound to a line; children take their root's line.
	 */
	void setDevelopmentLine(ITeamAreaHandle root, IDevelopmentLineHandle developmentLine) throws TeamAreaHierarchyException;
}
