/*
 * Auto-scheduled task that asks the internal process service to remove entries from the global
 * cache of recently changed project areas, using a maximum age of ten minutes. Any exception,
 * including one from the service lookup, is logged and not passed on, so runTask itself never
 * throws.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

@AwareOfApplicationMigrationMode
public class CleanRecentlyChangedProjectAreasGlobalCacheTask extends AbstractAutoScheduledTask {
	public static final String TASK_ID = "CleanRecentlyChangedProjectAreasGlobalCacheTask";
	private static final long MAX_TIME_KEEP_IN_RECENTLY_CHANGED_PROJECTS_GLOBAL_CACHE = 10*60*1000; // 10 minutes

	@Override
	public String getTaskId() {
		return TASK_ID;
	}

	@Override
	protected void runTask() throws TeamRepositoryException {
		try {
			final IProcessInternalServerService processInternalServerService = 
				getService(IProcessInternalServerService.class);
			// The constant works out to 600000, and the service treats it as the maximum time an
			// entry may stay in the cache.
			processInternalServerService.cleanRecentlyChangedProjectAreasGlobalCache(MAX_TIME_KEEP_IN_RECENTLY_CHANGED_PROJECTS_GLOBAL_CACHE);

		} catch (Exception e) {
			getLog().error(Messages.getServerString("CleanRecentlyChangedProjectAreasGlobalCacheTask.1") , e);			//$NON-NLS-1$
		}
	}
}
