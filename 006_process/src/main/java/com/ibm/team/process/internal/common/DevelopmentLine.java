/*
 * Holds a development line's id, project area, date range, archived flag, current iteration and
 * ordered list of iteration handles. addIteration skips an iteration whose item id is already
 * listed, while setIterations takes the given array as is, duplicates included. getIterations
 * returns a new array on each call, so changing that array does not change the line.
 */
package com.ibm.team.process.internal.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.model.Item;

/** A development line: id, dates, its top-level iterations and the current one. */
public class DevelopmentLine extends ProcessItem implements IDevelopmentLine {

	private String fId;
	private IProjectAreaHandle fProjectArea;
	private List<IIterationHandle> fIterations = new ArrayList<IIterationHandle>();
	private IIterationHandle fCurrentIteration;
	private Date fStartDate;
	private Date fEndDate;
	private boolean fArchived;

	@Override
	protected void copyFrom(Item source) {
		super.copyFrom(source);
		// Gives this object a new list with the same iterations, so later edits to the list stay
		// with this object.
		fIterations = new ArrayList<IIterationHandle>(fIterations);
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
		// A null or empty name falls back to the id; for example an empty name with id "m1" gives
		// "m1".
		return name == null || name.length() == 0 ? fId : name;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public void setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
	}

	public IIterationHandle[] getIterations() {
		return fIterations.toArray(new IIterationHandle[fIterations.size()]);
	}

	public void setIterations(IIterationHandle[] iterations) {
		// Copies the array into a new list, so later changes to the caller's array do not reach
		// the line.
		fIterations = new ArrayList<IIterationHandle>(Arrays.asList(iterations));
	}

	public void addIteration(IIterationHandle iteration) {
		for (IIterationHandle existing : fIterations) {
			if (existing.sameItemId(iteration)) {
				return;
			}
		}
		fIterations.add(iteration);
	}

	public IIterationHandle getCurrentIteration() {
		return fCurrentIteration;
	}

	public void setCurrentIteration(IIterationHandle iteration) {
		fCurrentIteration = iteration;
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

	public boolean isArchived() {
		return fArchived;
	}

	public void setArchived(boolean archived) {
		fArchived = archived;
	}

	@Override
	public int getProcessItemType() {
		return 5;
	}
}
