package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.MemberRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.MembersRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.RoleAssignmentsRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.LinkedList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * JFS resource representing the members of a process area. Handles 'GET', 'POST' and 'DELETE'.
 * 
 */
public class MembersResource extends AbstractProcessAreaResource {
	public static final String MEMBERS_SEGMENT = "members"; //$NON-NLS-1$
	public final static String REQUEST_PARAM_INCLUDE_ARCHIVED = "includeArchived"; //$NON-NLS-1$
	public final static String REQUEST_PARAM_MEMBERS_PER_PAGE = "membersPerPage"; //$NON-NLS-1$
	public final static String REQUEST_PARAM_QUERY_PAGE_NUM = "queryPageNum"; //$NON-NLS-1$
	public final static String REQUEST_PARAM_QUERY_TOKEN = "queryToken"; //$NON-NLS-1$

	/**
	 * A project-area path has three segments with "members" last; a team-area path has five, again
	 * with "members" last.
	 */
	private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 3;
	private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 5;

	@Override
	protected AbstractRepresentation doGet(Map<String, Object> requestProperties,
			HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {

		// The "includeArchived" parameter determines whether or not archived
		// users are included in the results.
		boolean includeArchived = Boolean
				.parseBoolean(request.getParameter(REQUEST_PARAM_INCLUDE_ARCHIVED));

		// Create needed objects.
		LinkedList<IContributorHandle> memberHandles = new LinkedList<IContributorHandle>();
		MembersRepresentation membersRepresentation = new MembersRepresentation();

		// Number of members fetched per query page.
		int membersPerPage = getNumberOfMembersPerPage(request);

		// Obtain the query service and build up the query.
		IQueryService queryService = (IQueryService) context.getPeerService(IQueryService.class);
		// The query runs over process areas and selects the item ids of their contributors, so
		// each row holds one member id and one process area gives as many rows as it has members.
		BaseProcessAreaQueryModel.ProcessAreaQueryModel queryModel = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;

		IDataQuery query = IDataQuery.FACTORY.newInstance(queryModel);
		query.select(queryModel.contributors().itemId());
		// The process area's item id is bound to this argument when the query runs; without the
		// archived filter, archived users are returned too.
		IPredicate filter = queryModel.itemId()._eq(query.newUUIDArg());
		if (!includeArchived) {
			filter = filter._and(queryModel.contributors().archived()._isFalse());
		}
		query.filter(filter);
		// Sorting by name with the locale keeps page boundaries stable, so queryPageNum addresses
		// the same slice on every fetch.
		query.orderByAscUsingLocale(queryModel.contributors().name());

		// Obtain the data query page.
		IDataQueryPage dataQueryPage = null;

		// Handle the query expired exception.
		try {
			IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
			// Without membersPerPage every page is read and merged into one response (512 rows per
			// fetch); with it only one page is returned, along with navigation URLs.
			if (!shouldPageMembers(request)) {
				// Query and retrieve the query page.
				dataQueryPage = queryService.queryData(query,
						new Object[] { processArea.getItemId() }, membersPerPage);
				collectContributorHandles(dataQueryPage, memberHandles);

				// Page through all remaining result pages.
				while (dataQueryPage.hasNext()) {
					dataQueryPage = (IDataQueryPage) queryService.fetchPage(dataQueryPage.getToken(),
							dataQueryPage.getNextStartPosition(), membersPerPage);
					collectContributorHandles(dataQueryPage, memberHandles);
				}
			} else {
				// Retrieve the paging query token and query page number.
				UUID queryToken = getQueryToken(request);
				int queryPageNum = getQueryPageNum(request);

				// If we have a query token, fetch the query page associated
				// with the token and
				// the page number. Otherwise, create the query and obtain the
				// first page.
				if (queryToken != null) {
					// The start position is the page number times the page size, e.g. page 2 at 50
					// per page starts at row 100. The token alone identifies the query, so the
					// filter built above is not used here.
					dataQueryPage = (IDataQueryPage) queryService.fetchPage(queryToken,
							(queryPageNum * membersPerPage), membersPerPage);
				} else {
					dataQueryPage = queryService.queryData(query,
							new Object[] { processArea.getItemId() }, membersPerPage);
				}
				collectContributorHandles(dataQueryPage, memberHandles);

				// If the query has another page, set the "Next Page URL"
				// attribute
				// to reference the next page.
				if (dataQueryPage.hasNext()) {
					// The next and previous URLs reuse this page's token, so following them
					// continues the same server-side query instead of starting a new one.
					membersRepresentation.nextPageURL = createPagingURL(processArea, membersPerPage,
							queryPageNum + 1, dataQueryPage.getToken(), context);
				}

				// If we previous pages, set the "Previous Page URL" attribute
				// to reference
				// the previous page.
				if (queryPageNum > 0) {
					membersRepresentation.previousPageUrl = createPagingURL(processArea,
							membersPerPage, queryPageNum - 1, dataQueryPage.getToken(), context);
				}
			}

			// Set the total number of members in the representation.
			membersRepresentation.totalMembers = Integer.toString(dataQueryPage.getResultSize());

			// Create the list of member representations.
			LinkedList<MemberRepresentation> members = new LinkedList<MemberRepresentation>();
			// Each member costs a full item fetch plus a role-assignment lookup, so the work grows
			// with the number of handles collected above.
			IRepositoryItemService contributorService = (IRepositoryItemService) context
					.getPeerService(IRepositoryItemService.class);
			for (IContributorHandle contributorHandle : memberHandles) {
				// Resolve the contributor handle.
				IContributor contributor = (IContributor) contributorService.fetchItem(
						contributorHandle, IRepositoryItemService.COMPLETE);

				// Create a role assignment representation.
				RoleAssignmentsRepresentation roleAssignmentsRep = RoleAssignmentsResource
						.getRoleAssignmentsRepresentation(context, processArea, contributor);

				// Add the contributor representation to the list.
				boolean includeInlineUserInfo = Boolean.parseBoolean(request
						.getParameter("includeInlineUserInfo")); //$NON-NLS-1$
				members.add(MemberResource.getMemberRepresentation(context,
						(IProcessArea) processArea, contributor, roleAssignmentsRep,
						includeInlineUserInfo));
			}

			// Set the list of member representations in the representation.
			membersRepresentation.members = members.toArray(new MemberRepresentation[members
					.size()]);

			// Return the representation.
			return membersRepresentation;
		} catch (QueryExpiredException e) {
			// Tell query expired.
			response.setStatus(HttpServletResponse.SC_GONE);
			writePlainTextResponse(
					response,
					NLS.bind(Messages.getClientString("MembersResource.PagingQueryExpired"), //$NON-NLS-1$
							request.getRequestURL().append('?')
									.append(encodeString(request.getQueryString()))));
			throw e;
		}

	}

	/**
	 * Only GET is limited: membersPerPage must parse as an integer from 1 to 512, otherwise the
	 * response is 400 and false is returned. getNumberOfMembersPerPage depends on this check
	 * having already rejected bad input.
	 */
	@Override
	protected boolean validRequestParameters(HttpServletRequest request,
			HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
		// Check the parameters in the super class first.
		if (!super.validRequestParameters(request, response, context)) {
			return false;
		}

		// Limit the size of pages for GETs.
		if (HttpConstants.HttpMethod.GET.name().equals(request.getMethod())) {
			String requestParam = request
					.getParameter(MembersResource.REQUEST_PARAM_MEMBERS_PER_PAGE);
			if (requestParam != null) {
				try {
					int membersPerPage = Integer.parseInt(requestParam);
					if (membersPerPage > 0 && membersPerPage <= 512) {
						return true;
					}
				} catch (NumberFormatException e) {
					// Fall through to the bad request code.
				}
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				writePlainTextResponse(response,
						NLS.bind(Messages.getClientString("MembersResource.InvalidMembersPerPageRequestParameter"), //$NON-NLS-1$
								encodeString(requestParam), 512));
				return false;
			}
		}

		return true;
	}

	/**
	 * Create a paging URL.
	 * 
	 * @param processArea
	 *            The current process area.
	 * @param membersPerPage
	 *            The number of members requested per page.
	 * @param startPosition
	 *            The page number the URL refers to.
	 * @param queryToken
	 *            The token of the paged query.
	 * @param context
	 *            The current service context.
	 * @return A paging URL.
	 */
	private String createPagingURL(IProcessArea processArea, int membersPerPage, int startPosition,
			UUID queryToken, IServiceContext context) {

		// Create the next paging URL.
		String membersURL = makeProcessAreasURL(processArea, new String[] { MEMBERS_SEGMENT },
				context);
		return new StringBuilder(String.valueOf(membersURL)).append("?") //$NON-NLS-1$
				.append(REQUEST_PARAM_MEMBERS_PER_PAGE).append("=").append(membersPerPage) //$NON-NLS-1$
				.append("&") //$NON-NLS-1$
				.append(REQUEST_PARAM_QUERY_PAGE_NUM).append("=").append(startPosition) //$NON-NLS-1$
				.append("&") //$NON-NLS-1$
				.append(REQUEST_PARAM_QUERY_TOKEN).append("=").append(queryToken.getUuidValue()) //$NON-NLS-1$
				.toString();
	}

	/**
	 * Collect the list of contributor handles from the results of a query. Add them to the supplied contributor handle
	 * list.
	 * 
	 * @param dataQueryPage
	 *            The query page.
	 * @param contributorHandleList
	 *            The contributor handle list to which results are added.
	 */
	private void collectContributorHandles(IDataQueryPage dataQueryPage,
			LinkedList<IContributorHandle> contributorHandleList) {
		// Format the query results into contributor handles.
		for (int index = 0; index < dataQueryPage.getSize(); index++) {
			// Get the next row.
			IDataRow row = dataQueryPage.getRow(index);

			// Create the contributor handle and add it to the list.
			contributorHandleList.add((IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(
					row.getUUID(0), null));
		}
	}

	/**
	 * Determine if paged results were requested.
	 * 
	 * @param request
	 *            The servlet request.
	 * @return True if paged results were requested.
	 */
	private boolean shouldPageMembers(HttpServletRequest request) {

		// If the request has a paging parameter, set paging to true.
		if (request.getParameter(REQUEST_PARAM_MEMBERS_PER_PAGE) != null) {
			return true;
		}

		// Page using the defaults.
		return false;
	}

	/**
	 * Retrieve the requested number of members per page.
	 * 
	 * @param request
	 *            The servlet request.
	 * @return The requested number of members per page.
	 */
	private int getNumberOfMembersPerPage(HttpServletRequest request) {

		// Retrieve the numbers of members per page.
		String requestParam = request
				.getParameter(MembersResource.REQUEST_PARAM_MEMBERS_PER_PAGE);
		if (requestParam != null) {
			// This parse is safe only because validRequestParameters has already accepted the
			// value for GET.
			return Integer.parseInt(requestParam);
		}

		// Use the default number of members per page.
		return 512;
	}

	/**
	 * Retrieve the requested query page number.
	 * 
	 * @param request
	 *            The servlet request.
	 * @return The requested query page number.
	 */
	private int getQueryPageNum(HttpServletRequest request) {

		// Retrieve the query page number.
		String requestParam = request.getParameter(REQUEST_PARAM_QUERY_PAGE_NUM);
		if (requestParam != null) {
			// This value is not range checked; the start position sent to fetchPage is computed
			// from it.
			return Integer.parseInt(requestParam);
		}

		// Use the default query page number.
		return 0;
	}

	/**
	 * Retrieve the requested query token.
	 * 
	 * @param request
	 *            The servlet request.
	 * @return The requested query token.
	 */
	private UUID getQueryToken(HttpServletRequest request) {

		// Retrieve the query token.
		String queryToken = request.getParameter(REQUEST_PARAM_QUERY_TOKEN);
		if (queryToken != null) {
			return UUID.valueOf(queryToken);
		}

		// Use the default query token.
		return null;
	}

	@Override
	protected void doDelete(Map<String, Object> requestProperties,
			HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$
		// Changes are made on a working copy and only persist through saveProcessItem.
		processArea = (IProcessArea) processArea.getWorkingCopy();
		processArea.removeAllMembers();
		IProcessService processService = (IProcessService) context.getPeerService(IProcessService.class);
		processService.saveProcessItem(processArea);
	
		response.setStatus(HttpServletResponse.SC_OK);			
	}

	@Override
	protected void doPost(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response,
			IServiceContext context) throws TeamRepositoryException {
		
		IProcessArea processArea = (IProcessArea) requestProperties.get("processArea"); //$NON-NLS-1$

		MembersRepresentation membersRepresentation = new MembersRepresentation();

		try {
			// Any failure while parsing the body, of any exception type, becomes 400 with nothing
			// changed.
			membersRepresentation.fromXml(super.getXmlDocument(request.getInputStream()).getDocumentElement());
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("MembersResource.BadXmlData"));
			return;
		}

		// With more than one member the Location header names the members collection; with exactly
		// one it is narrowed to that member below.
		String location = makeProcessAreasURL(processArea, new String[] { MEMBERS_SEGMENT }, context);

		MemberRepresentation[] membersToAdd = membersRepresentation.members;
		
		if (membersToAdd != null && membersToAdd.length > 0) {
			IContributorService contributorService = (IContributorService) context
					.getPeerService(IContributorService.class);			
			// Every member is added to this single working copy and saved once at the end. Any
			// early return before the save leaves the process area unchanged, though earlier
			// members may already have been handled in the loop.
			processArea = (IProcessArea) processArea.getWorkingCopy();
			for (MemberRepresentation memberToAdd : membersToAdd) {
				// The last segment of the userUrl is the user id.
				String userId = "";
				if (memberToAdd.userUrl != null && memberToAdd.userUrl.trim().length() != 0) {
					// The user id is taken from the last path segment, e.g. ".../users/jdoe" gives
					// "jdoe". A URL ending in "/" is a special case, since split drops trailing
					// empty strings.
					String[] pieces = memberToAdd.userUrl.split("/");
					userId = pieces[pieces.length-1];
					userId = decodeString(userId);

				} else {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);			
					writePlainTextResponse(response, Messages.getClientString("MembersResource.UserUrlEmpty"));
					return;
				}
				
				final IContributorHandle contributorHandle = contributorService.fetchContributorByUserId(userId);
				
				if (contributorHandle != null) {
					// if POSTing a single member to the members list, the location is the member itself
					if (membersToAdd.length == 1) {
						location = makeProcessAreasURL(processArea, new String[] { MEMBERS_SEGMENT, encodeString(userId) }, context);								
					}
					// This call happens inside the loop as well as before it; addMember and the
					// role posts must act on the same copy that is saved.
					processArea = (IProcessArea) processArea.getWorkingCopy();
					// The membership check makes re-posting an existing member only update its
					// roles rather than add it twice.
					if (!processArea.hasMember(contributorHandle)) {
						processArea.addMember(contributorHandle);
					}
					if (!RoleAssignmentsResource.postRoleAssignments(response, context, processArea, contributorHandle, memberToAdd.roleAssignments, requestProperties)) {
						// the role assignments could not be posted; stop without saving
						return;
					}
				} else {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND);
					writePlainTextResponse(response, NLS.bind(Messages
									.getClientString("MembersResource.UserNotFound"), //$NON-NLS-1$,
									userId));
					return;
				}
											
			}
			
			// if everything went well, save the updates to the process area, and respond appropriately (success 201)
			IProcessService processService = (IProcessService) context.getPeerService(IProcessService.class);
			processService.saveProcessItem(processArea);	
			response.setStatus(HttpServletResponse.SC_CREATED);
		}	
			
		// Location is set even when the body lists no members; in that case no save happens and
		// the status is left unchanged.
		response.setHeader("Location", location);

	}

	/**
	 * Both forms require "members" as the final segment; any other segment count is not this
	 * resource.
	 */
	public static boolean isResource(String[] uriSegments) {
		if (uriSegments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED
				&& uriSegments[2].equals(MEMBERS_SEGMENT)) {
			return true;
		} else if (uriSegments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED
				&& uriSegments[4].equals(MEMBERS_SEGMENT)) {
			return true;
		} else {
			return false;
		}
	}
}
