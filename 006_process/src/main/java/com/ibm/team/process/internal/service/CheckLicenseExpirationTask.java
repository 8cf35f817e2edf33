/*
 * Auto-scheduled task that asks the internal process service to check whether the server license
 * has expired. It does this only when the server description service reports that JTS mode is on,
 * and otherwise each run does nothing. The class is annotated as aware of application migration
 * mode.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

@AwareOfApplicationMigrationMode
public class CheckLicenseExpirationTask extends AbstractAutoScheduledTask {

	private static final String TASK_ID = "CheckLicenseExpiration";
	
	public String getTaskId() {
		return TASK_ID;
	}

	@Override
	protected void runTask() throws TeamRepositoryException {
		IServerDescriptionService serverDescriptionService = getService(IServerDescriptionService.class);
		// The mode is checked again on every run, so a change in mode takes effect at the next
		// scheduled run.
		if (ApplicationVisibilityUtil.isJTSModeEnabled(serverDescriptionService)) {
			final IProcessInternalServerService processInternalServerService = 
				getService(IProcessInternalServerService.class);
			processInternalServerService.checkServerLicenseExpiration();
		}

		return;
	}
}
