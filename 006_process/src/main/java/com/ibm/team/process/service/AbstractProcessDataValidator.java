/*
 * Gives process data validators a base whose three validate methods all accept every input without
 * throwing. Subclasses override only the checks they need and read the server process context
 * through getContext. That context is whatever initialize last stored and is null before the first
 * call.
 */
package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.TeamRepositoryException;

public abstract class AbstractProcessDataValidator implements IProcessDataValidator {

	private IServerProcessContext fContext;
	
	/**
	 * Only stores the reference, with no null check; a later call replaces it, and getContext
	 * returns the latest value.
	 */
	public void initialize(IServerProcessContext context) {
		fContext = context;
	}
	
	protected IServerProcessContext getContext() {
		return fContext;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.service.IProcessDataValidator#validateProcessDefinition(com.ibm.team.process.common.IProcessDefinition, com.ibm.team.process.common.IProcessDefinition)
	 */
	@Override
	public void validateProcessDefinition(
			IProcessDefinition previousDefinition, IProcessDefinition newDefiniton)
			throws ProcessDataValidationException, TeamRepositoryException {
		// nothing to do
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.service.IProcessDataValidator#validateProcessData(com.ibm.team.process.common.IProjectArea, com.ibm.team.process.common.IProjectArea, com.ibm.team.process.common.IRole[])
	 */
	@Override
	public void validateProcessData(IProjectArea previousArea,
			IProjectArea newArea, IRole[] roles)
			throws ProcessDataValidationException, TeamRepositoryException {
		// nothing to do
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.service.IProcessDataValidator#validateProcessCustomization(com.ibm.team.process.common.IProcessArea, com.ibm.team.process.common.IProcessArea, com.ibm.team.process.common.IRole[])
	 */
	@Override
	public void validateProcessCustomization(IProcessArea previousArea,
			IProcessArea newArea, IRole[] roles)
			throws ProcessDataValidationException, TeamRepositoryException {
		// nothing to do
	}
}
