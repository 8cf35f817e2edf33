package com.ibm.team.process.common;

import com.ibm.team.repository.common.IAuditable;

/** An item of the process component: project and team areas, lines, iterations, definitions, attachments. */
public interface IProcessItem extends IAuditable, IProcessItemHandle {

	String getName();

	IDescription getDescription();
}
