/*
 * Maps project area and team area locations to web UI editor URLs. hasWebUI accepts only those two
 * item types. getWebUIURI fetches the item in full and passes it, along with the process service's
 * service context, to ProcessRedirectUtil to build the URL.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ProcessRedirectUtil;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractWebUIRedirectService;
import com.ibm.team.repository.service.IRepositoryItemService;

public class ProcessWebUIRedirectService extends AbstractWebUIRedirectService {

	public ProcessWebUIRedirectService() {
		super();
	}
	/*
	 * Returns true if the service can return a web UI URI for the given item location
	 * (project areas and team areas), returns false otherwise.
	 * 
	 * @see com.ibm.team.repository.service.AbstractWebUIRedirectService#hasWebUI(com.ibm.team.repository.common.Location)
	 */
	public boolean hasWebUI(Location loc) {
		
		IItemType type = loc.getItemType();
		
		// A location with no item type returns false.
		if (type != null &&
			(type.equals(IProjectArea.ITEM_TYPE) || type.equals(ITeamArea.ITEM_TYPE))) {
			return true;
		}
		
		return false;
	}

	public String getWebUIURI(Location loc) throws TeamRepositoryException {
		
		IItemType type = loc.getItemType();
		IProcessInternalServerService processServerService = (IProcessInternalServerService) getService(IProcessInternalServerService.class); 
		IRepositoryItemService repoItemService = (IRepositoryItemService) getService(IRepositoryItemService.class); 
		
		// This context is passed unchanged to both URL builders below.
		IServiceContext context = processServerService.getServiceContext();
		
		if (IProjectArea.ITEM_TYPE.equals(type)) {
			
			IProjectArea projectArea = (IProjectArea)repoItemService.fetchItem(loc.getItemHandle(),
				                                                               IRepositoryItemService.COMPLETE);
			
			return ProcessRedirectUtil.projectAreaEditorURL(projectArea, context);
			
		} else {
			
			// Any type other than a project area is treated as a team area, so the cast holds only
			// if callers first check hasWebUI. A team area URL also needs the owning project area,
			// which takes a second fetch.
			ITeamArea teamArea = (ITeamArea)repoItemService.fetchItem(loc.getItemHandle(),
					                                                  IRepositoryItemService.COMPLETE);
			
			IProjectArea projectArea = (IProjectArea)repoItemService.fetchItem(teamArea.getProjectArea(),
    				                                                            IRepositoryItemService.COMPLETE);
			
			return ProcessRedirectUtil.teamAreaEditorURL(teamArea, projectArea, context);
		}
	}
}
