/*
 * An advisable operation with the id ACCEPT_TEAM_INVITATION_OPERATION_ID, bound to a team area and
 * carrying no operation data; its run step does nothing.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class AcceptTeamInvitationOperation extends AdvisableOperation {

	public static final String ACCEPT_TEAM_INVITATION_OPERATION_ID = "com.ibm.team.process.server.acceptTeamInvitation"; 
	
	public AcceptTeamInvitationOperation(ITeamArea fTeamArea) {
		// The null argument means no operation data; the team area is passed as the process area.
		super(ACCEPT_TEAM_INVITATION_OPERATION_ID, null, fTeamArea);
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
		// No work is done and no report is produced.
		return null;
	}

	
}
