package com.ibm.team.process.service;

import com.ibm.team.process.internal.service.util.ApplicationVisibilityUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IWebUIInitializer;

/**
 * Supplies web UI initialization data that hides the event management page unless events are
 * explicitly enabled.
 */
public class HideEventManagementPageInitializer extends AbstractService implements IWebUIInitializer {
    private final static String JSON_KEY_NAME = "value"; //$NON-NLS-1$
   
    public JSONObject getInitializationData() { 
	    try {
	        // Boolean.valueOf treats an unset property or any value other than "true"
	        // (case-insensitive) as false.
	        String showEvents = System.getProperty("com.ibm.team.process.showEvents"); //$NON-NLS-1$
	        if (Boolean.valueOf(showEvents) && ApplicationVisibilityUtil.isJTSModeEnabled(getService(IServerDescriptionService.class))) {
		    // Display this part of the page only when the system property is set and jts mode is enabled
		    return null;
	        } 
		else {
		    // Hide this part in the other cases 
		    JSONObject projectAreaJSON = new JSONObject();
		    // A true "value" asks the page to hide; a null return leaves it shown.
		    projectAreaJSON.put(JSON_KEY_NAME, true);
		    return projectAreaJSON;
	        }
	    } 
	    catch (TeamRepositoryException e) {
		// A failed JTS mode check also returns null, so the page is shown.
		return null;
	    }
    }
}
