/*
 * Keeps the tree only in the two lists it is given and edits them in place, so the caller's
 * records and tags change with every add, move or remove. A team area is in the tree when it is
 * some record's child or some tag's root. Identity is by item id through sameItemId, never by
 * equals. Most mutators first check membership, then detach the area from wherever it sits and add
 * it under the record or tag it belongs to, creating that record or tag when none exists.
 */
package com.ibm.team.process.internal.common.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.TeamAreaHierarchyException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.TeamAreaHierarchyRecord;
import com.ibm.team.process.internal.common.TeamAreaHierarchyTag;

/**
 * The team area tree of a project area, read from and written to its hierarchy records (parent to
 * children) and tags (development line to roots).
 */
public class TeamAreaHierarchy implements ITeamAreaHierarchy {

	private final IProjectArea fProjectArea;
	/**
	 * One record per parent, listing its direct children; lookups use the first record whose
	 * parent matches.
	 */
	private final List<TeamAreaHierarchyRecord> fRecords;
	/**
	 * One tag per development line, including null, listing the roots bound to that line.
	 */
	private final List<TeamAreaHierarchyTag> fTags;

	public TeamAreaHierarchy(IProjectArea projectArea, List<TeamAreaHierarchyRecord> records, List<TeamAreaHierarchyTag> tags) {
		fProjectArea = projectArea;
		fRecords = records;
		fTags = tags;
	}

	public IProjectArea getProjectArea() {
		return fProjectArea;
	}

	/**
	 * Merges the roots of all tags in tag order; the set drops duplicates only by equals, not by
	 * item id.
	 */
	public Set getRoots() {
		Set<ITeamAreaHandle> roots = new LinkedHashSet<ITeamAreaHandle>();
		for (TeamAreaHierarchyTag tag : fTags) {
			roots.addAll(tag.getRoots());
		}
		return roots;
	}

	/**
	 * Lists roots first, then each record's children in record order.
	 */
	public List getTeamAreas() {
		Set<ITeamAreaHandle> areas = new LinkedHashSet<ITeamAreaHandle>(getRoots());
		for (TeamAreaHierarchyRecord record : fRecords) {
			areas.addAll(record.getChildren());
		}
		return new java.util.ArrayList<ITeamAreaHandle>(areas);
	}

	/**
	 * The removed area's children move up: under its parent if it had one, otherwise to the roots
	 * of its tree's development line. Their own records are untouched, so their subtrees stay
	 * intact; for example, A→B→{C,D} with B removed becomes A→{C,D}.
	 */
	public void remove(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException {
		assertContained(teamArea);
		// Parent and line are read before detach, because detach erases the links they are
		// computed from.
		ITeamAreaHandle parent = getParent(teamArea);
		IDevelopmentLineHandle line = getDevelopmentLine(teamArea);
		TeamAreaHierarchyRecord record = findRecord(teamArea, false);
		detach(teamArea);
		if (record != null) {
			fRecords.remove(record);
			for (ITeamAreaHandle child : record.getChildren()) {
				if (parent != null) {
					findRecord(parent, true).getChildren().add(child);
				} else {
					findTag(line, true).getRoots().add(child);
				}
			}
		}
	}

	/**
	 * The first record that lists the area as a child wins; roots and unknown areas both give
	 * null.
	 */
	public ITeamAreaHandle getParent(ITeamAreaHandle teamArea) {
		for (TeamAreaHierarchyRecord record : fRecords) {
			if (indexOf(record.getChildren(), teamArea) >= 0) {
				return record.getParent();
			}
		}
		return null;
	}

	/**
	 * A leaf gives an empty set; the set is a new one, so changing it leaves the tree as it is.
	 */
	public Set getChildren(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException {
		assertContained(teamArea);
		Set<ITeamAreaHandle> children = new LinkedHashSet<ITeamAreaHandle>();
		TeamAreaHierarchyRecord record = findRecord(teamArea, false);
		if (record != null) {
			children.addAll(record.getChildren());
		}
		return children;
	}

	/**
	 * Binding to a line that has no tag yet creates its tag, including for a null line.
	 */
	public void addRoot(ITeamAreaHandle teamArea, IDevelopmentLineHandle developmentLine) throws TeamAreaHierarchyException {
		assertNotContained(teamArea);
		findTag(developmentLine, true).getRoots().add(teamArea);
	}

	public void addChild(ITeamAreaHandle parent, ITeamAreaHandle child) throws TeamAreaHierarchyException {
		assertContained(parent);
		assertNotContained(child);
		findRecord(parent, true).getChildren().add(child);
	}

	/** Moves a team area with its subtree under a new parent, which must not lie in that subtree. */
	public void reparent(ITeamAreaHandle newParent, ITeamAreaHandle teamArea) throws TeamAreaHierarchyException {
		assertContained(newParent);
		assertContained(teamArea);
		// Walks from newParent up to its root; meeting teamArea means newParent is teamArea itself
		// or lies below it. For example, moving A under its grandchild C is refused.
		for (ITeamAreaHandle area = newParent; area != null; area = getParent(area)) {
			if (area.sameItemId(teamArea)) {
				throw new TeamAreaHierarchyException(NLS.bind("A team area cannot be moved below itself: {0}", teamArea.getItemId())); //$NON-NLS-1$
			}
		}
		detach(teamArea);
		findRecord(newParent, true).getChildren().add(teamArea);
	}

	/** Makes a team area a root, bound to the development line of the tree it was in. */
	public void promoteToRoot(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException {
		assertContained(teamArea);
		if (getParent(teamArea) == null) {
			return;
		}
		// The line is read before detach, because afterwards the area has no parent chain leading
		// to its root.
		IDevelopmentLineHandle line = getDevelopmentLine(teamArea);
		detach(teamArea);
		findTag(line, true).getRoots().add(teamArea);
	}

	/** The development line of the root of a team area's tree. */
	public IDevelopmentLineHandle getDevelopmentLine(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException {
		assertContained(teamArea);
		ITeamAreaHandle root = teamArea;
		// Climbs parent links to the root; the result is the line of the tag listing that root, or
		// null when no tag lists it.
		for (ITeamAreaHandle parent = getParent(root); parent != null; parent = getParent(root)) {
			root = parent;
		}
		for (TeamAreaHierarchyTag tag : fTags) {
			if (indexOf(tag.getRoots(), root) >= 0) {
				return tag.getDevelopmentLine();
			}
		}
		return null;
	}

	/**
	 * root must currently be a root: an area that only has a parent throws. It is taken from the
	 * first tag holding it and appended to the tag of the new line. Setting the line it already
	 * has moves it to the end of that tag's roots.
	 */
	public void setDevelopmentLine(ITeamAreaHandle root, IDevelopmentLineHandle developmentLine) throws TeamAreaHierarchyException {
		for (TeamAreaHierarchyTag tag : fTags) {
			int index = indexOf(tag.getRoots(), root);
			if (index >= 0) {
				tag.getRoots().remove(index);
				findTag(developmentLine, true).getRoots().add(root);
				return;
			}
		}
		throw new TeamAreaHierarchyException(NLS.bind("Not a root team area: {0}", root.getItemId())); //$NON-NLS-1$
	}

	/**
	 * Removes the area from every record and tag that lists it, not only the first, but keeps its
	 * own record, so its subtree moves with it.
	 */
	private void detach(ITeamAreaHandle teamArea) {
		for (TeamAreaHierarchyRecord record : fRecords) {
			int index = indexOf(record.getChildren(), teamArea);
			if (index >= 0) {
				record.getChildren().remove(index);
			}
		}
		for (TeamAreaHierarchyTag tag : fTags) {
			int index = indexOf(tag.getRoots(), teamArea);
			if (index >= 0) {
				tag.getRoots().remove(index);
			}
		}
	}

	/**
	 * Contained means having a parent or being a root; an area that only appears as a record's
	 * parent does not count.
	 */
	private boolean contains(ITeamAreaHandle teamArea) {
		return getParent(teamArea) != null || indexOf(new java.util.ArrayList<ITeamAreaHandle>(getRoots()), teamArea) >= 0;
	}

	private void assertContained(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException {
		if (!contains(teamArea)) {
			throw new TeamAreaHierarchyException(NLS.bind("The team area is not in the hierarchy: {0}", teamArea.getItemId())); //$NON-NLS-1$
		}
	}

	private void assertNotContained(ITeamAreaHandle teamArea) throws TeamAreaHierarchyException {
		if (contains(teamArea)) {
			throw new TeamAreaHierarchyException(NLS.bind("The team area is already in the hierarchy: {0}", teamArea.getItemId())); //$NON-NLS-1$
		}
	}

	/**
	 * Matches the record's parent by item id; with create, the new empty record is added to
	 * fRecords at once.
	 */
	private TeamAreaHierarchyRecord findRecord(ITeamAreaHandle parent, boolean create) {
		for (TeamAreaHierarchyRecord record : fRecords) {
			if (record.getParent().sameItemId(parent)) {
				return record;
			}
		}
		if (!create) {
			return null;
		}
		TeamAreaHierarchyRecord record = new TeamAreaHierarchyRecord(parent);
		fRecords.add(record);
		return record;
	}

	/**
	 * A line with no tag gets a new tag appended to fTags, so the result is never null.
	 */
	private TeamAreaHierarchyTag findTag(IDevelopmentLineHandle line, boolean create) {
		for (TeamAreaHierarchyTag tag : fTags) {
			IDevelopmentLineHandle tagLine = tag.getDevelopmentLine();
			// A null line matches only a null line; otherwise sameItemId compares.
			if (tagLine == null ? line == null : tagLine.sameItemId(line)) {
				return tag;
			}
		}
		TeamAreaHierarchyTag tag = new TeamAreaHierarchyTag(line);
		fTags.add(tag);
		return tag;
	}

	/**
	 * Searches by item id, because List.indexOf would compare with equals.
	 */
	private static int indexOf(List<ITeamAreaHandle> list, ITeamAreaHandle teamArea) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).sameItemId(teamArea)) {
				return i;
			}
		}
		return -1;
	}
}
