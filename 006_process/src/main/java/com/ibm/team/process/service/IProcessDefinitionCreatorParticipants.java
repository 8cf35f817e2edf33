package com.ibm.team.process.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * <p>A participant in the creation of a process definition. Implementations may contribute
 * additional content when a process definition is created for a project area.</p>
 * 
 * @see IProcessDefinitionCreator
 * @see IProcessDefinitionCreatorParticipant
 */
public interface IProcessDefinitionCreatorParticipants {

    /**
     * Invoked to cause the participant to make any contributions to the creation.
     * 
     * @param projectArea the project area the process definition is created for
     * @param processId
     * @throws TeamRepositoryException 
     */
    public void createAddition(IProjectAreaHandle projectArea, String processId) throws TeamRepositoryException;
}
