package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditable;

/** An item of the process component: project and team areas, lines, iterations, definitions, attachments. */
public interface IProcessItem extends IAuditable, IProcessItemHandle {

	/**
	 * The display name; see also INamed for the items that can rename.
	 */
	String getName();

	IDescription getDescription();

	/**
	 * The kind of item: 1 project area, 2 team area, 3 process definition, 4 process provider
	 * cache, 5 development line, 6 iteration, 7 iteration type, 8 attachment, 9 read access list,
	 * 10 project link (0 for others).
	 */
	int getProcessItemType();
}
