/*
 * Runs as an auto-scheduled background task that asks the internal process server service to
 * handle pending change events. It skips the whole run while the global server rename service
 * reports an application rename in progress. Both services are looked up through getService on
 * every run, so nothing is cached between runs.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
import com.ibm.team.repository.service.mapping.IGlobalServerRenameProgressService;

@AwareOfApplicationMigrationMode
public class ProcessChangeEventsTask extends AbstractAutoScheduledTask {

	private static final String TASK_ID= "ProcessChangeEvents";

	@Override
	public String getTaskId() {
		return TASK_ID;
	}

	@Override
	protected void runTask() throws TeamRepositoryException {
		// The rename check comes before the service lookup, so no change events are processed
		// during a rename; the next scheduled run checks again.
		if (isServerRenameInProgress())
			return;
		IProcessInternalServerService service = (IProcessInternalServerService)getService(IProcessInternalServerService.class);
		service.processChangeEvents();
	}
	
	private boolean isServerRenameInProgress() throws TeamRepositoryException {
		return getGlobalServerRenameProgressService().isApplicationRenameInProgress();
	}
	
	private IGlobalServerRenameProgressService getGlobalServerRenameProgressService() {
		return (IGlobalServerRenameProgressService)getService(IGlobalServerRenameProgressService.class);
	}

}
