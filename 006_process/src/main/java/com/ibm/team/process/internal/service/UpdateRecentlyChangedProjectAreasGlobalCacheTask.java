/*
 * After a transaction commits, sends the affected project areas, plus their process consumers, to
 * the global cache of recently changed project areas. Entries that are only handles are first
 * fetched completely from the repository. Any failure is logged and swallowed, so the committed
 * transaction is unaffected; a failed transaction triggers no work.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.service.IRepositoryItemService;

import org.eclipse.emf.ecore.EObject;

public class UpdateRecentlyChangedProjectAreasGlobalCacheTask extends
		AbstractProjectAreaChangeListenerTask {

	public static final String TASK_ID = "UpdateRecentlyChangedProjectAreasGlobalCacheTask"; //$NON-NLS-1$

	public String getTaskId() {
		return TASK_ID;
	}

	public void transactionFailed(EObject[] oldStates) {
		// no work to be performed on failure
	}

	public void transactionSucceeded(EObject[] oldStates, boolean readOnly) {
		try {
			// Each old state must be a project area handle; otherwise arraycopy throws, and the
			// catch below logs it.
			IProjectAreaHandle[] areas = new IProjectAreaHandle[oldStates.length];
			System.arraycopy(oldStates, 0, areas, 0, oldStates.length);

			// add the process consumers
			areas = addProcessConsumerHandles(areas);

			IProjectArea[] lightweightProjectAreas = new IProjectArea[areas.length];
			for (int i = 0; i < areas.length; i++) {
				// Full project areas are used as they are; only bare handles cost a repository
				// fetch.
				if (areas[i] instanceof IProjectArea) {
					lightweightProjectAreas[i] = (IProjectArea)areas[i];
				}
				else {
					IRepositoryItemService repositoryItemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
					lightweightProjectAreas[i] = (IProjectArea)repositoryItemService.fetchItem(areas[i], IRepositoryItemService.COMPLETE);
				}
			}

			// Update the global cache with the changed project areas
			IProcessInternalServerService internalProcessService = (IProcessInternalServerService) getService(IProcessInternalServerService.class);
			internalProcessService.updateRecentlyChangedProjectAreasGlobalCache(lightweightProjectAreas);
		} catch (Exception e) {
			getLog().error(Messages.getServerString("UpdateProjectStateInGlobalCacheTask.1"), e); //$NON-NLS-1$
		}
	}

}
