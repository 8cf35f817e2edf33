/*
 * Scheduled task that asks the registry for listeners marked to run on every node and, if there
 * are any, asks the internal process service for recently changed project areas and passes that
 * array to each listener. The static map goes to the service on every run, so its state outlives a
 * single run.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.util.HashMap;

/**
 * A background task that runs on all the nodes.
 * It will look for changed project areas and notify the corresponding listeners for the local node.
 */
@AwareOfApplicationMigrationMode
public class ProjectAreaChangeListenerRunningOnAllNodesTask extends AbstractAutoScheduledTask {
	
	public static final String TASK_ID = "ProjectAreaChangeListenerRunningOnAllNodesTask"; //$NON-NLS-1$
	
	private static HashMap<String, String> localProjectAreaStateMap = new HashMap<String, String>();

	@Override
	public String getTaskId() {
		return TASK_ID;
	}

	@Override
	protected void runTask() throws TeamRepositoryException {
		try {			
			
			// Unsorted; only descriptors whose isCalledOnAllNodes attribute parsed as true.
			final IProjectAreaChangeListener[] listeners = ProjectAreaChangeListenerRegistry.INSTANCE.getCalledOnAllNodesListeners();
			if (listeners.length > 0) {
				// The service is queried only when at least one listener exists.
				IProjectAreaHandle[] projectAreaHandles = ((IProcessInternalServerService)getService(IProcessInternalServerService.class)).getRecentlyChangedProjectAreas(localProjectAreaStateMap);
				
				// A null or empty result skips notification for this run.
				if (projectAreaHandles != null && (projectAreaHandles.length >0)) {
				
					for (IProjectAreaChangeListener listener : listeners) {
						// A failing listener is logged by class name; the rest still run.
						try {
							listener.projectAreasChanged(projectAreaHandles);					
						}
						catch (Exception e) {
							//Swallow the exception and continue running the other listeners.
							getLog().error(NLS.bind(Messages.getServerString("ProjectAreaChangeListenerRunningOnAllNodesTask.1"), listener.getClass().getCanonicalName()), e); //$NON-NLS-1$
						}
					}
				}
			}
		}
		catch (Exception e) {
			// Registry or service failures end up here and are logged, not rethrown.
			getLog().error(Messages.getServerString("ProjectAreaChangeListenerRunningOnAllNodesTask.2"), e); //$NON-NLS-1$
		}
	}
}
