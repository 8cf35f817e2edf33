/*
 * Keeps the contributors of one project area's read access list as handles, matched by item id.
 * addContributors and removeContributors find matches through indexOf. setContributors stores the
 * array as given.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.model.Item;

/** The users besides the members who may read a project area. */
public class ReadAccessList extends ProcessItem implements IReadAccessList {

	private IProjectAreaHandle fProjectArea;
	private List<IContributorHandle> fContributors = new ArrayList<IContributorHandle>();

	@Override
	protected void copyFrom(Item source) {
		super.copyFrom(source);
		// New list with the same handles, so edits after a copy don't reach the source's list.
		fContributors = new ArrayList<IContributorHandle>(fContributors);
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public void setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
	}

	public IContributorHandle[] getContributors() {
		return fContributors.toArray(new IContributorHandle[fContributors.size()]);
	}

	/**
	 * Live list; callers who edit it bypass the duplicate check in addContributors.
	 */
	public List<IContributorHandle> getInternalContributors() {
		return fContributors;
	}

	/** Adds the users not yet on the list. */
	public void addContributors(IContributorHandle[] contributors) {
		// Checks against the list as it grows, so an input of [a, a] on an empty list adds a once.
		for (IContributorHandle contributor : contributors) {
			if (indexOf(contributor) < 0) {
				fContributors.add(contributor);
			}
		}
	}

	public void removeContributors(IContributorHandle[] contributors) {
		for (IContributorHandle contributor : contributors) {
			// Removes only the first match per argument; if setContributors stored a twice, one a
			// stays.
			int index = indexOf(contributor);
			if (index >= 0) {
				fContributors.remove(index);
			}
		}
	}

	private int indexOf(IContributorHandle contributor) {
		for (int i = 0; i < fContributors.size(); i++) {
			if (fContributors.get(i).sameItemId(contributor)) {
				return i;
			}
		}
		return -1;
	}

	public void setContributors(IContributorHandle[] contributors) {
		fContributors = new ArrayList<IContributorHandle>(Arrays.asList(contributors));
	}

	@Override
	public int getProcessItemType() {
		return 9;
	}
}
