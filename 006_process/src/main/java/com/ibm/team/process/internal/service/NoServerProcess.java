/*
 * Implements IServerProcess for a project area that has no process behaviour. Validation and
 * change handling do nothing. advise returns no report, and the two execute methods run the
 * operation straight away with a null configuration and a NullProgressMonitor, so no advisors are
 * consulted. Role, contributor and advisor queries return empty arrays, permitted-action queries
 * return all false, and the attachment and configuration lookups return null.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProjectOperation;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class NoServerProcess implements IServerProcess {
    private final IProjectArea fProjectArea;

    public NoServerProcess(IProjectArea projectArea)
    {
    	fProjectArea = projectArea;
    }
    
	public IProjectArea getProjectArea() {
		return fProjectArea;
	}

	public void validateInitializationSource(IOperationConfigurationInfo infoFacade) throws TeamRepositoryException {
	}

	/**
	 * The initializer runs with no behaviour configuration, so run must accept a null
	 * configuration.
	 */
	public IOperationReport executeInitializer(ProjectOperation initializer) throws TeamRepositoryException, TeamOperationCanceledException {
		IBehaviorConfiguration config = null;
        IProgressMonitor monitor = new NullProgressMonitor();
        return initializer.run(config, monitor);
	}

	public IOperationReport advise(AdvisableOperation operation) throws TeamRepositoryException {
		// Returns null instead of an empty report, so callers must handle null.
		return null;
	}

	public IOperationReport adviseAndExecute(AdvisableOperation operation) throws TeamRepositoryException {
		IBehaviorConfiguration config = null;
        IProgressMonitor monitor = new NullProgressMonitor();
        // Runs the operation without any advice step first; its own report, possibly null, is
        // passed back.
        return operation.run(config, monitor);
	}

	public void validateSource(IOperationConfigurationInfo infoFacade) throws TeamRepositoryException {
	}

	public IRole2[] getRoles(IProcessArea processArea) throws TeamRepositoryException {
		return new IRole2[]{};
	}

	public IContributorHandle[] getContributorsWithRole(IContributorHandle[] contributorIds, IProcessAreaHandle processAreaId, String[] roleIds) throws TeamRepositoryException {
		return new IContributorHandle[]{};
	}

	public IRole2[] getContributorRoles(IContributorHandle contributorId, IProcessArea processAreaId) throws TeamRepositoryException {
		return new IRole2[]{};
	}

	public IAdvisorDeclaration[] getAdvisorDeclarations(IProcessArea processArea, String operationId) throws TeamRepositoryException {
		return new IAdvisorDeclaration[]{};
	}

	public IProcessConfigurationData getProjectConfigurationData(String configDataId) throws TeamRepositoryException {
		return null;
	}

	public void handleChangeEvent(IChangeEvent event, IProcessArea teamArea) throws TeamRepositoryException {
	}

    public boolean[] getPermittedActions(IProcessArea processArea, String actionsRequestor, String[] actionIds) throws TeamRepositoryException {
        // A fresh boolean array holds only false, so every action is denied; for example, 3 ids
        // give {false, false, false}. actionIds must not be null.
        return new boolean[actionIds.length];
    }

    public boolean[] getPermittedActions(String operationId, String[] actionIds) throws TeamRepositoryException {
        return new boolean[actionIds.length];
    }

    public IProcessAttachment getProcessAttachment(IProcessArea processArea, String configurationDataId) throws TeamRepositoryException {
        // Both attachment lookups return null, not an empty array, unlike the role and advisor
        // queries.
        return null;
    }

    public IProcessAttachment[] getProcessAttachments(IProcessArea context) throws TeamRepositoryException {
        return null;
    }

	public IAdvisorDeclaration[] getAdvisorDeclarations(String projectOperationId) throws TeamRepositoryException {
        return new IAdvisorDeclaration[]{};
    }

	public IProcessAttachment[] getProcessAttacments(IProcessArea processArea) throws TeamRepositoryException {
        // Returns null for every process area, the same as getProcessAttachments.
        return null;
	}
}
