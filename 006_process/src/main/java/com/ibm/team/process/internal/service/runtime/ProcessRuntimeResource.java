/*
 * Serves a GET on the root of the runtime service and returns, as XML, the URL of each runtime
 * sub-resource. Each URL is built from the requesting repository URL, the runtime service segment
 * and one sub-resource segment. These are the same constants ProcessRuntimeService matches when
 * routing, so the two must change together. No request parameters are read, and the reply is
 * always 200.
 */
package com.ibm.team.process.internal.service.runtime;

import com.ibm.team.process.internal.common.rest.representations.runtime.ProcessRuntimeRepresentation;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessRuntimeResource extends AbstractResource {

  @Override
  public void get(final String relativeUri, final HttpServletRequest request, final HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
    
    ProcessRuntimeRepresentation representation = new ProcessRuntimeRepresentation();
    String repoURL = context.getRequestTeamRepositoryURL();
    
    // For example, the role assignments URL combines the repository URL with "process-runtime" and
    // then "role-assignments".
    representation.roleAssignmentsUrl = appendSegments(repoURL, ProcessRuntimeService.SEGMENT_RUNTIME_SERVICE, ProcessRuntimeService.SEGMENT_ROLE_ASSIGNMENTS);
    representation.availableRolesUrl = appendSegments(repoURL, ProcessRuntimeService.SEGMENT_RUNTIME_SERVICE, ProcessRuntimeService.SEGMENT_AVAILABLE_ROLES);
    representation.configDataUrl = appendSegments(repoURL, ProcessRuntimeService.SEGMENT_RUNTIME_SERVICE, ProcessRuntimeService.SEGMENT_CONFIG_DATA);
    representation.attachmentsUrl = appendSegments(repoURL, ProcessRuntimeService.SEGMENT_RUNTIME_SERVICE, ProcessRuntimeService.SEGMENT_PROCESS_ATTACHMENTS);
    representation.operationReportsUrl = appendSegments(repoURL, ProcessRuntimeService.SEGMENT_RUNTIME_SERVICE, ProcessRuntimeService.SEGMENT_OPERATION_REPORTS);
    
    response.setStatus(HttpServletResponse.SC_OK);
    writeXmlResponse(response, representation.toXmlString());
  }
  
}
