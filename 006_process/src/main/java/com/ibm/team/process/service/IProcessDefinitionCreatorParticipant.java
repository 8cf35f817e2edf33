package com.ibm.team.process.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * <p>
 * An {@link IProcessDefinitionCreator} participant to allow tweaks to the process definition. See
 * {@link IProcessDefinitionCreatorParticipants} for more information about process definition participants.
 * </p>
 * 
 * <p>
 * Unlike {@link IProcessDefinitionCreatorParticipants}, this participant can update the specification
 * and roll back its additions.
 * </p>
 */
public interface IProcessDefinitionCreatorParticipant extends IProcessDefinitionCreatorParticipants {

    /**
     * Invoked to cause the participant to make any contributions to the creation.
     * 
     * @param projectArea
     * @param processId
     * @return an object that may be used to undo the modifications during a rollback. It may be null if the additions can't be undone or if there are no changes.
     * @throws TeamRepositoryException
     */
    public Object createAdditionWithResult(IProjectAreaHandle projectArea, String processId) throws TeamRepositoryException;

    /**
     * <p>Allows the participant to make additional modification to the specification. The <code>data</code> is
     * the result of the {@link #createAdditionWithResult(IProjectAreaHandle, String)} call.</p>
     *
     * @param specification currently modified specification
     * @param data object returned by a previous call to {@link #createAdditionWithResult(IProjectAreaHandle, String)}
     * @return if non-null this is the new specification, if null the current specification will be used unchanged
     * @throws TeamRepositoryException
     */
    public String updateSpecification(String specification, Object data) throws TeamRepositoryException;

    /**
     * <p>Rolls back the additions made by this participant.</p>
     * 
     * @param data object returned by a previous call to {@link #createAdditionWithResult(IProjectAreaHandle, String)}
     * @throws TeamRepositoryException
     */
    public void rollback(Object data) throws TeamRepositoryException;
}
