/*
 * Holds an iteration's id, development line, type, parent, date range, deliverable and archived
 * flags, and an ordered list of child iteration handles. addChild skips a child whose item id is
 * already listed, while setChildren takes the given array as is. Parent and child links are
 * separate fields, so setting one side does not update the other.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.repository.common.model.Item;

/** An iteration: id, dates, type, its line, parent and child iterations. */
public class Iteration extends ProcessItem implements IIteration {

	private String fId;
	private IDevelopmentLineHandle fDevelopmentLine;
	private IIterationHandle fParent;
	private List<IIterationHandle> fChildren = new ArrayList<IIterationHandle>();
	private IIterationTypeHandle fIterationType;
	private Date fStartDate;
	private Date fEndDate;
	private boolean fHasDeliverable;
	private boolean fArchived;

	@Override
	protected void copyFrom(Item source) {
		super.copyFrom(source);
		// Gives this object a new child list with the same handles, so later edits to it stay with
		// this object.
		fChildren = new ArrayList<IIterationHandle>(fChildren);
	}

	public String getId() {
		return fId;
	}

	public void setId(String id) {
		fId = id;
	}

	/** The name, or the id when there is no name. */
	public String getLabel() {
		String name = getName();
		// A null or empty name falls back to the id.
		return name == null || name.length() == 0 ? fId : name;
	}

	public IDevelopmentLineHandle getDevelopmentLine() {
		return fDevelopmentLine;
	}

	public void setDevelopmentLine(IDevelopmentLineHandle line) {
		fDevelopmentLine = line;
	}

	public IIterationHandle getParent() {
		return fParent;
	}

	public void setParent(IIterationHandle parent) {
		fParent = parent;
	}

	public IIterationHandle[] getChildren() {
		return fChildren.toArray(new IIterationHandle[fChildren.size()]);
	}

	public void setChildren(IIterationHandle[] children) {
		// Copies the array into a new list, so later changes to the caller's array do not reach
		// the iteration.
		fChildren = new ArrayList<IIterationHandle>(Arrays.asList(children));
	}

	public void addChild(IIterationHandle child) {
		// Compares by item id, so a second handle object for an existing child is dropped.
		for (IIterationHandle existing : fChildren) {
			if (existing.sameItemId(child)) {
				return;
			}
		}
		fChildren.add(child);
	}

	public IIterationTypeHandle getIterationType() {
		return fIterationType;
	}

	public void setIterationType(IIterationTypeHandle type) {
		fIterationType = type;
	}

	public Date getStartDate() {
		return fStartDate;
	}

	public void setStartDate(Date date) {
		fStartDate = date;
	}

	public Date getEndDate() {
		return fEndDate;
	}

	public void setEndDate(Date date) {
		fEndDate = date;
	}

	public boolean hasDeliverable() {
		return fHasDeliverable;
	}

	public void setHasDeliverable(boolean hasDeliverable) {
		fHasDeliverable = hasDeliverable;
	}

	public boolean isArchived() {
		return fArchived;
	}

	public void setArchived(boolean archived) {
		fArchived = archived;
	}

	@Override
	public int getProcessItemType() {
		// Type code for iterations, distinct from the 5 of development lines and the 7 of
		// iteration types.
		return 6;
	}
}
