/*
 * Supplies the web UI with the project area named in the page's X-Referer header, as a JSON object
 * whose "projectAreas" array holds that area's item id, name, archived flag, URI and, if set,
 * locale. It returns null instead when the server runs in JTS mode, the mode check throws, the
 * header is absent or lacks "/projects/", or the area lookup throws. Request and service access go
 * through protected methods that subclasses can replace, and trace logging records start time, end
 * time and duration.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IWebUIInitializer;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ProjectAreaWebUIInitializionData extends AbstractService implements IWebUIInitializer {
	
	/**
	 * A custom header read in place of the standard Referer; its value must contain "/projects/"
	 * for any project data to be returned.
	 */
	public static final String REFERER_HEADER = "X-Referer";
			
	private static Logger logger = Logger.getLogger(ProjectAreaWebUIInitializionData.class);

	public JSONObject getInitializationData() {
		long start = System.currentTimeMillis();
		logger.trace("in ProjectAreaWebUIInitializionData start: " + start);
		try {
			// don't provide project name if in JTS mode
			if (isJTSModeEnabled()) {
				logEndOfCall(start);
				return null;
			}
		} catch (TeamRepositoryException e) {
			logger.error(Messages.getServerString("ProjectAreaWebUIInitializionData.0"), e); //$NON-NLS-1$
			logEndOfCall(start);
			return null;
		}
		// At most one entry is ever added; if no area matches the name, the result still carries
		// "projectAreas" with an empty array.
		JSONArray projectAreaArray = new JSONArray();
		try {
			HttpServletRequest request = getRequest();
			String referer = request == null ? null : request.getHeader(REFERER_HEADER);
			// A header without "/projects/", or no request or header at all, gives -1 and so a
			// null result.
			int index = referer == null ? -1 : referer.indexOf("/projects/");
			if (index < 0) {
				logEndOfCall(start);
				return null;
			}
			String projectName = null;
			projectName = referer.substring(index + 9);
			IProcessServerService processService = getProcessService();
			IProjectArea area = (IProjectArea) processService.findProcessArea(projectName, IRepositoryItemService.COMPLETE);
			if (area != null) {
				JSONObject projectArea = new JSONObject();

				String itemId = area.getItemId().getUuidValue();
				projectArea.put("itemId", itemId);
				projectArea.put("name", area.getName());
				projectArea.put("archived", area.isArchived());
				projectArea.put("uri", processService.getURIForProcessArea(area));
				// The locale is read from the ProjectArea implementation rather than the
				// IProjectArea interface, hence the cast; the key is left out of the JSON when no
				// locale is set.
				if (((ProjectArea)area).getLocale() != null)
					projectArea.put("locale", ((ProjectArea)area).getLocale());
				projectAreaArray.add(projectArea);

			}
		} catch (TeamRepositoryException e) {
			logger.error(Messages.getServerString("ProjectAreaWebUIInitializionData.FetchProjectsFailed"), e);
			return null;
		}
		JSONObject projectAreaJSON = new JSONObject();
		projectAreaJSON.put("projectAreas", projectAreaArray);
		logEndOfCall(start);
		return projectAreaJSON;
	}

	/**
	 * Pairs with the start time logged on entry to report the elapsed milliseconds.
	 */
	private void logEndOfCall(long start) {
		long end = System.currentTimeMillis();
		logger.trace("in ProjectAreaWebUIInitializionData end: " + end); //$NON-NLS-1$
		logger.trace("total: " + (end-start));
	}
	
	/**
	 * The caller handles a null request the same way as a missing header.
	 */
	protected HttpServletRequest getRequest() {
		return TeamServiceContext.getCurrent().getHttpServletRequest();
	}
	
    protected boolean isJTSModeEnabled() throws TeamRepositoryException {
        return ApplicationVisibilityUtil.isJTSModeEnabled((IServerDescriptionService)getService(IServerDescriptionService.class));
    }
    
    protected IProcessServerService getProcessService() {
    	return (IProcessServerService)getService(IProcessServerService.class);
    }
	
}
