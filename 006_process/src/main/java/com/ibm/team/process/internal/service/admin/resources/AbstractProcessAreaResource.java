/*
 * Provides the shared request pipeline for REST resources addressed under a project area or one of
 * its team areas. Each HTTP verb splits the relative URI into segments, then addRequestProperties
 * resolves the process area (segments[1], or segments[3] when segments[2] is "team-areas") and the
 * project area (segments[1]) into a per-request property map. Only when both resolve does the verb
 * call its do-method. Subclasses read the map through the PROPERTY_ keys and override the
 * do-methods. doPut, doPost, doDelete and doHead answer 405 unless overridden, and only get
 * consults validRequestParameters and writes the returned representation itself.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.service.rdf.RDFHelper;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

/**
 * Dispatch the REST requests to perform the supported operations on process areas.
 * 
 */
public abstract class AbstractProcessAreaResource extends AbstractResource {
	/**
	 * Keys of the per-request property map filled by createRequestProperties and
	 * addRequestProperties; subclasses read the same entries back with these keys.
	 */
	protected static final String PROPERTY_RELATIVE_URI = "relativeUri"; //$NON-NLS-1$
	public static final String PROPERTY_SEGMENTS = "segments"; //$NON-NLS-1$
	public static final String PROPERTY_PROCESS_AREA = "processArea"; //$NON-NLS-1$
	protected static final String PROPERTY_PROJECT_AREA = "projectArea"; //$NON-NLS-1$

	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {
		// Only get checks this hook; put, post, delete and head go straight to resolution.
		if (!validRequestParameters(request, response, context)) {
			return;
		}
		Map<String, Object> requestProperties = createRequestProperties(relativeUri);
		// When resolution fails, nothing more is written here, so the response keeps whatever
		// status addRequestProperties already set.
		if (addRequestProperties(requestProperties, request, response, context)) {
			AbstractRepresentation result = doGet(requestProperties, request, response, context);
			if (result != null) {
				String format = RDFHelper.getRdfLanguage(request);
				// A null format leaves the content type chosen by the representation itself.
				if (format != null) {
					result.setContentType(RDFHelper.getContentType(format));
				}

				response.setStatus(HttpServletResponse.SC_OK);
				writeXmlResponse(response, result.toXmlString(), result.getContentType());
			} else {
				// A null representation from doGet is answered with 404.
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			}
		}
	}

	/**
	 * Perform the get operation on an object indentified using a full or relative uri.
	 * 
	 * @param requestProperties
	 * @param request
	 * @param response
	 * @param context
	 * @return
	 * @throws TeamRepositoryException
	 */
	protected abstract AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response,
			IRestServiceContext context) throws TeamRepositoryException;

	/**
	 * Final, so subclasses change PUT handling only through doPut; post and delete follow the same
	 * pattern, while head stays overridable.
	 */
	@Override
	public final void put(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		Map<String, Object> requestProperties = createRequestProperties(relativeUri);
		if (addRequestProperties(requestProperties, request, response, context)) {
			doPut(requestProperties, request, response, context);
		}
	}

	/**
	 * Default for resources that do not support PUT: 405 Method Not Allowed. doPost, doDelete and
	 * doHead below behave the same way.
	 */
	protected void doPut(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	@Override
	public final void post(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		Map<String, Object> requestProperties = createRequestProperties(relativeUri);
		if (addRequestProperties(requestProperties, request, response, context)) {
			doPost(requestProperties, request, response, context);
		}
	}

	protected void doPost(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	@Override
	public final void delete(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		Map<String, Object> requestProperties = createRequestProperties(relativeUri);
		if (addRequestProperties(requestProperties, request, response, context)) {
			doDelete(requestProperties, request, response, context);
		}
	}

	protected void doDelete(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	@Override
	public void head(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		Map<String, Object> requestProperties = createRequestProperties(relativeUri);
		if (addRequestProperties(requestProperties, request, response, context)) {
			doHead(requestProperties, request, response, context);
		}
	}

	protected void doHead(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
	}

	/**
	 * Returning false ends get without touching the response here, so an override must set any
	 * status itself; the default accepts every request.
	 */
	protected boolean validRequestParameters(HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {
		return true;
	}

	/**
	 * Seeds the map with the raw relative URI and its '/'-split segments. String.split drops
	 * trailing empty strings, so "a/P/admins/bob/" yields the same four segments as
	 * "a/P/admins/bob", while a leading slash produces an empty first segment.
	 */
	protected final Map<String, Object> createRequestProperties(String relativeUri) {
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(PROPERTY_RELATIVE_URI, relativeUri);
		properties.put(PROPERTY_SEGMENTS, relativeUri.split("/")); //$NON-NLS-1$
		return properties;
	}

	/**
	 * Both lookups always run and both entries are always put, possibly as null; the result is
	 * true only when neither is null. getProcessArea writes a 400 when the fetched item has the
	 * wrong kind, while getProjectArea itself sets no status when it returns null.
	 */
	protected boolean addRequestProperties(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response,
			IServiceContext context) throws TeamRepositoryException {
		boolean result = true;
		String[] segments = (String[]) requestProperties.get(PROPERTY_SEGMENTS);
		IProcessArea processArea = getProcessArea(segments, response, context);
		requestProperties.put(PROPERTY_PROCESS_AREA, processArea);
		result = result && processArea != null;
		IProjectArea projectArea = getProjectArea(segments, response, context);
		requestProperties.put(PROPERTY_PROJECT_AREA, projectArea);
		result = result && projectArea != null;
		return result;
	}

	/**
	 * Create URL in public API format for the process area and the remaining segments.
	 * 
	 * @param processArea
	 * @param endSegments
	 * @param context
	 * @return
	 */
	public static String makeProcessAreasURL(IProcessArea processArea, String[] endSegments, IServiceContext context) {
		// A project area takes the end segments directly. A team area is addressed beneath its
		// project area: for team T and end segments {"admins", "bob"} the project area URI gets
		// {"team-areas", T, "admins", "bob"}.
		if (processArea instanceof IProjectArea) {
			return PublicProcessAreaURIHelper.makeProjectAreasURI((IProjectArea) processArea, endSegments, context);
		}
		List<String> newSegments = new ArrayList<String>();
		newSegments.add("team-areas"); //$NON-NLS-1$
		newSegments.add(processArea.getItemId().getUuidValue());
		newSegments.addAll(Arrays.asList(endSegments));
		return PublicProcessAreaURIHelper.makeProjectAreasURI(processArea.getProjectArea(), newSegments.toArray(new String[newSegments.size()]),
				context);
	}

	public IProcessArea getProcessArea(String[] segments, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		// The team-area form needs at least four segments with segments[2] equal to "team-areas";
		// the length check comes first so shorter arrays never read index 2. For [a, P,
		// team-areas, T, admins, bob] the UUID is T; for [a, P, admins, bob] it is P.
		boolean isTeamAreaURL = segments.length >= 4 && segments[2].equals("team-areas"); //$NON-NLS-1$
		String processAreaUUID;
		if (isTeamAreaURL) {
			processAreaUUID = segments[3];
		} else {
			processAreaUUID = segments[1];
		}
		// validate the process area uuid
		validateUuid(processAreaUUID, "AbstractProcessAreaResource.0", processAreaUUID, response); //$NON-NLS-1$

		// The handle is built with the project-area item type for both forms; the instanceof
		// checks below decide whether the fetched item matches the URI form.
		IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaUUID), null);
		IRepositoryItemService itemService = context.getPeerService(IRepositoryItemService.class);
		IProcessArea processArea = (IProcessArea) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
		// instanceof is false for null, so a null item from fetchItem is also answered with 400
		// and a null result.
		if (isTeamAreaURL) {
			if (!(processArea instanceof ITeamArea)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				writePlainTextResponse(response, NLS.bind(Messages.getClientString("AbstractProcessAreaResource.1"), processAreaUUID)); //$NON-NLS-1$
				return null;
			}
		} else {
			if (!(processArea instanceof IProjectArea)) {
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				writePlainTextResponse(response, NLS.bind(Messages.getClientString("AbstractProcessAreaResource.2"), processAreaUUID)); //$NON-NLS-1$
				return null;
			}
		}
		return processArea;
	}

	/**
	 * Always reads segments[1], so for team-area URIs this yields the owning project area. Unlike
	 * getProcessArea, the fetched item is cast to IProjectArea without an instanceof check.
	 */
	public IProjectArea getProjectArea(String[] segments, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		String projectAreaUUID = segments[1];
		// validate the project area uuid
		validateUuid(projectAreaUUID, "AbstractProcessAreaResource.0", projectAreaUUID, response); //$NON-NLS-1$

		IProjectAreaHandle projectAreaHandel = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaUUID), null);
		IRepositoryItemService itemService = context.getPeerService(IRepositoryItemService.class);
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandel, IRepositoryItemService.COMPLETE);
		return projectArea;
	}

	/**
	 * Looks up a project area from a UUID string without the validateUuid step that the
	 * segment-based overload performs.
	 */
	protected IProjectArea getProjectArea(String projectAreaUUID, IServiceContext context) throws TeamRepositoryException {
		IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaUUID), null);
		IRepositoryItemService itemService = context.getPeerService(IRepositoryItemService.class);
		IProjectArea projectArea = (IProjectArea) itemService.fetchItem(handle, IRepositoryItemService.COMPLETE);
		return projectArea;
	}

	/**
	 * Milliseconds since the epoch of the item's last modification, the unit
	 * addLastModifiedTimeHeader expects.
	 */
	protected long getLastModifiedTime(IProcessItem item) {
		return item.modified().getTime();
	}

	/**
	 * addDateHeader formats the millisecond value as an HTTP date and adds a header rather than
	 * replacing one already set.
	 */
	protected void addLastModifiedTimeHeader(HttpServletResponse response, long time) {
		response.addDateHeader("Last-Modified", time); //$NON-NLS-1$
	}
}
