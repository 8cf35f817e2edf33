/*
 * Serves the admin list of a process area over REST: GET lists admins, DELETE removes them all,
 * POST adds admins named in an XML body. doGet runs a paged data query for the area's admin ids,
 * collectContributorHandles turns each returned row into a full contributor item, and each
 * contributor is then converted into a representation. doDelete and doPost change a working copy
 * of the area and save it through the process service. The process area arrives in the shared
 * requestProperties map under "processArea". isResource decides from the path segments whether a
 * request belongs here.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.AdminRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.AdminsRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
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

import org.w3c.dom.Element;

public class AdminsResource extends AbstractProcessAreaResource {

	/**
	 * Used both to match the path in isResource and as the last segment of the Location URLs built
	 * in doPost.
	 */
	public final static String ADMINS_SEGMENT = "admins"; //$NON-NLS-1$
	public final static String REQUEST_PARAM_INCLUDE_ARCHIVED = "includeArchived"; //$NON-NLS-1$
	
	/**
	 * Path length for the two accepted shapes: three segments with "admins" at index 2, or five
	 * with it at index 4.
	 */
	private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 3;
	private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 5;
	
	@Override
	protected AbstractRepresentation doGet(Map<String, Object> requestProperties, HttpServletRequest req, HttpServletResponse resp,
			IRestServiceContext context) throws TeamRepositoryException {
		
	  IProcessArea processArea = (IProcessArea)requestProperties.get("processArea");
	  // Boolean.parseBoolean yields false when the parameter is missing or is anything other than
	  // "true" in any case, so archived admins are left out by default.
	  boolean includeArchived = Boolean.parseBoolean(req.getParameter(REQUEST_PARAM_INCLUDE_ARCHIVED));
	  
	  LinkedList<IContributor> adminHandles= new LinkedList<IContributor>();  
	  AdminsRepresentation adminsRepresentation = new AdminsRepresentation();
	  
	  // query service to collect admins
	  IQueryService queryService = (IQueryService) context.getPeerService(IQueryService.class);
	  BaseProcessAreaQueryModel.ProcessAreaQueryModel queryModel = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
	  IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
	  // select those columns we are interested in
	  query.select(queryModel.internalAdmins().itemId());
	  // The process area id is bound later as the single UUID argument passed to queryData.
	  IPredicate lastFilter = queryModel.itemId()._eq(query.newUUIDArg());			
	  if(includeArchived == false){
		  lastFilter = lastFilter._and(queryModel.internalAdmins().archived()._isFalse());
	  }
	  query.filter(lastFilter);
	  // Rows come back sorted by admin name, and that order is kept all the way into the returned
	  // array.
	  query.orderByAscUsingLocale(queryModel.internalAdmins().name());
	  IDataQueryPage dataQueryPage;
	  // Fetches the first page of at most 512 rows; any further rows are fetched by the loop
	  // below.
	  dataQueryPage = queryService.queryData(query, new Object[]  { processArea.getItemId() }, 512);
	  //process the current and all following pages for the query
	  collectContributorHandles(dataQueryPage, adminHandles, context);
	  // Each next page is asked for with the token and start position of the previous page, until
	  // hasNext reports no more rows.
	  while(dataQueryPage.hasNext()){
		  dataQueryPage = (IDataQueryPage) queryService.fetchPage(dataQueryPage.getToken(), dataQueryPage.getNextStartPosition(), 512);
		  collectContributorHandles(dataQueryPage, adminHandles, context);
	  }
	  
	  //convert contributors to admin representations
	  LinkedList<AdminRepresentation> admins= new LinkedList<AdminRepresentation>();
	  for(IContributor contributor: adminHandles){
		  admins.add(AdminResource.getAdminRepresentation(context, processArea, contributor));
	  }
	  // The array is sized exactly, so an area without admins yields an empty array rather than
	  // null.
	  adminsRepresentation.admins = (AdminRepresentation[]) admins.toArray(new AdminRepresentation[admins.size()]);
	  return adminsRepresentation;
	}
	
	/**
	 * Column 0 of each row is the admin id, the only column selected in doGet. Each row costs one
	 * complete item fetch, and contributors are appended to the shared list in row order, so page
	 * order is kept.
	 */
	private void collectContributorHandles(IDataQueryPage dataQueryPage, LinkedList<IContributor> contributorList, IServiceContext context) throws TeamRepositoryException{
		IRepositoryItemService contributorService= (IRepositoryItemService) context.getPeerService(IRepositoryItemService.class);
		for (int i = 0; i < dataQueryPage.getSize(); i++) {
			IDataRow row = dataQueryPage.getRow(i);
			IContributorHandle handle = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(row.getUUID(0), null);
			IContributor contributor = (IContributor) contributorService.fetchItem(handle, IRepositoryItemService.COMPLETE);
			contributorList.add(contributor);
		}
	  }
	
	@Override
	protected void doDelete(Map<String, Object> requestProperties, HttpServletRequest req, HttpServletResponse resp,
			IServiceContext context) throws TeamRepositoryException {
		IProcessArea processArea = (IProcessArea) requestProperties.get("processArea");
		// Changes go to a working copy, which is then what gets saved.
		processArea = (IProcessArea) processArea.getWorkingCopy();
		// An empty array removes every admin in one step.
		processArea.setAdministrators(new IContributorHandle[0]);
		
		IProcessService processService = (IProcessService) context.getPeerService(IProcessService.class);
		processService.saveProcessItem(processArea);
		resp.setStatus(HttpServletResponse.SC_OK); // 200
	}

	@Override
	protected void doPost(Map<String, Object> requestProperties, HttpServletRequest req, HttpServletResponse resp, IServiceContext context)
			throws TeamRepositoryException {
		IProcessArea processArea = (IProcessArea) requestProperties.get("processArea");
		
		AdminsRepresentation received = new AdminsRepresentation();
		try {
			// Any failure while reading or parsing the body, not only malformed XML, leads to the
			// 400 below.
			Element rootElement = getXmlDocument(req.getInputStream()).getDocumentElement();
			received.fromXml(rootElement);
		} catch (Exception e) {
			// invalid xml is interpreted as a client error
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST); //400
			writePlainTextResponse(resp, Messages.getClientString("AdminsResource.BadXmlData"));
			return;
		}

		// Default Location is the admins collection; it stays so unless exactly one admin is sent.
		String location = makeProcessAreasURL(processArea, new String[]{ADMINS_SEGMENT}, context);
		
		AdminRepresentation[] representations = received.admins;
		// With a null or empty list nothing is saved and no status is set here; only the Location
		// header is written.
		if (representations != null && representations.length > 0) {
			IContributorService contibutorService = (IContributorService) context.getPeerService(IContributorService.class);
			processArea = (IProcessArea) processArea.getWorkingCopy();
			for (AdminRepresentation adminRepresentation : representations) {
				// Returning inside the loop skips the save below, so no admin from this request is
				// stored, even ones already checked.
				if (adminRepresentation.userUrl == null || adminRepresentation.userUrl.trim().length() == 0) {
					resp.setStatus(HttpServletResponse.SC_BAD_REQUEST); //400
					writePlainTextResponse(resp, Messages.getClientString("AdminsResource.UserUrlEmpty"));
					return;
				}
				
				// The user id is the last path segment, decoded: "a/b/c" gives "c". String.split
				// drops trailing empty strings, so "a/b/" gives "b".
				String[] segments = adminRepresentation.userUrl.split("/");
				String userId = decodeString(segments[segments.length - 1]);
				IContributorHandle contributorHandle = contibutorService.fetchContributorByUserId(userId);
				// As with a blank URL, returning here leaves every admin of this request unsaved.
				if (contributorHandle == null) {
					// the userId does not exist in repositories.  that is a client error.
					resp.setStatus(HttpServletResponse.SC_NOT_FOUND); // 404
					writePlainTextResponse(resp, NLS.bind(Messages.getClientString("AdminsResource.UserNotFound"), encodeString(userId)));
					return;
				}
				// With one admin the Location points at that admin, e.g. the admins URL plus the
				// encoded user id.
				if (representations.length == 1) {
					// since there is only one to add, we need to return its url
					location = makeProcessAreasURL(processArea, new String[]{ADMINS_SEGMENT, encodeString(userId)}, context);
				}
				
				processArea = (IProcessArea) processArea.getWorkingCopy();
				// Users who are already admins are skipped, so repeated ids in one request are
				// added only once.
				if (!processArea.hasAdministrator(contributorHandle)) {
					processArea.addAdministrator(contributorHandle);
				}
			}
			
			IProcessService processService = (IProcessService) context.getPeerService(IProcessService.class);
			// One save after the loop stores all additions together, then 201 is set.
			processService.saveProcessItem(processArea);
			resp.setStatus(HttpServletResponse.SC_CREATED); // 201
		}
		
		// specify the location where administrators will be added
		resp.setHeader("Location", location);
	}
	
	/**
	 * Matches e.g. {"x","y","admins"} or {"x","y","z","w","admins"}; any other length, or "admins"
	 * at another index, is rejected.
	 */
	public static boolean isResource(String[] segments)
    {
          if (segments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED && segments[2].equals(ADMINS_SEGMENT))
          {
                return true;
          }
          if (segments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED && segments[4].equals(ADMINS_SEGMENT))
          {
                return true;
          }
          return false;
    }

}
