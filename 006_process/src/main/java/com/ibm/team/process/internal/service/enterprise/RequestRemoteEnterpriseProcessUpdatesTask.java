/*
 * On each run builds a RemoteEnterpriseProcessUpdater from the service context, asks it for one
 * provider cache that needs an update and requests that update, so at most one cache is handled
 * per run.
 */
package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.process.internal.common.ProcessProviderCacheItem;
import com.ibm.team.process.internal.service.IProcessInternalServerService;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

/**
 * Scheduled task that picks a remote process provider cache needing an
 * update and requests the update for it.
 */
@AwareOfApplicationMigrationMode
public class RequestRemoteEnterpriseProcessUpdatesTask extends
		AbstractAutoScheduledTask {

    public static final String TASK_ID = "RequestRemoteEnterpriseProcessUpdatesTask"; //$NON-NLS-1$

    @Override
	public String getTaskId() {
        return TASK_ID;
    }

    @Override
	protected void runTask() throws TeamRepositoryException {
		IProcessInternalServerService p = getService(IProcessInternalServerService.class);
		IServiceContext context = p.getServiceContext();

		RemoteEnterpriseProcessUpdater enterpriseProcessUpdater =
				new RemoteEnterpriseProcessUpdater(context);

		ProcessProviderCacheItem providerCache = enterpriseProcessUpdater.findAppropriateProviderCacheToUpdate();
		// A null result means no cache currently needs work, and the run ends without requesting
		// anything.
		if (providerCache != null) {
			enterpriseProcessUpdater.requestUpdateForProviderCache(providerCache);
		}
	}

    @Override
	protected boolean shouldRescheduleOnThrowable(Throwable t) {
        return true;
    }
}
