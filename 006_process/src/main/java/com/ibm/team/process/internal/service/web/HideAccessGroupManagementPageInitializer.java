/*
 * Supplies web UI initialization data that flags the access group management page as hidden when
 * the process service reports that access groups are disabled.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IWebUIInitializer;

public class HideAccessGroupManagementPageInitializer extends AbstractService implements IWebUIInitializer {

	private static final String JSON_KEY_NAME = "value"; //$NON-NLS-1$

	public JSONObject getInitializationData() {
        try {
            IProcessService processService = getService(IProcessService.class);
            boolean isAccessGroupEnabled = processService.isAccessGroupEnabled();

            // When access groups are enabled, or when the service call below throws
            // TeamRepositoryException, the method returns null; when they are disabled, it returns
            // {"value": true}.
            if(isAccessGroupEnabled){
            	return null;
            } else {
            	final JSONObject hideAccessGroups = new JSONObject();
            	hideAccessGroups.put(JSON_KEY_NAME, true);
            	return hideAccessGroups;
            }
        }
        catch (TeamRepositoryException e) {
            return null;
        }
	}
}
