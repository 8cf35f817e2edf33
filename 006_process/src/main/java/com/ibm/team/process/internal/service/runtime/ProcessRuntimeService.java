/*
 * Routes each request under the process runtime service to a resource object by its relative URI.
 * A new resource is created on every call, so no state is shared between requests.
 */
package com.ibm.team.process.internal.service.runtime;

import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;

public class ProcessRuntimeService extends AbstractProcessRestService {

  /**
   * These segment constants are matched here and are also used by ProcessRuntimeResource to build
   * its discovery URLs.
   */
  public final static String SEGMENT_RUNTIME_SERVICE = "process-runtime"; //$NON-NLS-1$
  public final static String SEGMENT_ROLE_ASSIGNMENTS = "role-assignments"; //$NON-NLS-1$
  public final static String SEGMENT_AVAILABLE_ROLES = "available-roles"; //$NON-NLS-1$
  public final static String SEGMENT_CONFIG_DATA = "config-data"; //$NON-NLS-1$
  public final static String SEGMENT_PROCESS_ATTACHMENTS = "process-attachments"; //$NON-NLS-1$
  public final static String SEGMENT_OPERATION_REPORTS = "operation-reports"; //$NON-NLS-1$
  
  @Override
  protected AbstractResource mapUriToResource(String uri) {
    
    // Matching is exact and case-sensitive. An empty URI selects the root discovery resource. Any
    // URI not listed, including a listed one with a trailing slash, falls through to null.
    if(uri.equals("")) { //$NON-NLS-1$
      return new ProcessRuntimeResource();
    }
    
    if(uri.equals(SEGMENT_ROLE_ASSIGNMENTS)) {
      return new RuntimeRoleAssignmentsResource();
    }
    
    if(uri.equals(SEGMENT_AVAILABLE_ROLES)) {
      return new AvailableRolesResource();
    }
    
    if(uri.equals(SEGMENT_PROCESS_ATTACHMENTS)) {
      return new RuntimeAttachmentsResource();
    }
    
    if(uri.equals(SEGMENT_CONFIG_DATA)) {
      return new ConfigurationDataResource();
    }
    
    if(uri.equals(SEGMENT_OPERATION_REPORTS)) {
      return new RuntimeOperationReportsResource();
    }
    
    return null;
  }

}
