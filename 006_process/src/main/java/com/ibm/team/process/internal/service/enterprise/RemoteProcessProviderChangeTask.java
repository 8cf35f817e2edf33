/*
 * After a successful outermost transaction, pushes the process provider changes described by the
 * work items to the remote consumer through a RemoteEnterpriseProcessUpdater built from the
 * service context; a failed transaction does nothing.
 */
package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.process.internal.service.IProcessInternalServerService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import org.eclipse.emf.ecore.EObject;

public class RemoteProcessProviderChangeTask extends AbstractPostOutermostTransactionTask {
	public static final String TASK_ID = "RemoteProcessProviderChangeTask"; //$NON-NLS-1$

    @Override
	public String getTaskId() {
    	return TASK_ID;
	}

	@Override
	public void transactionFailed(EObject[] workItems) {
    	// Quietly ignore
    }

	@Override
	public void transactionSucceeded(EObject[] workItems, boolean txnIsReadOnly) {
		IProcessInternalServerService p = getService(IProcessInternalServerService.class);
        IServiceContext context = p.getServiceContext();

        RemoteEnterpriseProcessUpdater enterpriseProcessUpdater =
        		new RemoteEnterpriseProcessUpdater(context);

    	try {
    		enterpriseProcessUpdater.pushChangesToRemoteConsumer(new RemoteEnterpriseProcessUpdater.ProcessPushArgs(workItems) );
    	} catch (TeamRepositoryException e) {
    		// Push failures are not rethrown; they go to the updater's log method together with a
    		// new ProcessPushArgs built from the same work items.
    		enterpriseProcessUpdater.logPushChangesException(e, new RemoteEnterpriseProcessUpdater.ProcessPushArgs(workItems) );
    	}
    }
}
