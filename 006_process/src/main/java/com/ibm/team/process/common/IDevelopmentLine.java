package com.ibm.team.process.common;

import java.util.Date;

import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.DevelopmentLineHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** A development line (timeline) of a project area, with its iterations. */
public interface IDevelopmentLine extends IProcessItem, IDevelopmentLineHandle, INamed {

	/**
	 * The type under which the repository names and creates development lines.
	 */
	IItemType ITEM_TYPE = new ItemType("DevelopmentLine", "com.ibm.team.process", DevelopmentLine::new, DevelopmentLineHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getId();

	void setId(String id);

	String getLabel();

	IProjectAreaHandle getProjectArea();

	void setProjectArea(IProjectAreaHandle projectArea);

	/**
	 * Only the top-level iterations; nested ones are reached through each iteration's children.
	 */
	IIterationHandle[] getIterations();

	void setIterations(IIterationHandle[] iterations);

	/** Adds a top-level iteration the line does not have yet. */
	void addIteration(IIterationHandle iteration);

	/**
	 * The iteration the line is in now.
	 */
	IIterationHandle getCurrentIteration();

	void setCurrentIteration(IIterationHandle iteration);

	Date getStartDate();

	void setStartDate(Date date);

	Date getEndDate();

	void setEndDate(Date date);

	boolean isArchived();
}
