/*
 * Stand-in for the repository server's base of tasks run after a transaction (host code that
 * can't be had): the transaction service finds the task by its id among the registered services.
 */
package com.ibm.team.repository.service.async;

import com.ibm.team.repository.service.AbstractService;

import org.eclipse.emf.ecore.EObject;

public abstract class AbstractPostOutermostTransactionTask extends AbstractService {

    public abstract String getTaskId();

    public abstract void transactionSucceeded(EObject[] data, boolean wasReadOnly);

    public abstract void transactionFailed(EObject[] data);
}
