/*
 * Declares the callback for a participant: it gets the operation, its own configuration element, a
 * collector for problems and a progress monitor, and may fail with a repository exception.
 */
package com.ibm.team.process.common.advice.runtime;

import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

/** A participant runs after an operation and reports problems to the collector. */
public interface IOperationParticipant {

	void run(AdvisableOperation operation, IProcessConfigurationElement participantConfiguration,
			IAdvisorInfoCollector collector, IProgressMonitor monitor) throws TeamRepositoryException;
}
