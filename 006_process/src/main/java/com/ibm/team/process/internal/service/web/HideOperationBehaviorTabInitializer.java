/*
 * Builds web UI initialization data for the operation behavior tab from the process service
 * setting, with a JVM system property as a fallback. A failed service call returns null.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IWebUIInitializer;

public class HideOperationBehaviorTabInitializer extends AbstractService implements IWebUIInitializer {

	private static final String JSON_KEY_NAME = "value"; //$NON-NLS-1$

	public JSONObject getInitializationData() {
        try {
        	boolean show = false;
            IProcessService processService = getService(IProcessService.class);
            show = processService.isWebUIOperationBehaviorConfigurationEnabled();
            if (!show) {
            	// check system property
            	show = Boolean.getBoolean("com.ibm.team.process.web.showBehavior"); //$NON-NLS-1$
            }

            if (!show) {
            	return null;
            } else {
            	final JSONObject hideOperationBehavior = new JSONObject();
            	// The value written here is always false, because this branch is reached only when
            	// show is true; the hidden case returns null instead.
            	hideOperationBehavior.put(JSON_KEY_NAME, !show);
            	return hideOperationBehavior;
			}
        } catch (TeamRepositoryException e) {
            return null;
        }
	}
}
