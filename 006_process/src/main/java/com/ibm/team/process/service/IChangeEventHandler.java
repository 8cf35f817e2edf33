package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * A change event handler handles change events using a process configuration element.
 */
public interface IChangeEventHandler {
	
	/**
	 * Handles an event.
	 * @param associatedEvent  the associated event
	 * @param processLinkDescriptor  the process link descriptor
	 * @throws TeamRepositoryException
	 */
	public void handleEvent(IChangeEvent associatedEvent, IProcessConfigurationElement processLinkDescriptor) throws TeamRepositoryException;
}
