package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Validates process definitions, process data and process customization data.
 * 
 * @see AbstractProcessDataValidator
 */
public interface IProcessDataValidator {
    /**
     * Validates a process definition. Implementations should throw 
     * {@link ProcessDataValidationException} in case of an invalid definition.
     * 
     * @param previousDefinition the old process definition
     * @param newDefinition the new process definition
     * @throws ProcessDataValidationException in case of invalid process definition data
     * @throws TeamRepositoryException on unrecoverable error
     */
	public void validateProcessDefinition(IProcessDefinition previousDefinition, IProcessDefinition newDefinition) throws ProcessDataValidationException, TeamRepositoryException;
	
    /**
     * Validates process data. Implementations should throw 
     * {@link ProcessDataValidationException} in case of invalid process data.
     * 
     * @param oldProjectArea the old project area
     * @param newProjectArea the new project area
     * @param roles an array of roles to validate against
     * @throws ProcessDataValidationException in case of invalid process area data
     * @throws TeamRepositoryException on unrecoverable error
     */
	public void validateProcessData(IProjectArea oldProjectArea, IProjectArea newProjectArea, IRole[] roles) throws ProcessDataValidationException, TeamRepositoryException;
	
	/**
	 * Validates process customization data. Implementations should throw 
     * {@link ProcessDataValidationException} in case of invalid customization data.
	 * 
     * @param oldProcessCustomization the old process area
     * @param newProcessCustomization the new process area
     * @param roles an array of roles to validate against
	 * @throws ProcessDataValidationException in case of invalid process data
     * @throws TeamRepositoryException on unrecoverable error
	 */
	public void validateProcessCustomization(IProcessArea oldProcessCustomization, IProcessArea newProcessCustomization, IRole[] roles) throws ProcessDataValidationException, TeamRepositoryException;	
}
