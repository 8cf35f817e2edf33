/*
 * Stand-in for the repository server's transaction service (host code that can't be had).
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.emf.ecore.EObject;

public interface ITransactionService {

    /**
     * Runs the work in a transaction: nested calls join the outer one; when the outermost one
     * fails, the item store is rolled back to where it started.
     */
    Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException;

    /**
     * After the current outermost transaction ends, the post-transaction task registered under
     * taskId is told whether it succeeded, with the data. Outside a transaction it is told at once.
     */
    void executeTaskAfterCurrentOutermostTransaction(String bundleId, String taskId, EObject[] data);
}
