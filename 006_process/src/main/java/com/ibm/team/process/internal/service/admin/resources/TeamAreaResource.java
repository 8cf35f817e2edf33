/*
 * Serves REST requests for a single team area: GET, HEAD and PUT, plus hover previews and compact
 * renderings. The inherited request flow resolves the URI into a properties map holding
 * "segments", "projectArea" and "processArea", which the overrides read, and it calls back into
 * getProcessArea and getProjectArea to do that resolution. GET either answers a preview, redirects
 * a browser to the editor page, or falls through to doGet, which picks an OSLC, Jazz or full team
 * area representation from the rendering request type. PUT parses an XML modification document,
 * applies and validates every requested change on working copies of the team area and its project
 * area, and saves only after all checks have passed. Archiving or unarchiving runs after that
 * save.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.CompactRenderingRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.OslcCompactDocumentRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TeamAreaModificationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TeamAreaRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.TeamAreasRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.compactrendering.CompactRenderingUtil;
import com.ibm.team.process.internal.service.compactrendering.CompactRenderingUtil.RenderingRequestType;
import com.ibm.team.process.internal.service.compactrendering.TeamAreaCompactRendering;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ProcessRedirectUtil;
import com.ibm.team.process.internal.service.util.PublicProcessAreaURIHelper;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.util.DateUtil;

public class TeamAreaResource extends AbstractProcessAreaResource {
	private static final String TEAM_GIF_PATH = "/web/com.ibm.team.process.web/ui/internal/images/team.gif"; //$NON-NLS-1$
	private static final String ARCHIVED_TEAM_AREA_GIF_PATH = "/web/com.ibm.team.process.web/ui/internal/images/teamarea_archived.gif"; //$NON-NLS-1$
	
	/**
	 * Segment counts that identify the three URI shapes this resource accepts: the long form,
	 * whose third segment is "team-areas"; the short form "team-areas/<uuid>"; and the long form
	 * with a fifth segment naming the preview kind.
	 */
	private static final int EXPECTED_SEGMENTS = 4;
	private static final int EXPECTED_SEGMENTS_FOR_PREVIEW = 5;
	private static final int EXPECTED_SEGMENTS_SHORT = 2;

	/**
	 * Override the default get implementation to answer preview requests and to redirect
	 * browser requests (Accept header containing the any-type wildcard) to the team area
	 * editor page. All other requests are handled by the default implementation.
	 */
	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
		// The properties must be created and filled before any of the three lookups below, since
		// the segments and both areas come only from this map.
		Map<String, Object> requestProperties = createRequestProperties(relativeUri);

		addRequestProperties(requestProperties, request, response, context);

		IProjectArea projectArea = (IProjectArea)requestProperties.get("projectArea"); //$NON-NLS-1$
		ITeamArea teamArea = (ITeamArea)requestProperties.get("processArea"); //$NON-NLS-1$
		String[] segments = (String[])requestProperties.get("segments"); //$NON-NLS-1$
		
		// The preview check runs before the redirect check, so a preview URI is answered with
		// hover HTML even when the request comes from a browser.
		if (isPreview(segments)) {
			// The index EXPECTED_SEGMENTS is 4, the fifth and last segment of a preview URI, so
			// the renderer receives "largePreview" or "smallPreview".
			new TeamAreaCompactRendering(teamArea, projectArea, context, request, response).respondWithHoverHTML(segments[EXPECTED_SEGMENTS]);
			return;
		}

		// For the case where a browser has done an http request, we want to redirect it to the web
		// app page for teams. We use response code 307 (Temporary Redirect) to ensure that the
		// browser sends the same request (GET, PUT, POST, DELETE) to the resource it is redirected to.
		if (CompactRenderingUtil.getRenderingRequestType(request).equals(RenderingRequestType.NONE) && shouldRedirect(request)) {
			String location = ProcessRedirectUtil.teamAreaEditorURL(teamArea, projectArea, context);
			response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
			response.setHeader("Location", location); //$NON-NLS-1$
			return;
		}

		// Call default get() method to process normal requests
		super.get(relativeUri, request, response, context);
	}

	/**
	 * Get the TeamArea with the given UUID ID.
	 *
	 * @param teamAreaUUID The UUID ID for the team area to find.
	 * @param context The service context.
	 *
	 * @return The team area with the given ID.
	 */
	public static ITeamArea getTeamArea(String teamAreaUUID, IServiceContext context) throws TeamRepositoryException {
		// The handle is built with no state id, and the COMPLETE fetch loads the full item; a
		// malformed string makes UUID.valueOf fail before any fetch.
		ITeamAreaHandle handle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(teamAreaUUID), null);
		return (ITeamArea) context.getPeerService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
	}

	@Override
	protected void doHead(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		String[] segments = (String[])requestProperties.get("segments"); //$NON-NLS-1$
		// A preview HEAD request gets a 200 status and the HTML content type without building the
		// hover content; every other HEAD goes to the inherited handling.
		if (segments != null && isPreview(segments)) {
			response.addHeader("Content-Type", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
			response.setStatus(HttpServletResponse.SC_OK);
		} else {
			super.doHead(requestProperties, request, response, context);
		}
	}

	/**
	 * For example, four segments with "team-areas" third, the two segments "team-areas" and a
	 * UUID, or five segments ending in "smallPreview" all match; three segments never do.
	 */
	public static boolean isResource(String[] uriSegments) {
		if (uriSegments.length == EXPECTED_SEGMENTS && "team-areas".equals(uriSegments[2])) { //$NON-NLS-1$
			return true;
		}
		if (uriSegments.length == EXPECTED_SEGMENTS_SHORT && "team-areas".equals(uriSegments[0])){ //$NON-NLS-1$
			return true;
		}
		if (isPreview(uriSegments)) {
			return true;
		}
		return false;
	}

	private static boolean isPreview(String[] segments) {
		// The length check comes first, so indexing segments[4] can never go out of range.
		if (segments.length == EXPECTED_SEGMENTS_FOR_PREVIEW &&
				"team-areas".equals(segments[2]) && //$NON-NLS-1$
				("largePreview".equals(segments[4]) || "smallPreview".equals(segments[4]))) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	@Override
	protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {
		AbstractRepresentation representation;
		IProcessArea processArea = (IProcessArea)requestProperties.get("processArea"); //$NON-NLS-1$
		String[] segments = (String[])requestProperties.get("segments"); //$NON-NLS-1$
		// Only the OSLC and Jazz rendering types get compact documents; every other type,
		// including NONE, gets the full representation.
		RenderingRequestType requestType = CompactRenderingUtil.getRenderingRequestType(request);
		switch (requestType) {
		case OSLC:
			response.addHeader("Content-Type", "application/x-oslc-compact+xml"); //$NON-NLS-1$ //$NON-NLS-2$
			representation = getOslcCompactRepresentation(segments, processArea, context);
			break;
		case JAZZ:
			response.addHeader("Content-Type", "application/x-jazz-compact-rendering"); //$NON-NLS-1$ //$NON-NLS-2$
			representation = getCompactRenderingRepresentation(segments, processArea, context);
			break;
		default:
			ITeamArea teamArea = (ITeamArea)processArea;
			IProjectArea projectArea = (IProjectArea)requestProperties.get("projectArea"); //$NON-NLS-1$
			// The Last-Modified header is set only on the full representation path, from the team
			// area's modification time.
			addLastModifiedTimeHeader(response, getLastModifiedTime(teamArea));
			representation = getTeamAreaRepresentation(projectArea, teamArea, context);
			break;
		}
		return representation;
	}

	private AbstractRepresentation getOslcCompactRepresentation(String[] segments, IProcessArea processArea, IRestServiceContext context) throws TeamRepositoryException {
		String[] representationStrings = getRepresentationStrings(processArea, context, segments);
		OslcCompactDocumentRepresentation representation = CompactRenderingUtil.createOslcCompactRepresentation(representationStrings[0], representationStrings[1], representationStrings[2], representationStrings[3]);
		// The OSLC variant carries the same preview sizes as the Jazz variant below, but with "px"
		// units, because its fields are set separately on the nested compact document.
		representation.compact.smallPreview.preview.preferred_width = "300px";
		representation.compact.smallPreview.preview.preferred_height = "125px";
		representation.compact.smallPreview.preview.initial_height = "75px";
		
		return representation;
	}
	
	private AbstractRepresentation getCompactRenderingRepresentation(String[] segments, IProcessArea processArea, IRestServiceContext context) throws TeamRepositoryException {
		String[] representationStrings = getRepresentationStrings(processArea, context, segments);
		CompactRenderingRepresentation representation = CompactRenderingUtil.createCompactRenderingRepresentation(representationStrings[0], representationStrings[1], representationStrings[2], representationStrings[3]);
		// These sizes are unitless strings, unlike the "px" values in the OSLC variant.
		representation.smallPreview.preferred_width = "300";
		representation.smallPreview.preferred_height = "125";
		representation.smallPreview.initial_height = "75";
		
		return representation;
	}
	
	// StringArray[0] - about URI; StringArray[1] - XML-escaped title; StringArray[2] - href; StringArray[3] - icon URL
	private String[] getRepresentationStrings(IProcessArea processArea, IRestServiceContext context, String[] segments) throws TeamRepositoryException {
		String[] representationStrings = new String[4];
		String repositoryURL = context.getRequestTeamRepositoryURL();
		// The team area stays null when the process area is a project area, so the URI helper then
		// receives only the project area.
		ITeamArea teamArea = null;
		if(processArea instanceof ITeamArea) {
			teamArea =  (ITeamArea)processArea;
		}
        // The same URI is used both as the about URI and as the href in the returned array.
        String about = PublicProcessAreaURIHelper.constructProcessAreaURI(repositoryURL, processArea.getProjectArea(), teamArea, null);

        representationStrings[0] = about;
        // The name is XML-escaped because it is placed into the compact XML documents as the
        // title.
        representationStrings[1] = XMLString.createFromPlainText(processArea.getName()).getXMLText();
        representationStrings[2] = about;
        // The icon reflects the archived state, and the repository URL is prefixed so the icon
        // path becomes an absolute URL.
        if (processArea.isArchived()) {
        	representationStrings[3] = repositoryURL + ARCHIVED_TEAM_AREA_GIF_PATH;
        } else {
        	representationStrings[3] = repositoryURL + TEAM_GIF_PATH;
        }
        return representationStrings;
	}
	
	/**
	 * Decides whether the request comes from a browser and should be redirected to the
	 * team area editor page. A request is redirected unless the client explicitly asks for
	 * no redirection with the "noredirect" parameter, and only if its Accept header contains
	 * the any-type wildcard.
	 *
	 * @param request The original request from the client.
	 *
	 * @return Returns true if the request should be redirected, false otherwise.
	 */
	private boolean shouldRedirect(HttpServletRequest request) {
		// First check for the explicit no redirect.
		boolean prohibitRedirect = Boolean.parseBoolean(request.getParameter("noredirect")); //$NON-NLS-1$
		// An explicit noredirect=true overrides the Accept header; any other value, or a missing
		// parameter, parses as false.
		if (prohibitRedirect)
		{
			return false;
		}

		// Now check to see if the accept header contains */* and if so, return true to redirect it
		String acceptHeader = request.getHeader("Accept"); //$NON-NLS-1$
		// A browser's Accept header usually contains the wildcard, while clients that send only
		// specific media types stay on this resource.
		if (acceptHeader != null && acceptHeader.contains("*/*")) { //$NON-NLS-1$
			return true;
		}

		// If the Accept header is something we are interested in handling, don't redirect
		return false;
	}

	public static String getShortResourceURLForTeamAreaHandle(ITeamAreaHandle teamAreaHandle, IServiceContext cxt) {
		// Both arguments are checked first, so a null input gives an IllegalArgumentException that
		// names the parameter instead of a failure partway through building the URL.
		validateParameter("teamAreaHandle", teamAreaHandle); //$NON-NLS-1$
		validateParameter("cxt", cxt); //$NON-NLS-1$

		StringBuilder url = new StringBuilder();
		// The result has the shape "<repository URL>/process/team-areas/<uuid>", matching the
		// short URI form that isResource accepts.
		url.append(cxt.getTeamRepositoryURL()).append('/')
				.append("process").append('/') //$NON-NLS-1$
				.append("team-areas").append('/') //$NON-NLS-1$
				.append(teamAreaHandle.getItemId().getUuidValue());

		return url.toString();
	}

	/**
	 * Builds the full GET representation by combining the links produced by the URI helpers with
	 * the description, summary, hierarchy and access context data gathered by the methods below;
	 * it is public static so other resources can reuse it.
	 */
	public static TeamAreaRepresentation getTeamAreaRepresentation(IProjectArea projectArea, ITeamArea teamArea, IServiceContext context) throws TeamRepositoryException{
		TeamAreaRepresentation teamAreaRepresentation = new TeamAreaRepresentation();

		teamAreaRepresentation.name = teamArea.getName();
		teamAreaRepresentation.description = getDescription(teamArea, context);
		teamAreaRepresentation.summary = getSummary(teamArea);

		teamAreaRepresentation.url = makeTeamAreasURL(projectArea, teamArea, context);
		teamAreaRepresentation.shortUrl = getShortResourceURLForTeamAreaHandle(teamArea, context);
		// The roles and members links are formed by appending a segment to the team area URL,
		// while the admins, iterations and history links are built by the helper with extra end
		// segments.
		teamAreaRepresentation.rolesUrl = teamAreaRepresentation.url + "/" + "roles"; //$NON-NLS-1$ //$NON-NLS-2$
		teamAreaRepresentation.adminsUrl = makeTeamAreasURL(projectArea, teamArea, new String[]{ "admins" }, context); //$NON-NLS-1$
		teamAreaRepresentation.membersUrl = teamAreaRepresentation.url + "/" + "members"; //$NON-NLS-1$ //$NON-NLS-2$

		teamAreaRepresentation.archived = teamArea.isArchived();
		teamAreaRepresentation.projectAreaUrl = makeProcessAreasURL(projectArea, null, context);
		// Both parent links are null for a root team area, because the hierarchy reports no parent
		// for it.
		teamAreaRepresentation.parentUrl = getParentUrl(projectArea, teamArea, context);
		teamAreaRepresentation.parentShortUrl = getParentShortUrl(projectArea, teamArea, context);
		teamAreaRepresentation.iterationsUrl = makeTeamAreasURL(projectArea, teamArea, new String[]{ "iterations" }, context); //$NON-NLS-1$
		teamAreaRepresentation.children = getChildrenRepresentation(projectArea, teamArea, context);

		// The modification date is formatted with the HTTP client's DateUtil, giving an HTTP date
		// string.
		teamAreaRepresentation.modified = DateUtil.formatDate(teamArea.modified());
		teamAreaRepresentation.historyUrl = makeTeamAreasURL(projectArea, teamArea, new String[]{ "history" }, context); //$NON-NLS-1$

		IProcessService ps = (IProcessService)context.getPeerService(IProcessService.class);
		// The access context is looked up from the owning project area's UUID, not from the team
		// area's.
		teamAreaRepresentation.accessContext = ps.getAccUriForProject(projectArea.getItemId().getUuidValue());

		return teamAreaRepresentation;
	}

	private static String getDescription(ITeamArea teamArea, IServiceContext context) throws TeamRepositoryException {
		String description = ""; //$NON-NLS-1$

		// Get the content of the description (details) - not the summary.
		IContent details = teamArea.getDescription().getDetails();
		// A team area without stored details yields the empty string rather than null.
		if (details != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();

			// Resolve the stored details content to its text instead of returning the content reference.
			context.getPeerService(IContentService.class).retrieveContent(details, stream);
			try {
				description = stream.toString("UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				// If UTF-8 decoding is unavailable, the bytes are decoded with the platform's
				// default charset instead.
				description = stream.toString();
			}
		}

		return description;
	}

	private static String getSummary(ITeamArea teamArea) {
		String summary = teamArea.getDescription().getSummary();
		// A null summary is returned as the empty string, so the representation never carries a
		// null summary.
		if (summary == null) {
			summary = ""; //$NON-NLS-1$
		}

		return summary;
	}

	private static String getParentUrl(IProjectArea projectArea, ITeamArea teamArea, IServiceContext context) {
		// URL of the parent team area, or null for a root team area.
		ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchySnapshot();
		// Each call takes its own snapshot of the hierarchy, so the parent and parent short URL
		// are looked up separately.
		ITeamAreaHandle parent = teamAreaHierarchy.getParent(teamArea);
		if (parent != null) {
			return makeTeamAreasURL(projectArea, parent, context);
		}

		return null;
	}

	private static String getParentShortUrl(IProjectArea projectArea, ITeamArea teamArea, IServiceContext context) {
		// Short URL of the parent team area, or null for a root team area.
		ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchySnapshot();
		// This mirrors getParentUrl but builds the short "team-areas/<uuid>" form of the parent's
		// URL.
		ITeamAreaHandle parent = teamAreaHierarchy.getParent(teamArea);
		if (parent != null) {
			return getShortResourceURLForTeamAreaHandle(parent, context);
		}

		return null;
	}

	private static TeamAreasRepresentation getChildrenRepresentation(IProjectArea projectArea, ITeamArea teamArea, IServiceContext context) throws TeamRepositoryException {
		TeamAreasRepresentation childrenRepresentation = new TeamAreasRepresentation();
		ITeamAreaHierarchy teamAreaHierarchy = projectArea.getTeamAreaHierarchySnapshot();
		// The raw Set holds team area handles; each one is cast when it is used below.
		Set children = teamAreaHierarchy.getChildren(teamArea);

		if(children != null && children.size()>0){
			// The array is sized from the set, and the running index fills it in the set's
			// iteration order, so the order of the children is not sorted.
			TeamAreaRepresentation[] teamAreaRepresentations = new TeamAreaRepresentation[children.size()];
			childrenRepresentation.teamAreas = teamAreaRepresentations;
			int i = 0;
			for(Object obj : children){
				// Each child is fetched completely by UUID, because a handle carries neither the
				// name nor the archived flag.
				ITeamArea child = getTeamArea(((ITeamAreaHandle)obj).getItemId().getUuidValue(), context);
				// Child entries are partial representations that carry only links, the name and
				// the archived flag, not a nested subtree.
				TeamAreaRepresentation childRepresentation = new TeamAreaRepresentation();
				childRepresentation.url = makeTeamAreasURL(projectArea, child, context);
				childRepresentation.shortUrl = getShortResourceURLForTeamAreaHandle(child, context);
				childRepresentation.name = child.getName();
				childRepresentation.archived = child.isArchived();
				teamAreaRepresentations[i]=childRepresentation;
				i++;
			}
		}

		// the team areas of the children representation stay unset if there are no children
		return childrenRepresentation;
	}

	/**
	 * Both overloads only delegate to PublicProcessAreaURIHelper; the second appends the given end
	 * segments to the team area URI.
	 */
	public static String makeTeamAreasURL(IProjectAreaHandle projectArea, ITeamAreaHandle teamArea, IServiceContext context){
		return PublicProcessAreaURIHelper.makeTeamAreasURI(projectArea, teamArea, context);
	}

	public static String makeTeamAreasURL(IProjectAreaHandle projectArea, ITeamAreaHandle teamArea, String[] endSegments, IServiceContext context){
		return PublicProcessAreaURIHelper.makeTeamAreasURI(projectArea, teamArea, endSegments, context);
	}

	@Override
	protected void doPut(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		TeamAreaModificationRepresentation representation = new TeamAreaModificationRepresentation();
		try{
			// Any exception while reading or parsing the body, whatever its type, is turned into a
			// 400 response with a plain-text message, and nothing is changed.
			representation.fromXml(getXmlDocument(request.getInputStream()).getDocumentElement());
		}catch(Exception ex){
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.BadXmlData")); //$NON-NLS-1$
			return;
		}

		putTeamArea(response, context, representation, requestProperties);
	}

	@Override
	public IProcessArea getProcessArea(String[] segments, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		// Long-form URIs starting with "project-areas" are resolved by the inherited logic; only
		// the short form "team-areas/<uuid>" is handled here, with segments[1] as the UUID.
		if (segments.length >= 1 && segments[0].equals("project-areas")) { //$NON-NLS-1$
			return super.getProcessArea(segments, response, context);
		}
		String processItemUUID = segments[1];
		if (processItemUUID != null)
			validateUuid(processItemUUID, "AbstractProcessAreaResource.0", processItemUUID, response); //$NON-NLS-1$
		IProcessItemHandle handle = (IProcessItemHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processItemUUID), null);
		// The item is fetched by UUID and kept only if it turns out to be a team area; any other
		// item type yields null.
		IProcessItem processItem = (IProcessItem) context.getPeerService(IRepositoryItemService.class).fetchItem(handle, IRepositoryItemService.COMPLETE);
		if (processItem instanceof ITeamArea) {
			return (ITeamArea) processItem;
		} else {
			return null;
		}
		
	}

	@Override
	public IProjectArea getProjectArea(String[] segments, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		// For the short form the project area is not in the URI, so it is found by fetching the
		// team area first and then its project area.
		if (segments.length >= 1 && segments[0].equals("project-areas")) { //$NON-NLS-1$
			return super.getProjectArea(segments, response, context);
		}
		IProcessArea processArea = getProcessArea(segments, response, context);
		if (processArea instanceof IProjectArea) {
			return (IProjectArea) processArea;
		} else if (processArea != null) {
			// The team area holds only a handle to its project area, so a second COMPLETE fetch
			// turns that handle into the full project area.
			return (IProjectArea) context.getPeerService(IRepositoryItemService.class).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
		} else {
			return null;
		}
	}

	/**
	 * Applies the fields present in the modification document; a null field means "leave
	 * unchanged". Changes go onto working copies, and every validation failure returns a 400
	 * response before anything is saved, so an early return leaves the stored items untouched.
	 */
	private void putTeamArea(HttpServletResponse response, IServiceContext context, TeamAreaModificationRepresentation representation, Map<String, Object> requestProperties) throws TeamRepositoryException {
		boolean teamAreaChanged = false;
		boolean teamAreaHierarchyChanged = false;
		boolean tobeArchived = false;
		boolean tobeUnarchived = false;

		if(representation!=null ){
			ITeamArea teamArea = (ITeamArea)requestProperties.get("processArea"); //$NON-NLS-1$
			// Setters are applied to a working copy, because the item in the request properties is
			// the fetched item that the setters below must not change.
			teamArea = (ITeamArea) teamArea.getWorkingCopy();

			// Only set the teamArea name, summary and description to be checked-in if it has changed in the supplied rep
			if (representation.name != null) {
				// A name that is present but empty is rejected, while a missing name keeps the
				// current one.
				if (representation.name.length() != 0) {
					teamArea.setName(representation.name);
					teamAreaChanged = true;
				} else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.emptyNameError")); //$NON-NLS-1$
					return;
				}
			}
			if (representation.summary != null) {
				teamArea.getDescription().setSummary(representation.summary);
				teamAreaChanged = true;
			}
			if(representation.description !=null){
				// get description
				byte[] descBytes;
				ByteArrayInputStream descStream;
				HashCode contentHashCode;

				try {
					// The description is encoded to UTF-8 once, and those bytes supply the hash,
					// the stream and the length passed to the content service.
					descBytes = getBytes(representation.description);
					descStream = new ByteArrayInputStream(descBytes);
					contentHashCode = HashCode.createHashCode(descStream);
				} catch (IOException e1) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.ReadingDescriptionError")); //$NON-NLS-1$
					// Besides the 400 response, the failure is rethrown as a
					// TeamRepositoryException, unlike the other validation failures, which only
					// return.
					throw new TeamRepositoryException(e1);
				}

				// Computing the hash read the stream to its end; reset rewinds the
				// ByteArrayInputStream to position 0 so storeContent3 reads the whole description
				// again.
				descStream.reset();

				// The details are stored as plain text in UTF-8, which matches the decoding used
				// in getDescription.
				IContent description = context.getPeerService(IContentService.class).storeContent3("text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, //$NON-NLS-1$ //$NON-NLS-2$
								descStream, descBytes.length, null, contentHashCode);
				teamArea.getDescription().setDetails(description);
				teamAreaChanged = true;
			}

   	        IProjectArea parentProjectArea = (IProjectArea)requestProperties.get("projectArea"); //$NON-NLS-1$
   	        // The hierarchy belongs to the project area, so reparenting and timeline changes are
   	        // made on this project area working copy, which is saved together with the team area.
   	        parentProjectArea = (IProjectArea) parentProjectArea.getWorkingCopy();
			ITeamAreaHierarchy hierarchy = parentProjectArea.getTeamAreaHierarchy();

			if (representation.parentUrl != null) {
				if (representation.parentUrl.length() == 0) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.EmptyParentUrlError")); //$NON-NLS-1$
					return;
				}

				// A team area URL reparents the team area under that team area.
				// A URL of the current project area promotes the team area to a root.
				// Any other URL is rejected.

				if (representation.parentUrl.contains("team-areas")) { //$NON-NLS-1$
					// The parent id is the text after "team-areas" and one separator character;
					// for example, ".../team-areas/_abc" gives "_abc".
					String parentTeamAreaId = representation.parentUrl.substring(representation.parentUrl.indexOf("team-areas") //$NON-NLS-1$
							+ "team-areas".length() + 1); //$NON-NLS-1$
					ITeamAreaHandle parentTeamAreaHandle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parentTeamAreaId), null);
     				hierarchy.reparent(parentTeamAreaHandle, teamArea);
     				teamAreaHierarchyChanged = true;
				} else if (representation.parentUrl.contains("project-areas")) { //$NON-NLS-1$
					// Should be the current project area
					String targetProjectItemId = representation.parentUrl.substring(representation.parentUrl.indexOf("project-areas") //$NON-NLS-1$
							+ "project-areas".length() + 1); //$NON-NLS-1$

					// The id after "project-areas" must equal the current project area's UUID,
					// because a team area can only be promoted to a root within its own project
					// area.
					if (parentProjectArea.getItemId().getUuidValue().equals(targetProjectItemId)) {
						hierarchy.promoteToRoot(teamArea);
						teamAreaHierarchyChanged = true;
					} else {
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.InvalidParentUrl")); //$NON-NLS-1$
						return;
					}
				} else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.InvalidParentUrl")); //$NON-NLS-1$
					return;
				}
			}

			if (representation.timelineUrl != null) {
				if (representation.timelineUrl.length() == 0) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.emptyTimeLineError")); //$NON-NLS-1$
					return;
				}
				// A timeline can only be set on a root team area; the check uses the hierarchy
				// after any reparenting requested above, so a team area promoted to root in the
				// same request passes.
				if (!hierarchy.getRoots().contains(teamArea)) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.NotAllowModifyTimelineForNoneRootTeamArea")); //$NON-NLS-1$
					return;
				}

				IDevelopmentLineHandle developmentLineHandle = null;
				// The timeline id is taken as the text after "timelines" and one separator, the
				// same way the parent ids are taken.
				String developmentLineUuid = parseTimelineId(representation.timelineUrl);
				if (developmentLineUuid != null) {
					try {
						developmentLineHandle = (IDevelopmentLineHandle) IDevelopmentLine.ITEM_TYPE.createItemHandle(UUID.valueOf(developmentLineUuid), null);
					} catch (IllegalArgumentException e) {
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.InvalidTimelineUUID")); //$NON-NLS-1$
						return;
					}
				}
				// Setting the development line changes both the hierarchy and the team area, so
				// both flags are raised and the save below includes the project area.
				hierarchy.setDevelopmentLine(teamArea, developmentLineHandle);

				teamAreaChanged = true;
				teamAreaHierarchyChanged = true;
			}

			// Only the exact strings "true" and "false" are accepted; an empty value is treated
			// like an absent one and leaves the archived state unchanged.
			if (representation.archived != null && representation.archived.length() != 0) {
				if (representation.archived.equals("true")) //$NON-NLS-1$ 
					tobeArchived = true;
				else if (representation.archived.equals("false")) //$NON-NLS-1$
					tobeUnarchived = true;
				else { // invalid input
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.InvalidParamForArchived")); //$NON-NLS-1$
					return;
				}
			}

			// check in all changes if all validations are passed
			if(teamAreaChanged) {
				IItemsResponse itemsResponse = null;
				// When the hierarchy changed, the team area and its project area are saved
				// together in one call, so the reparent or timeline change and the team area edits
				// are stored together.
				if (teamAreaHierarchyChanged) {
					itemsResponse = ((IProcessService) context.getPeerService(IProcessService.class)).saveProcessItems(new IProcessItem[] { teamArea, parentProjectArea });
				} else {
					itemsResponse = ((IProcessService)context.getPeerService(IProcessService.class)).saveProcessItem(teamArea);
				}
				
				// The saved team area is taken from the save response and turned into a working
				// copy again, so archiving below works on the stored state rather than on the
				// stale copy.
				teamArea = (ITeamArea) itemsResponse.getFirstClientItem();
				teamArea = (ITeamArea) teamArea.getWorkingCopy();
			} else if (teamAreaHierarchyChanged) {
				// save the updated project area
				((IProcessService) context.getPeerService(IProcessService.class)).saveProcessItem(parentProjectArea);
			}
			
			// Archiving and unarchiving run after the save, so they see the already saved edits;
			// at most one of the two flags can be set.
			if (tobeArchived || tobeUnarchived) {
				IProcessService processService = (IProcessService)context.getPeerService(IProcessService.class);
				if (tobeArchived)
					processService.archiveProcessItem(teamArea);
				else if (tobeUnarchived)
					processService.unarchiveProcessItem(teamArea);
			}
			
			// A request that changes nothing, for example an empty document or one with only null
			// fields, gets a 400 response instead of a 200 response.
			if ( teamAreaChanged || teamAreaHierarchyChanged || tobeArchived || tobeUnarchived) {
				// The Location header points to the team area's process area URL with no extra
				// segments.
				String location = makeProcessAreasURL(teamArea, new String[] {}, context);
				response.setHeader("Location", location); //$NON-NLS-1$
				response.setStatus(HttpServletResponse.SC_OK);
			} else { // nothing has been changed, the put is not needed
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				writePlainTextResponse(response, Messages.getClientString("TeamAreaResource.NothingHasBeenChanged")); //$NON-NLS-1$
			}
		}
	}

	private String parseTimelineId(String url) {
		// With "timelines" at index 10 of the URL, the substring starts at index 20, skipping the
		// nine letters and one separator character.
		return url.substring(url.indexOf("timelines") + "timelines".length() + 1); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Protected, so the encoding step used for the description bytes can be overridden.
	 */
	protected byte[] getBytes(String str) throws UnsupportedEncodingException {
		return str.getBytes("UTF-8"); //$NON-NLS-1$
	}

	private static void validateParameter(String paramName, Object paramValue) {
		// The message comes from the client string bundle, with the parameter name bound into it.
		if (paramValue == null)
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("IterationResource.1"), paramName)); //$NON-NLS-1$
	}
}
