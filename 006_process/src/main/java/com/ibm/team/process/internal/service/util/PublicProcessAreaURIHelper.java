package com.ibm.team.process.internal.service.util;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.galbenia.ajax.internal.util.URIUtil;

/**
 * helper for composing URIs of the public project area, team area and dashboard uris.
 */
public class PublicProcessAreaURIHelper {
	public static final String PROCESS_PROJECT_AREAS_SEGMENT = "/process/project-areas/"; //$NON-NLS-1$
	public static final String TEAM_AREAS_SEGMENT = "team-areas"; //$NON-NLS-1$
	public static final String DASHBOARD_PROJECTS_SEGMENT = "/web/projects/"; //$NON-NLS-1$
	
	//no instance
	private PublicProcessAreaURIHelper() {}
	
	/**
	 * compose a valid public URI for the project area
	 */
	public static String makeProjectAreasURI(IProjectAreaHandle projectAreaHandle, IServiceContext ctx) {
		return makeProjectAreasURI(projectAreaHandle, new String[0], ctx);
	}

	/**
	 * compose a valid public URI for the project area
	 */
	public static String makeProjectAreasURI(IProjectAreaHandle projectAreaHandle, String endSegment, IServiceContext ctx) {
		return makeProjectAreasURI(projectAreaHandle, new String[]{endSegment}, ctx);
	}

	/**
	 * compose a valid public URI for the project area
	 */
	public static String makeProjectAreasURI(IProjectAreaHandle projectAreaHandle, String[] segments, IServiceContext ctx) {
		return constructProcessAreaURI(ctx.getTeamRepositoryURL(), projectAreaHandle, null, segments);
	}

	/**
	 * compose a valid public URI for the team area in the context of the specified project area
	 */
	public static String makeTeamAreasURI(IProjectAreaHandle projectAreaHandle, ITeamAreaHandle teamAreaHandle, IServiceContext ctx) {
		return constructProcessAreaURI(ctx.getTeamRepositoryURL(), projectAreaHandle, teamAreaHandle, null);
	}

	/**
	 * compose a valid public URI for the team area in the context of the specified project area
	 */
	public static String makeTeamAreasURI(IProjectAreaHandle projectAreaHandle, ITeamAreaHandle teamAreaHandle, String[] segments, IServiceContext ctx) {
		return constructProcessAreaURI(ctx.getTeamRepositoryURL(), projectAreaHandle, teamAreaHandle, segments);
	}

	
	
	
	/**
	 * construct a public uri of the specified project area
	 * @param repoURL - the base repository url
	 * @param projectArea - the project area
	 * @param teamArea - the team area, may be null
	 * @param segments - additional segments to add to the end, may be null
	 */
	public static String constructProcessAreaURI(String repoURL, IProjectAreaHandle projectArea, ITeamAreaHandle teamArea, String[] segments) {
		// repoURL is used as given, so a trailing slash produces a doubled slash, unlike the
		// dashboard method.
		String result = repoURL + PROCESS_PROJECT_AREAS_SEGMENT + projectArea.getItemId().getUuidValue();

		if (teamArea != null) {
			result += '/' + TEAM_AREAS_SEGMENT;
			result += '/' + teamArea.getItemId().getUuidValue();
		}
		// A null or empty array adds nothing; segments are appended without encoding.
		if (segments != null)
			for (String s : segments)
				result += "/" + s;
		return result;
	}

	/**
	 * construct a valid url to the project area dashboard
	 * @param repositoryURL - the base repository url
	 * @param projectArea - the project area to construct the url to
	 */
	public static String constructProjectAreaDashboardURI(String repositoryURL, IProjectArea projectArea) throws TeamRepositoryException {
		// Only one trailing slash is removed; "h//" becomes "h/".
		if (repositoryURL.endsWith("/")) { //$NON-NLS-1$
			repositoryURL = repositoryURL.substring(0, repositoryURL.length()-1);
		}
		// The project name is encoded as a path segment because names may contain spaces or
		// slashes.
		return repositoryURL + DASHBOARD_PROJECTS_SEGMENT + URIUtil.encodeSegment(projectArea.getName());
	}	
	
	/**
	 * encode the string using the java UTF-8 character encoding
	 * @param string - string to encode
	 */ 
	public static String encodeString(final String string) throws TeamRepositoryException {
		try {
			// Same form-to-path conversion as ErrorUtil.encodeString, but the checked exception is
			// wrapped.
			return URLEncoder.encode(string, "UTF-8").replace("+", "%20"); //$NON-NLS-1$//$NON-NLS-2$
		} catch (UnsupportedEncodingException exception) {
			throw new TeamRepositoryException(exception);
		}
	}

	
}
