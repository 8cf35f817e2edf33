package com.ibm.team.process.internal.common.advice.runtime;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Computes, at run time, the actions an operation has below an action path. */
public interface IDynamicActionProvider {

	/** An action a provider computed. */
	interface IDynamicAction {

		String getId();

		String getLabel();

		String getDescription();
	}

	IDynamicAction[] computeActions(IPath actionPath, IProgressMonitor monitor) throws TeamRepositoryException;

	/**
	 * Like the form above, but computed for the given process container; both may throw
	 * TeamRepositoryException.
	 */
	IDynamicAction[] computeActions(IProcessContainer processContainer, IPath actionPath, IProgressMonitor monitor) throws TeamRepositoryException;
}
