package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Hook that fills a project area with the data of a chosen process definition and returns the
 * saved project area.
 */
public interface IProcessDataInitializer {

    /**
     * Method that is called to initialized process data from the passed ProjectArea
     * with the specified ProcessDefinition
     * @param project
     * @param processDefinition
     * @return the initialized and saved project
     * @throws TeamRepositoryException
     */
    public IProjectArea initializeProcessData(IProjectArea project, IProcessDefinition processDefinition)
    		throws TeamRepositoryException;
    
}
