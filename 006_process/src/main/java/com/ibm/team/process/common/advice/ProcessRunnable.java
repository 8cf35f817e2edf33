package com.ibm.team.process.common.advice;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/** Work run by the advice manager under an operation id; the work may run advisable operations. */
public abstract class ProcessRunnable {

	/**
	 * The report of the work; any advisable operations it runs report into it.
	 */
	public abstract IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException;
}
