package com.ibm.team.process.internal.service.configdata;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Code for determining the predefined variables for team invitation settings
 * on project and team areas.
 */
public class TeamInvitationPredefinedVariablesUtil {
	
	/**
	 * These keys form the text between "${" and "}" in invitation templates; changing one breaks
	 * templates that are already saved.
	 */
	public static final String TEAM_REPOSITORY_URL_VARIABLE_KEY = "teamRepositoryURL"; //$NON-NLS-1$
	public static final String PROJECT_AREA_NAME_VARIABLE_KEY = "projectAreaName"; //$NON-NLS-1$
	public static final String PROJECT_AREA_URL_VARIABLE_KEY = "projectAreaUrl"; //$NON-NLS-1$
	public static final String PROJECT_AREA_DASHBOARD_URL_VARIABLE_KEY = "projectAreaDashboardUrl"; //$NON-NLS-1$
	public static final String TEAM_AREA_NAME_VARIABLE_KEY = "teamAreaName"; //$NON-NLS-1$
	public static final String TEAM_AREA_URL_VARIABLE_KEY = "teamAreaUrl"; //$NON-NLS-1$
	public static final String INVITEE_ID_VARIABLE_KEY = "inviteeId"; //$NON-NLS-1$
	public static final String INVITEE_NAME_VARIABLE_KEY = "inviteeName"; //$NON-NLS-1$
	
	/**
	 * The predefined team invitation email message variable representing the URL of the repository.
	 */
	public static final String TEAM_REPOSITORY_URL_VARIABLE_LABEL = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.0"); //$NON-NLS-1$
	
	/**
	 * The predefined team invitation email message variable representing the name of the project area.
	 */
	public static final String PROJECT_AREA_NAME_VARIABLE_LABEL = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.1"); //$NON-NLS-1$

	/**
	 * The predefined team invitation email message variable representing a URI which can be used to identify the project area.
	 */
	public static final String PROJECT_AREA_URL_VARIABLE_LABEL = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.2"); //$NON-NLS-1$

	/**
	 * The predefined team invitation email message variable representing a URI which can be used to identify the project area dashboard.
	 */
	public static final String PROJECT_AREA_DASHBOARD_URL_VARIABLE_LABEL = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.3"); //$NON-NLS-1$

	/**
	 * The predefined team invitation email message variable representing the name of the process area to which the user is invited.
	 */
	public static final String CURRENT_PROCESS_AREA_NAME_VARIABLE_LABEL = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.4"); //$NON-NLS-1$

	/**
	 * The predefined team invitation email message variable representing a URI which can be used to identify the process area to which the user is invited.
	 */
	public static final String CURRENT_PROCESS_AREA_URL_VARIABLE_LABEL = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.5"); //$NON-NLS-1$

	/**
	 * The predefined team invitation email message variable representing the ID of the user being invited to join a team.
	 */
	public static final String USER_ID_VARIABLE_LABEL = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.6"); //$NON-NLS-1$

	/**
	 * The predefined team invitation email message variable representing the name of the user being invited to join a team.
	 */
	public static final String USER_NAME_VARIABLE_LABEL = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.7"); //$NON-NLS-1$

	/**
	 * The description for the predefined team invitation email message variable representing the URL of the repository.
	 */
	public static final String TEAM_REPOSITORY_URL_VARIABLE_DESCRIPTION = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.8"); //$NON-NLS-1$
	
	/**
	 * The description for the predefined team invitation email message variable representing the name of the project area.
	 */
	public static final String PROJECT_AREA_NAME_VARIABLE_DESCRIPTION = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.9"); //$NON-NLS-1$
	
	/**
     * The description for the predefined team invitation email message variable representing a URL which can be used to identify the project area.
	 */
	public static final String PROJECT_AREA_URL_VARIABLE_DESCRIPTION = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.10"); //$NON-NLS-1$

	/**
     * The description for the predefined team invitation email message variable representing a URL which can be used to identify the project area dashboard.
	 */
	public static final String PROJECT_AREA_DASHBOARD_URL_VARIABLE_DESCRIPTION = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.11"); //$NON-NLS-1$

	/**
     * The description for the predefined team invitation email message variable representing the name of the process area to which the user is invited.
	 */
	public static final String CURRENT_PROCESS_AREA_NAME_VARIABLE_DESCRIPTION = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.12"); //$NON-NLS-1$

	/**
     * The description for the predefined team invitation email message variable representing a URL which can be used to identify the process area to which the user is invited.
	 */
	public static final String CURRENT_PROCESS_AREA_URL_VARIABLE_DESCRIPTION = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.13"); //$NON-NLS-1$

	/**
     * The description for the predefined team invitation email message variable representing the ID of the user being invited to join a team.
	 */
	public static final String USER_ID_VARIABLE_DESCRIPTION = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.14"); //$NON-NLS-1$

	/**
     * The description for the predefined team invitation email message variable representing the name of the user being invited to join a team.
	 */
	public static final String USER_NAME_VARIABLE_DESCRIPTION = Messages.getClientString("TeamInvitationPredefinedVariablesUtil.15"); //$NON-NLS-1$

	/**
	 * All of the variable keys which can be used in team invitation email messages.
	 */
	public static final String[] ALL_VARIABLE_KEYS = new String[] { TEAM_REPOSITORY_URL_VARIABLE_KEY, PROJECT_AREA_NAME_VARIABLE_KEY, PROJECT_AREA_URL_VARIABLE_KEY, PROJECT_AREA_DASHBOARD_URL_VARIABLE_KEY,
		TEAM_AREA_NAME_VARIABLE_KEY, TEAM_AREA_URL_VARIABLE_KEY, INVITEE_ID_VARIABLE_KEY, INVITEE_NAME_VARIABLE_KEY };
	
	/**
	 * Return the label for a predefined variable
	 * 
	 * @param variableKey
	 *            key of the predefined variable whose label will be looked up
	 * @return label
	 */
	public static String getVariableLabel(String variableKey) {
		// Throws NullPointerException for a null key; an unknown key returns null.
		if (variableKey.equals(TEAM_REPOSITORY_URL_VARIABLE_KEY)) {
			return TEAM_REPOSITORY_URL_VARIABLE_LABEL;
		} else if (variableKey.equals(PROJECT_AREA_NAME_VARIABLE_KEY)) {
			return PROJECT_AREA_NAME_VARIABLE_LABEL;
		} else if (variableKey.equals(PROJECT_AREA_URL_VARIABLE_KEY)) {
			return PROJECT_AREA_URL_VARIABLE_LABEL;
		} else if (variableKey.equals(PROJECT_AREA_DASHBOARD_URL_VARIABLE_KEY)) {
			return PROJECT_AREA_DASHBOARD_URL_VARIABLE_LABEL;
		} else if (variableKey.equals(TEAM_AREA_NAME_VARIABLE_KEY)) {
			// The team area keys map to the current process area labels, which may refer to the
			// project area itself.
			return CURRENT_PROCESS_AREA_NAME_VARIABLE_LABEL;
		} else if (variableKey.equals(TEAM_AREA_URL_VARIABLE_KEY)) {
			return CURRENT_PROCESS_AREA_URL_VARIABLE_LABEL;
		} else if (variableKey.equals(INVITEE_ID_VARIABLE_KEY)) {
			return USER_ID_VARIABLE_LABEL;
		} else if (variableKey.equals(INVITEE_NAME_VARIABLE_KEY)) {
			return USER_NAME_VARIABLE_LABEL;
		}
		return null;
	}

	/**
	 * Return the description for a predefined variable
	 * 
	 * @param variableKey
	 *            key of the predefined variable whose description will be looked up
	 * @return description
	 */
	public static String getVariableDescription(String variableKey) {
		if (variableKey.equals(TEAM_REPOSITORY_URL_VARIABLE_KEY)) {
			return TEAM_REPOSITORY_URL_VARIABLE_DESCRIPTION;
		} else if (variableKey.equals(PROJECT_AREA_NAME_VARIABLE_KEY)) {
			return PROJECT_AREA_NAME_VARIABLE_DESCRIPTION;
		} else if (variableKey.equals(PROJECT_AREA_URL_VARIABLE_KEY)) {
			return PROJECT_AREA_URL_VARIABLE_DESCRIPTION;
		} else if (variableKey.equals(PROJECT_AREA_DASHBOARD_URL_VARIABLE_KEY)) {
			return PROJECT_AREA_DASHBOARD_URL_VARIABLE_DESCRIPTION;
		} else if (variableKey.equals(TEAM_AREA_NAME_VARIABLE_KEY)) {
			return CURRENT_PROCESS_AREA_NAME_VARIABLE_DESCRIPTION;
		} else if (variableKey.equals(TEAM_AREA_URL_VARIABLE_KEY)) {
			return CURRENT_PROCESS_AREA_URL_VARIABLE_DESCRIPTION;
		} else if (variableKey.equals(INVITEE_ID_VARIABLE_KEY)) {
			return USER_ID_VARIABLE_DESCRIPTION;
		} else if (variableKey.equals(INVITEE_NAME_VARIABLE_KEY)) {
			return USER_NAME_VARIABLE_DESCRIPTION;
		}
		return null;
	}

	/**
	 * Return all the predefined variable keys.
	 * 
	 * @return all keys
	 */
	public static String[] getAllVariableKeys() {
		// Returns the shared array itself, so a caller that changes it also changes the keys that
		// replaceVariableKeysWithValues iterates.
		return ALL_VARIABLE_KEYS;
	}

	/**
	 * Return a predefined variable value.
	 * 
	 * @param variableKey
	 *            key of the predefined variable whose value will be looked up
	 * @param repositoryUrl
	 *            URL of the repository
	 * @param projectArea
	 *            project area to which user is invited to join a team
	 * @param currentProcessArea
	 *            process area to which user is invited to join a team. May be the same as the project area,
	 *            or may be a child team area.
	 * @param user
	 *            user being invited to join a team
	 * @return value of the predefined variable.  May be null if the predefined variable is not defined
	 *            or its value cannot be determined.
	 * @throws TeamRepositoryException
	 *            If a process area URI cannot be constructed
	 */
	public static String getVariableValue(String variableKey, String repositoryUrl, IProjectArea projectArea, IProcessArea currentProcessArea, IContributor user) throws TeamRepositoryException {
		// Throws NullPointerException for a null key. Each branch returns null when its inputs are
		// missing, so callers must expect null for known keys too.
		if (variableKey.equals(TEAM_REPOSITORY_URL_VARIABLE_KEY)) {
			return repositoryUrl;
		} else if (variableKey.equals(PROJECT_AREA_NAME_VARIABLE_KEY)) {
			if (projectArea != null) {
				return projectArea.getName();
			}
		} else if (variableKey.equals(PROJECT_AREA_URL_VARIABLE_KEY)) {
			if (projectArea != null && repositoryUrl != null) {
				return PublicProcessAreaURIHelper.constructProcessAreaURI(repositoryUrl, projectArea, null, null);
			}
		} else if (variableKey.equals(PROJECT_AREA_DASHBOARD_URL_VARIABLE_KEY)) {
			if (projectArea != null && repositoryUrl != null) {
				return PublicProcessAreaURIHelper.constructProjectAreaDashboardURI(repositoryUrl, projectArea);
			}
		} else if (variableKey.equals(TEAM_AREA_NAME_VARIABLE_KEY)) {
			if (currentProcessArea != null) {
				return currentProcessArea.getName();
			}
		} else if (variableKey.equals(TEAM_AREA_URL_VARIABLE_KEY)) {
			if (repositoryUrl != null && currentProcessArea != null) {
				// If the current area is a project area, the URI is built from it alone; otherwise
				// it is cast to ITeamArea and also needs the project area, else the result is
				// null.
				if (currentProcessArea instanceof IProjectArea) {
					return PublicProcessAreaURIHelper.constructProcessAreaURI(repositoryUrl, (IProjectArea)currentProcessArea, null, null);
				} else if (projectArea != null) {
					return PublicProcessAreaURIHelper.constructProcessAreaURI(repositoryUrl, projectArea, (ITeamArea)currentProcessArea, null);
				}
			}
		} else if (variableKey.equals(INVITEE_ID_VARIABLE_KEY)) {
			if (user != null) {
				return user.getUserId();
			}
		} else if (variableKey.equals(INVITEE_NAME_VARIABLE_KEY)) {
			if (user != null) {
				return user.getName();
			}
		}
		return null;
	}

	/**
	 * Return the given string with every predefined variable that has a value replaced by that value.
	 * 
	 * @param sourceString the string in which variables are replaced
	 * @param repositoryUrl
	 *            URL of the repository
	 * @param projectArea
	 *            project area to which user is invited to join a team
	 * @param currentProcessArea
	 *            process area to which user is invited to join a team. May be the same as the project area,
	 *            or may be a child team area.
	 * @param user
	 *            user being invited to join a team
	 * @return the string with the predefined variables substituted
	 * @throws TeamRepositoryException
	 *            If a process area URI cannot be constructed
	 */
	public static String replaceVariableKeysWithValues(String sourceString, String repositoryUrl, IProjectArea projectArea, IProcessArea currentProcessArea, IContributor user) throws TeamRepositoryException {
		// Variables with no value are left as literal "${key}" text. Replacement follows the order
		// of ALL_VARIABLE_KEYS, so a substituted value that contains a later "${key}" is expanded
		// too. A null sourceString throws NullPointerException once any value is non-null.
		String targetString	= sourceString;
		for (String key : ALL_VARIABLE_KEYS) {
			String substitute = getVariableValue(key, repositoryUrl, projectArea, currentProcessArea, user);
			if (substitute != null) {
				targetString = targetString.replace(getVariableSubstitutedString(key), substitute);
			}
		}
		return targetString;
	}
	
	/**
	 * Return the string value of a predefined variable used as a substitution in a team invitation email message.
	 * 
	 * @param variableKey
	 *            key of a predefined variable
	 * @return A string substitution
	 */
	public static String getVariableSubstitutedString(String variableKey) {
		// For example, "inviteeName" becomes "${inviteeName}".
		return "${" + variableKey + "}"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
