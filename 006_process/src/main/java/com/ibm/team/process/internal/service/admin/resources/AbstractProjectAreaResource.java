/*
 * Narrows the process-area pipeline to resources whose URI must name a project area rather than a
 * team area. Resolution in the parent runs first; the resolved process area is then cast to
 * IProjectArea and stored under the project-area key, and doGet hands subclasses the segments and
 * that typed area. A team area at either step ends the request with 400. Static helpers build
 * public URIs under a project area with zero, one or several trailing segments.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Dispatch the REST requests to perform the supported operations on a project area.
 *
 */
public abstract class AbstractProjectAreaResource extends AbstractProcessAreaResource {
	protected static final String PROCESS_PROJECT_AREAS_SEGMENT = "/process/project-areas/"; //$NON-NLS-1$
	/**
	 * Same name and value as the inherited constant, so both refer to the same map entry.
	 */
	protected static final String PROPERTY_PROJECT_AREA = "projectArea"; //$NON-NLS-1$

	@Override
	protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response,
			IRestServiceContext context) throws TeamRepositoryException {
		IProcessArea processArea = (IProcessArea) requestProperties.get(PROPERTY_PROCESS_AREA);
		String[] segments = (String[]) requestProperties.get(PROPERTY_SEGMENTS);
		try {
			// The cast throws for a team area but not for null; a null area passes through to the
			// subclass.
			return doGet(segments, (IProjectArea) processArea, request, response, context);
		} catch (ClassCastException e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("ProjectAreaResource.1")); //$NON-NLS-1$
			return null;
		}
	}
	
	protected abstract AbstractRepresentation doGet(String[] segments, IProjectArea projectArea, HttpServletRequest request, HttpServletResponse response,
			IRestServiceContext context) throws TeamRepositoryException;

	@Override
	protected boolean addRequestProperties(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response,
			IServiceContext context) throws TeamRepositoryException {
		boolean result = super.addRequestProperties(requestProperties, request, response, context);
		if (result) {
			try {
				// Overwrites the project area the parent fetched from segments[1] with the
				// resolved process area itself; for a project-area URI both come from segments[1].
				IProjectArea projectArea = (IProjectArea) requestProperties.get(PROPERTY_PROCESS_AREA);
				requestProperties.put(PROPERTY_PROJECT_AREA, projectArea);
			} catch (ClassCastException e) {
				// A team area reaching this cast makes resolution fail with 400, so get, put,
				// post, delete and head never call their do-method for it.
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				writePlainTextResponse(response, Messages.getClientString("ProjectAreaResource.1")); //$NON-NLS-1$
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * Create the project area URI
	 * 
	 * @param projectAreaHandle
	 * @param context
	 * @return
	 */
	public static String makeProjectAreasURL(IProjectAreaHandle projectAreaHandle, IServiceContext context) {
		// An empty segment array gives the URI of the project area itself.
		return PublicProcessAreaURIHelper.makeProjectAreasURI(projectAreaHandle, new String[0], context);
	}

	/**
	 * Create project area URI with segment
	 * 
	 * @param projectAreaHandle
	 * @param lastSegment
	 * @param context
	 * @return
	 */
	public static String makeProjectAreasURL(IProjectAreaHandle projectAreaHandle, String lastSegment, IServiceContext context) {
		return PublicProcessAreaURIHelper.makeProjectAreasURI(projectAreaHandle, new String[] {lastSegment}, context);
	}
	
	/**
	 * Create project area URI with segments
	 * 
	 * @param projectAreaHandle
	 * @param endSegments
	 * @param context
	 * @return
	 */
	public static String makeProjectAreasURL(IProjectAreaHandle projectAreaHandle, String[] endSegments, IServiceContext context) {
		return PublicProcessAreaURIHelper.makeProjectAreasURI(projectAreaHandle, endSegments, context);
	}	
}
