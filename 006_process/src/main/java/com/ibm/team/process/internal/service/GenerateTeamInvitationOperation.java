/*
 * Wraps the sending of a team invitation as an advisable operation for a process area. The
 * constructors capture the subject, body, CC, recipients, an optional sender and the
 * ProcessService. run hands all of these, plus the process area given to the superclass, to
 * ProcessService.sendTeamInvitation.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;

public class GenerateTeamInvitationOperation extends AdvisableOperation {

	public final static String GENERATE_TEAM_INVITATION_OPERATION_ID = "com.ibm.team.process.server.generateTeamInvitation"; //$NON-NLS-1$

	private final static String ACTION_ID_GENERATE = "generate"; //$NON-NLS-1$

	private String fSubject; 

	private String fBody; 
	
    private String fCC;
    
	private IContributorHandle[] fRecipients;
	
	private final ProcessService fProcessService;

	/**
	 * Package-visible and not final, unlike the other fields.
	 */
	boolean fIsAlwaysInlcudeEclipseConnection;

	/**
	 * The user the invitation is sent from.
	 */
	private IContributor fSender;
	
	/**
	 * Leaves fSender null and the connection flag false.
	 */
	public GenerateTeamInvitationOperation(IProcessArea teamArea, String subject, String body, String cc, IContributorHandle[] recipients, ProcessService processService) {
		this(teamArea, subject, body, cc, recipients, processService, false);
	}

	public GenerateTeamInvitationOperation(IProcessArea teamArea, String subject, String body, String cc, IContributorHandle[] recipients, ProcessService processService, boolean isAlwaysInlcudeEclipseConnection) {
		super(GENERATE_TEAM_INVITATION_OPERATION_ID, null, teamArea);
		fSubject = subject;
		fBody = body;
		fCC = cc;
		fRecipients = recipients;
		fProcessService = processService;
		fIsAlwaysInlcudeEclipseConnection = isAlwaysInlcudeEclipseConnection;
	}

	/**
	 * Always sets the connection flag to false; it only adds the sender to what the chained
	 * constructor stores.
	 */
	public GenerateTeamInvitationOperation(IProcessArea teamArea, String subject, String body, String cc, IContributorHandle[] recipients, IContributor sender, ProcessService processService) {
		this(teamArea, subject, body, cc, recipients, processService, false);
		fSender = sender;
	}

	@Override
	public IOperationReport run(IBehaviorConfiguration addedBehavior, IProgressMonitor monitor) throws TeamRepositoryException
	{
		// Sends the invitation directly and produces no operation report, so callers get null.
		fProcessService.sendTeamInvitation(fSubject, fBody, fCC, getProcessArea(), fRecipients, fSender);
		//no return report
		return null;
	}
	
	public String[] getActions() throws TeamRepositoryException
	{
		// Reports a single action, "generate", for this operation.
		return new String[] {ACTION_ID_GENERATE};
	}
	
	public IContributorHandle[] getRecipients() {
		// Returns the stored array itself, so a caller changing its entries also changes what a
		// later run sends.
		return fRecipients;
	}
}
