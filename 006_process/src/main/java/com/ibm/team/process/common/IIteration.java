/*
 * An iteration item: its id and label, its development line, a parent and children that form the
 * iteration tree, an optional iteration type, start and end dates, a deliverable flag and an
 * archived flag.
 */
package com.ibm.team.process.common;

import java.util.Date;

import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.IterationHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** An iteration of a development line; iterations nest. */
public interface IIteration extends IProcessItem, IIterationHandle, INamed {

	/**
	 * Registers the "Iteration" type in the process namespace and gives factories for both the
	 * full item and its handle.
	 */
	IItemType ITEM_TYPE = new ItemType("Iteration", "com.ibm.team.process", Iteration::new, IterationHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getId();

	void setId(String id);

	String getLabel();

	IDevelopmentLineHandle getDevelopmentLine();

	void setDevelopmentLine(IDevelopmentLineHandle line);

	IIterationHandle getParent();

	void setParent(IIterationHandle parent);

	IIterationHandle[] getChildren();

	void setChildren(IIterationHandle[] children);

	/** Adds a child iteration the iteration does not have yet. */
	void addChild(IIterationHandle child);

	IIterationTypeHandle getIterationType();

	void setIterationType(IIterationTypeHandle type);

	Date getStartDate();

	void setStartDate(Date date);

	Date getEndDate();

	void setEndDate(Date date);

	boolean hasDeliverable();

	void setHasDeliverable(boolean hasDeliverable);

	boolean isArchived();
}
