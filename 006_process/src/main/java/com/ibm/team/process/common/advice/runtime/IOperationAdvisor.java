package com.ibm.team.process.common.advice.runtime;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/** An advisor checks an operation before it runs and reports problems to the collector. */
public interface IOperationAdvisor {

	/**
	 * Called before the operation runs, with this advisor's own configuration element; problems
	 * found go to the collector.
	 */
	void run(AdvisableOperation operation, IProcessConfigurationElement advisorConfiguration,
			IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException;
}
