/*
 * Serves a JSON-LD list of this application's access contexts, built from its unarchived project
 * areas. perform_GET queries project areas page by page and fetches each full item. It emits an
 * @context, an @graph whose first entry describes the application, and one entry per project. The
 * application's type comes from its identifier, read through the root-services and about-service
 * documents. writeResponse encodes the body as UTF-8 and closes the response stream.
 */
package com.ibm.team.process.internal.service.acclist;

import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.rest.IProcessAccessControlContextListService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Access context list service listing the project areas of this application.
 */
public class ProcessAccessControlContextListService extends TeamRawService implements IProcessAccessControlContextListService {

	/**
	 * Builds the list on any application other than the team server. A TeamRepositoryException
	 * during the query or item fetch becomes a 500 with a plain-text message.
	 */
	@Override
	public void perform_GET(String uri, HttpServletRequest req,	HttpServletResponse resp) throws IOException {
		/*
		 * The Jazz Team Server does not serve the acclist; it falls back
		 * to the default handling.
		 */
		IServerDescriptionService descService = (IServerDescriptionService) this.getService(IServerDescriptionService.class);
		// On the team server the list is not built at all; the inherited GET handling produces the
		// response.
		if(descService.isThisJazzTeamServer()) {
			super.perform_GET(uri, req, resp);
			return;
		}
		try {
			//get all the projects in the repository using queries
			IQueryService queryService = (IQueryService) this.getService(IQueryService.class);
			BaseProjectAreaQueryModel.ProjectAreaQueryModel q = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
			IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(q);
			query.filter(q.archived()._eq(false));
			// Only project areas whose archived flag is false are returned, 512 handles per page;
			// the same size is used for every later page.
			IItemQueryPage page= queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS, 512);
			List<Object> projects = new ArrayList<Object>();
			// A do-while is used so the first page is always processed, even when it is the only
			// one. The loop stops when there is no next page or fetchPage returns null.
			do {
				IItemHandle[] handles= (IItemHandle[]) page.getItemHandles().toArray(new IItemHandle[page.getItemHandles().size()]);
				// Query pages hold only handles, so each page is fetched as complete items before
				// being added; names and descriptions are read from these.
				IItem[] items= ((IRepositoryItemService) this.getService(IRepositoryItemService.class)).fetchItems(handles, IRepositoryItemService.COMPLETE);
				projects.addAll(Arrays.asList(items));
			} while (page.hasNext() && (page= (IItemQueryPage)queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512) ) != null);
			
			//build top level response JSON (compact version)
			JSONObject acclist = new JSONObject();
			// The @context maps the short keys used below to full vocabulary IRIs, so entries can
			// write "title" instead of the full term.
			JSONObject context = new JSONObject();
			context.put("acc", NS_ACC);
			context.put("id", "@id");
			context.put("type", "@type");
			context.put("title", NS_DC + "title");
			context.put("description", NS_DC + "description");
			context.put("clm_acc", NS_ACC_CLM);
			context.put("contextId", NS_ACC_CLM + "contextId");
			context.put("isPublic", NS_ACC_CLM + "isPublic");
			context.put("tool", NS_ACC_CLM + "tool");
			
			acclist.put("@context", context);
			
			// if there are no projects we want JSON []
			JSONArray array = new JSONArray();
			// The array is added before it is filled, so the graph is present even with no
			// projects; it still holds the application entry.
			acclist.put("@graph", array);

			//add details about the application
			JSONObject app = new JSONObject();
			// This first graph entry describes the application. Its tool @id is whatever
			// getApplicationType returns, including null when the identifier is unknown.
			app.put("id", getAccListUri());
			app.put("type", "acc:AccessContextList");
			JSONObject tool = new JSONObject();
			tool.put("@id", getApplicationType());
			app.put("tool", tool);
			array.add(app);

			//build project JSON entry
			for (Object obj : projects) {
				JSONObject project = new JSONObject();
				// The entry id is the project's ACC URI from the process server service; contextId
				// below holds the bare UUID.
				project.put("id", getProjectAccUri(((IProjectArea)obj).getItemId().getUuidValue()));
	
				project.put("title", ((IProjectArea)obj).getName());
				// Description lookup may read stored content. A TeamRepositoryException here
				// aborts the whole response with a 500, not just this entry.
				project.put("description", getProjectDescription((IProjectArea)obj, (IContentService) this.getService(IContentService.class)));
				project.put("contextId", ((IProjectArea)obj).getItemId().getUuidValue());
				project.put("isPublic", isPublic((IProjectArea)obj));
				JSONArray type = new JSONArray();
				type.add("acc:AccessContext");
				type.add("clm_acc:ProjectAreaContext");
				project.put("type", type);
				array.add(project);
			}

			resp.setStatus(HttpServletResponse.SC_OK);
			writeResponse(resp, acclist.toString(), "application/ld+json");
		} catch (TeamRepositoryException e) {
			// The error body is sent without a content type, because writeResponse skips setting
			// it when given null.
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			String msg = "Error while generating acc list for this application.";
			getLog().error(msg, e);
			writeResponse(resp, msg, null);
		}	
	}
	
	/**
	 * The response is always encoded as UTF-8. The stream is closed afterwards, so nothing more
	 * can be written to this response.
	 */
	protected void writeResponse(HttpServletResponse resp, String jsonResponse, String contentTypeString) throws IOException {
		if (contentTypeString != null) {
			resp.setContentType(contentTypeString);
		}
		ServletOutputStream os = resp.getOutputStream();
		os.write(jsonResponse.getBytes("UTF-8"));
		os.flush();
		os.close();
	}
	
	private String getAccListUri() {
		// The path segment is appended directly to the public repository URL, with no separator
		// added.
		return getPublicRepositoryURL() + ACC_PATH; //$NON-NLS-1$
	}

	/*
	 * Returns the full project area ACC URI
	 */
	private String getProjectAccUri(String projectItemId) {
		return ((IProcessServerService)getService(IProcessServerService.class)).getAccUriForProject(projectItemId);
	}
	
	
	private static final String APPID_JAZZ_CCM = "http://galbenia.net/application/ccm"; //$NON-NLS-1$
	private static final String APPID_JAZZ_QM = "http://galbenia.net/application/qm"; //$NON-NLS-1$
	private static final String APPID_JAZZ_RM = "http://galbenia.net/application/rm"; //$NON-NLS-1$
	private static final String APPID_JAZZ_DM = "http://galbenia.net/application/dm"; //$NON-NLS-1$
	private static final String APPID_JAZZ_JTS = "http://galbenia.net/application/jts"; //$NON-NLS-1$
	private static final String APPID_JAZZ_GC = "http://galbenia.net/application/gc"; //$NON-NLS-1$

	/**
	 * Maps the application identifier to a clm_acc type term by exact string match. Any other
	 * identifier, or a null one, yields null.
	 */
	private String getApplicationType() {
		String appId = getApplicationIdentifier();
		if (APPID_JAZZ_CCM.equals(appId)) {
			return "clm_acc:Ccm"; //$NON-NLS-1$
		} else if (APPID_JAZZ_QM.equals(appId)) {
			return "clm_acc:Qm"; //$NON-NLS-1$
		} else if (APPID_JAZZ_RM.equals(appId)) {
			return "clm_acc:Rm"; //$NON-NLS-1$
		} else if (APPID_JAZZ_DM.equals(appId)) {
			return "clm_acc:Dm"; //$NON-NLS-1$
		} else if (APPID_JAZZ_JTS.equals(appId)) {
			return "clm_acc:Jts"; //$NON-NLS-1$
		} else if (APPID_JAZZ_GC.equals(appId)) {
			return "clm_acc:Gc"; //$NON-NLS-1$
		}
		return null;
	}
	
	/**
	 * Returns null, never throws, when rootservices has no publisher entry, the about document
	 * can't be loaded, or any exception occurs. This leaves the tool type null.
	 */
	private String getApplicationIdentifier() {
		// Get the about service URL 	
		try {
			String url = getPublicRepositoryURL() + "rootservices"; //$NON-NLS-1$
			RootServicesUtil rootServicesUtil = RootServicesUtil.instance(url);
			// The publisher entry in rootservices gives the URL of the about-service document that
			// carries the identifier.
			String aboutServiceUrl = rootServicesUtil.getService(NS_PUBLISHER, "publisher"); //$NON-NLS-1$
			if (aboutServiceUrl == null) {
				return null;
			}
			// Get the about service document
			AboutServicesUtil util = AboutServicesUtil.instance(aboutServiceUrl);
			if (util == null) {
				return null;
			}
			return util.getIdentifier();
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Returns the stored detail content when present, otherwise the summary, otherwise an empty
	 * string. The detail content is decoded as UTF-8, falling back to the platform default
	 * charset.
	 */
	public static String getProjectDescription(IProjectArea project, IContentService contentService) throws TeamRepositoryException {
		String returnValue = "";  //$NON-NLS-1$
		IDescription projectAreaDescription = project.getDescription();
		if(projectAreaDescription != null) {
			IContent details = projectAreaDescription.getDetails(); // retrieve the project description
			if(details != null) {
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The full content is buffered in memory before decoding.
				contentService.retrieveContent(details, baos);
				
				try {
					returnValue = baos.toString("UTF-8"); //$NON-NLS-1$
				} catch (UnsupportedEncodingException e) {
					returnValue = baos.toString();
				}
			}
			else if(projectAreaDescription.getSummary() != null) {
				returnValue = projectAreaDescription.getSummary();
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Reads the public flag from the ProjectArea implementation class, so the item passed in must
	 * be of that class.
	 */
	private boolean isPublic(IProjectArea project) {
		return ((ProjectArea)project).isInternalPublic();
	}
	
	
	
	/*
	 * Constants
	 */
	private static final String NS_ACC = "http://open-services.net/ns/core/acc#"; //$NON-NLS-1$
	private static final String NS_ACC_CLM = "http://galbenia.net/ns/clm/acc#"; //$NON-NLS-1$
	private static final String NS_DC = "http://purl.org/dc/terms/"; //$NON-NLS-1$
	private static final String NS_PUBLISHER = "http://open-services.net/ns/core#"; //$NON-NLS-1$
	private static final String ACC_PATH = "acclist"; //$NON-NLS-1$
}
