/*
 * Runs after the outermost transaction and, only if it succeeded, registers or unregisters the
 * given provider cache as a remote process consumer through a RemoteEnterpriseProcessUpdater. A
 * failed transaction and repository errors during the call are both dropped.
 */
package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.service.IProcessInternalServerService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

/**
 * Task run after the outermost transaction that registers or unregisters
 * this server as a consumer of a remote process provider cache.
 */
public class RegisterRemoteProcessConsumerTask extends
        AbstractPostOutermostTransactionTask {

    public static final String TASK_ID = "RegisterRemoteProcessConsumerTask"; //$NON-NLS-1$

    @Override
	public String getTaskId() {
        return TASK_ID;
    }

    @Override
	public void transactionFailed(EObject[] workItems) {
        // Ignore any failures
    }

    @Override
	public void transactionSucceeded(EObject[] workItems, boolean txnIsReadOnly) {
		IProcessInternalServerService p = getService(IProcessInternalServerService.class);
        IServiceContext context = p.getServiceContext();

        RemoteEnterpriseProcessUpdater enterpriseProcessUpdater =
                new RemoteEnterpriseProcessUpdater(context);

        // The first work item must be the provider cache; an item of any other type fails with
        // ClassCastException.
        ProcessProviderCacheItem providerCache = (ProcessProviderCacheItem) workItems[0];

		// An optional second item of type TaskParameter selects the direction: {cache} or {cache,
		// TaskParameter(false)} registers, while {cache, TaskParameter(true)} unregisters.
		boolean unregister = workItems.length > 1 && workItems[1] instanceof TaskParameter
				? ((TaskParameter) workItems[1]).unregister
				: false;
		try {
			if (unregister) {
				enterpriseProcessUpdater.unregisterRemoteProcessConsumer(providerCache);
			}
			else {
				enterpriseProcessUpdater.registerRemoteProcessConsumer(providerCache);
			}
        } catch (TeamRepositoryException e) {
            // ignore errors
        }
    }

    /**
     * Wraps the flag in an EObject so it can travel in the work item array.
     */
    public static class TaskParameter extends BasicEObjectImpl {
		public boolean unregister;

		public TaskParameter(boolean unregister) {
			this.unregister = unregister;
		}
	}
}
