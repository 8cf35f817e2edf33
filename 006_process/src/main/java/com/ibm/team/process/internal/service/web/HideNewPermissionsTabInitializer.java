/*
 * Builds web UI initialization data from a JVM system property.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IWebUIInitializer;

public class HideNewPermissionsTabInitializer extends AbstractService implements IWebUIInitializer {

  private static final String JSON_KEY_NAME = "value"; //$NON-NLS-1$

  public JSONObject getInitializationData() {
    // Boolean.getBoolean is true only when the property equals "true", ignoring case. When the
    // property is unset or has any other value, the result is {"value": false}; when it is true,
    // the method returns null.
    boolean hide = Boolean.getBoolean("com.ibm.team.process.web.hideNewPermissions"); //$NON-NLS-1$
    if(!hide) {
      final JSONObject hideOperationBehavior = new JSONObject();
      hideOperationBehavior.put(JSON_KEY_NAME, hide);
      return hideOperationBehavior;
    }
    return null;
  }
}
