/*
 * Pairs one development line handle with a mutable list of root team area handles. getRoots
 * returns the live list, so roots are edited in place, and copy gives the copy its own list.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.model.Helper;

/** The root team areas bound to one development line (null: the project's line). */
public class TeamAreaHierarchyTag extends Helper {

	private IDevelopmentLineHandle fDevelopmentLine;
	private List<ITeamAreaHandle> fRoots = new ArrayList<ITeamAreaHandle>();

	public TeamAreaHierarchyTag(IDevelopmentLineHandle developmentLine) {
		fDevelopmentLine = developmentLine;
	}

	public IDevelopmentLineHandle getDevelopmentLine() {
		return fDevelopmentLine;
	}

	public List<ITeamAreaHandle> getRoots() {
		return fRoots;
	}

	@Override
	public Helper copy() {
		TeamAreaHierarchyTag copy = (TeamAreaHierarchyTag) super.copy();
		// Gives the copy a new list with the same root handles, so editing roots on either tag
		// leaves the other's list unchanged; the handles themselves are shared.
		copy.fRoots = new ArrayList<ITeamAreaHandle>(fRoots);
		return copy;
	}
}
