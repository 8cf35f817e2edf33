/*
 * Holds one parent handle and a mutable list of child handles. getChildren returns the live list,
 * so callers edit children in place, and copy gives the copy its own list.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.model.Helper;

/** A parent team area and its children, as a project area stores its team hierarchy. */
public class TeamAreaHierarchyRecord extends Helper {

	private ITeamAreaHandle fParent;
	private List<ITeamAreaHandle> fChildren = new ArrayList<ITeamAreaHandle>();

	public TeamAreaHierarchyRecord(ITeamAreaHandle parent) {
		fParent = parent;
	}

	public ITeamAreaHandle getParent() {
		return fParent;
	}

	public List<ITeamAreaHandle> getChildren() {
		return fChildren;
	}

	@Override
	public Helper copy() {
		TeamAreaHierarchyRecord copy = (TeamAreaHierarchyRecord) super.copy();
		// Gives the copy a new list with the same handles, so adding or removing children on one
		// record leaves the other unchanged; the handles themselves are shared.
		copy.fChildren = new ArrayList<ITeamAreaHandle>(fChildren);
		return copy;
	}
}
