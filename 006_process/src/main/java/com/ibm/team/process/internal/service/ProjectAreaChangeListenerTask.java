/*
 * Runs after a transaction succeeds, passing the changed project areas to every listener
 * registered to run on one node, in bundle dependency order; a failed transaction triggers
 * nothing.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.service.listener.IProjectAreaChangeListener;

import org.eclipse.emf.ecore.EObject;

public class ProjectAreaChangeListenerTask extends AbstractProjectAreaChangeListenerTask {

	public static final String TASK_ID = "ProjectAreaChangeListenerTask"; //$NON-NLS-1$
	
	@Override
	public String getTaskId() {
		return TASK_ID;
	}

	public void transactionFailed(EObject[] data) {
	}

	public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
		try {
			final IProjectAreaChangeListener[] listeners = ProjectAreaChangeListenerRegistry.INSTANCE.getCalledOnOneNodeListeners();
			if (listeners.length > 0) {
				// Each element of data must be an IProjectAreaHandle, or arraycopy throws
				// ArrayStoreException, which the outer catch logs.
				IProjectAreaHandle[] projectAreaHandles = new IProjectAreaHandle[data.length];
				System.arraycopy(data, 0, projectAreaHandles, 0, data.length);
				// The array returned by addProcessConsumerHandles replaces the copy and is what
				// every listener gets.
				projectAreaHandles = addProcessConsumerHandles(projectAreaHandles);
				for (IProjectAreaChangeListener listener : listeners) {
					// A failing listener is logged by class name and the rest still run.
					try {
						listener.projectAreasChanged(projectAreaHandles);
					}
					catch (Exception e) {
						//Swallow the exception and continue running the other listeners.
						getLog().error(NLS.bind(Messages.getServerString("ProjectAreaChangeListenerTask.1"), listener.getClass().getCanonicalName()), e); //$NON-NLS-1$
					}
				}
			}
		}
		catch (Exception e) {
			getLog().error(Messages.getServerString("ProjectAreaChangeListenerTask.2"), e); //$NON-NLS-1$
		}
	}
}
