package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.IterationTypeHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** A type of iteration defined in a project area (e.g. a milestone). */
public interface IIterationType extends IProcessItem, IIterationTypeHandle, INamed {

	/**
	 * The type under which the repository names and creates iteration types.
	 */
	IItemType ITEM_TYPE = new ItemType("IterationType", "com.ibm.team.process", IterationType::new, IterationTypeHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	String getId();

	void setId(String id);

	String getLabel();

	/**
	 * An iteration type belongs to one project area.
	 */
	IProjectAreaHandle getProjectArea();

	void setProjectArea(IProjectAreaHandle projectArea);

	boolean isArchived();
}
