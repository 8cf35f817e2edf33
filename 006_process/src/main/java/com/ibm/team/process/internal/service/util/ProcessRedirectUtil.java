/*
 * Builds web admin editor URLs for a project area or a team area, choosing the URL form by whether
 * the server is in JTS mode.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

public class ProcessRedirectUtil {

	public static String projectAreaEditorURL(IProjectArea projectArea, IServiceContext aContext) throws TeamRepositoryException {
		String projectAreaUUID = projectArea.getItemId().getUuidValue();
		// In JTS mode the link targets applicationAdmin and carries the project area's owning
		// application key as a query parameter before the # fragment. Otherwise it targets admin
		// with only the fragment, as in
		// "<repo>/admin#action=com.ibm.team.process.editProjectArea&itemId=<uuid>".
		if (ApplicationVisibilityUtil.isJTSModeEnabled(aContext)) {
			return aContext.getTeamRepositoryURL() + 
					"/applicationAdmin?" + "owningApplicationKey" + "=" + projectArea.getOwningApplicationKey() + 
					"#action=com.ibm.team.process.editProjectArea&" + "itemId=" + projectAreaUUID;
		} else {
			return aContext.getTeamRepositoryURL() + 
					"/admin#action=com.ibm.team.process.editProjectArea&" + "itemId=" + projectAreaUUID;
		}
	}
	
	/**
	 * The team editor fragment needs both ids, the team area's as itemId and its project area's as
	 * projectAreaItemId. The owning key in JTS mode is always read from the project area.
	 */
	public static String teamAreaEditorURL(ITeamArea teamArea, IProjectArea projectArea, IServiceContext aContext) throws TeamRepositoryException {
		String teamAreaUUID = teamArea.getItemId().getUuidValue();
		String projectAreaUUID = projectArea.getItemId().getUuidValue();
		if (ApplicationVisibilityUtil.isJTSModeEnabled(aContext)) {
			return aContext.getTeamRepositoryURL() + "/applicationAdmin?" + 
					"owningApplicationKey" + "=" + projectArea.getOwningApplicationKey() + 
					"#action=com.ibm.team.process.editTeamArea&"+"itemId=" + teamAreaUUID+"&"+"projectAreaItemId=" + projectAreaUUID
					;
		} else {
			return aContext.getTeamRepositoryURL() + "/admin" + 
					"#action=com.ibm.team.process.editTeamArea&"+"itemId=" + teamAreaUUID+"&"+"projectAreaItemId=" + projectAreaUUID
					;	}
	}

}
