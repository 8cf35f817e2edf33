/*
 * Serves a GET that lists the roles defined for one process area as XML. The area is chosen by the
 * required "context" parameter. If that parameter is missing, the request ends with a 400
 * plain-text message before any lookup. Otherwise the decoded value is resolved to a process area,
 * and the peer process service supplies that area's server process. Each role the server process
 * returns is copied into a representation, which is written with a 200 status.
 */
package com.ibm.team.process.internal.service.runtime;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.internal.common.rest.representations.runtime.AvailableRolesRepresentation;
import com.ibm.team.process.internal.common.rest.representations.runtime.RuntimeRoleRepresentation;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.security.ProcessSecurityService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

public class AvailableRolesResource extends AbstractResource {

  private static final String PARAM_SECURITY_CONTEXT = "context";  //$NON-NLS-1$
  
  @Override
  public void get(final String relativeUri, final HttpServletRequest request, final HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
    
    // getParameter returns null only when the parameter is absent, so an empty "context" value
    // passes this check and goes on to the process area lookup.
    String contextUrl = request.getParameter(PARAM_SECURITY_CONTEXT);
    if(contextUrl == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      writePlainTextResponse(response, NLS.bind("Request to retrieve available roles missing required parameter \"{0}\"", PARAM_SECURITY_CONTEXT)); //$NON-NLS-1$
      return;
    } else {
      contextUrl = decodeString(contextUrl);
    }
    
    IProcessArea processArea = ProcessSecurityService.getProcessArea(contextUrl, context);
    IProcessServerService processService = (IProcessServerService)context.getPeerService(IProcessServerService.class);
    IServerProcess serverProcess = processService.getServerProcess(processArea);
    IRole[] roles = serverProcess.getRoles(processArea);
    
    AvailableRolesRepresentation representation = new AvailableRolesRepresentation();
    // The output array has one slot per role, in the same order, so an area with no roles yields
    // an empty list with a 200 status rather than an error.
    representation.availableRoles = new RuntimeRoleRepresentation[roles.length];
    for(int i = 0; i < roles.length; i++) {
      IRole role = roles[i];
      RuntimeRoleRepresentation availableRole = new RuntimeRoleRepresentation();
      representation.availableRoles[i] = availableRole;
      availableRole.id = role.getId();
      // Only roles that also implement IRole2 expose a display name; for any other role the name
      // field is left as the new representation set it.
      if(role instanceof IRole2) {
        availableRole.name = ((IRole2)role).getRoleName();
      }
      availableRole.description = role.getDescription();
      // Cardinality is sent as text, so a role with cardinality 1 is written as "1".
      availableRole.cardinality = Integer.toString(role.getCardinality());
    }
    
    response.setStatus(HttpServletResponse.SC_OK);
    writeXmlResponse(response, representation.toXmlString());
  }
}
