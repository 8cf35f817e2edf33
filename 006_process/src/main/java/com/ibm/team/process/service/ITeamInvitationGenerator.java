/*
 * Builds the subject and body text of an invitation email from a process area and a view string.
 */
package com.ibm.team.process.service;

import com.ibm.team.process.common.IProcessArea;

public interface ITeamInvitationGenerator
{
	public String generateEmailSubject(IProcessArea processArea, String view);

	public String generateEmailBody(IProcessArea processArea, String view);
}
