package com.ibm.team.process.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * This interface is used to provide project area initialization logic to be executed after the project area has been created.
 * 
 * Clients extend the <code>com.ibm.team.process.serverProjectAreaInitializer</code> extension point to hook into the project area initialization.
 * 
 */

public interface IProjectAreaInitializer {
	
	/**
     * The method is invoked after the creation of a project area.
     * 
     * Any changes performed in this method will all be in same transaction as the creation of the project area.
     * Throwing an TeamRepositoryException will rollback (undo) all previous changes
     * of this transaction. 
     * This rollback will also take place if a RuntimeException is thrown that is not a OperationCanceledException.
     * 
     * An OperationCanceledException will not rollback the project area and current savepoint only,
     * it has no effect on project area initializers which have registered
     * prior this initializer. 
     * 
     * Note: this means if you create a transaction (using repository connection) from within this method,
     * it will not see the rolled back state of the project area creation or its initializers if any.
     *
     * @param projectAreaHandle
     * @throws TeamRepositoryException if an exception occurs.
     * @throws OperationCanceledException if the operation was cancelled by the user.
     */
    public abstract void run(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException;
    
}
