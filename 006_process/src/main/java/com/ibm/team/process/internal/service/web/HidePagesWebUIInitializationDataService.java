/*
 * Returns {"value": true} as web UI initialization data when ApplicationVisibilityUtil reports JTS
 * mode from the server description service, and null otherwise.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IWebUIInitializer;

public class HidePagesWebUIInitializationDataService extends AbstractService implements IWebUIInitializer {

	private static final String JSON_KEY_NAME = "value"; //$NON-NLS-1$

	public JSONObject getInitializationData() {
        try {
        	IServerDescriptionService service = getService(IServerDescriptionService.class);
            boolean isJTSMode = ApplicationVisibilityUtil.isJTSModeEnabled(service);

            // Outside JTS mode, and when the service lookup or the mode check throws
            // TeamRepositoryException, the method returns null rather than a JSON object, so
            // callers must handle a missing result.
            if(!isJTSMode){
            	return null;
            } else {
            	final JSONObject projectAreaJSON = new JSONObject();
            	projectAreaJSON.put(JSON_KEY_NAME, true);
            	return projectAreaJSON;
            }
        }
        catch (TeamRepositoryException e) {
            return null;
        }
	}
}
