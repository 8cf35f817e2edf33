package com.ibm.team.process.internal.common;

import java.util.List;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.IContributor;

/** The invitation text a new member receives: who is invited where, on which repository. */
public class InvitationUtils {

	private InvitationUtils() {
	}

	/**
	 * @param teamAreas the team areas the member joins, from the team up to its root (may be empty)
	 */
	public static String generateInvitationContent(IContributor member, List teamAreas, IProjectArea projectArea, String repositoryURL) {
		StringBuilder text = new StringBuilder();
		// A null member or project area throws here; a null repository URL is printed as "null".
		text.append("Invitation for: ").append(member.getName()).append(" (").append(member.getUserId()).append(")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		text.append("Repository: ").append(repositoryURL).append('\n'); //$NON-NLS-1$
		text.append("Project area: ").append(projectArea.getName()).append(" (").append(projectArea.getItemId().getUuidValue()).append(")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// A null list is treated like an empty one: no team area lines.
		if (teamAreas != null) {
			for (Object area : teamAreas) {
				// Every element must be an ITeamArea, or this throws ClassCastException.
				ITeamArea teamArea = (ITeamArea) area;
				text.append("Team area: ").append(teamArea.getName()).append(" (").append(teamArea.getItemId().getUuidValue()).append(")\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		}
		return text.toString();
	}
}
