package com.ibm.team.process.common;

import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.internal.common.TeamAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.ItemType;

/** A team area: a process area inside a project area's team hierarchy. */
public interface ITeamArea extends IProcessArea, ITeamAreaHandle {

	IItemType ITEM_TYPE = new ItemType("TeamArea", "com.ibm.team.process", TeamArea::new, TeamAreaHandle::new); //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Only the name and project area can be set here; the rest comes from IProcessArea.
	 */
	void setName(String name);

	void setProjectArea(IProjectAreaHandle projectArea);
}
