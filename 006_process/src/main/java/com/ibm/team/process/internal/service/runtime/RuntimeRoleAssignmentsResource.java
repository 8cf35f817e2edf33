/*
 * Serves a GET request that lists, as XML, the roles a user holds in one process area. The request
 * must carry the context and userId query parameters, checked for presence in that order and then
 * decoded, so a request missing both gets a 400 that names only context. The context URL is
 * resolved to a project or team area through ProcessSecurityService.getProcessArea, and the user
 * ID to a fully fetched contributor item. The server process of that area then supplies the roles,
 * which are copied one per entry into the representation.
 */
package com.ibm.team.process.internal.service.runtime;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.IRole2;
import com.ibm.team.process.internal.common.rest.representations.runtime.RuntimeRoleAssignmentsRepresentation;
import com.ibm.team.process.internal.common.rest.representations.runtime.RuntimeRoleRepresentation;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.security.ProcessSecurityService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

/**
 * Resource to handle requests for a Contributor's role assignments, filtered by project area.
 * The user ID and security context are expected to be URL pre-encoded
 * to ensure special characters in those names are handled correctly
 */
public class RuntimeRoleAssignmentsResource extends AbstractResource {

	private final static String PARAM_SECURITY_CONTEXT = "context";
	private final static String PARAM_USER_ID = "userId";
	
	@Override
	public void get(
		final String relativeUri,
		final HttpServletRequest request,
		final HttpServletResponse response,
		final IRestServiceContext context)
			throws TeamRepositoryException 
	{	
		String securityContext = request.getParameter(PARAM_SECURITY_CONTEXT);
		if (securityContext == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind("Request to retrieve role assignments missing required parameter \"{0}\"", PARAM_SECURITY_CONTEXT)); //$NON-NLS-1$
			return;
		}
		securityContext = decodeString(securityContext);
		
		String userId = request.getParameter(PARAM_USER_ID);
		if (userId == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind("Request to retrieve role assignments missing required parameter \"{0}\"", PARAM_USER_ID)); //$NON-NLS-1$
			return;
		}
		userId = decodeString(userId);
		
		// An unresolvable context makes getProcessArea throw a TeamRepositoryException, which
		// leaves this method instead of producing one of the 400 responses used for missing
		// parameters or unknown users.
		IProcessArea processArea = ProcessSecurityService.getProcessArea(securityContext, context);
		IServerProcess serverProcess = ((IProcessServerService)context.getPeerService(IProcessServerService.class)).getServerProcess(processArea);
		IContributorHandle contributorHandle = ((IContributorService)context.getPeerService(IContributorService.class)).fetchContributorByUserId(userId);
		if (contributorHandle == null) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			// The decoded ID is encoded again before it goes into the plain-text message, so the
			// error text shows the ID in encoded form rather than as raw decoded characters.
			userId = encodeString(userId);
			writePlainTextResponse(response, NLS.bind("Could not complete request to retrieve role assignments. No user found with id \"{0}\"", userId)); //$NON-NLS-1$
			return;
		}
		IContributor contributor = (IContributor)((IRepositoryItemService)context.getPeerService(IRepositoryItemService.class)).fetchItem(contributorHandle, IRepositoryItemService.COMPLETE);
		
		IRole[] roles = serverProcess.getContributorRoles(contributor, processArea);
		RuntimeRoleAssignmentsRepresentation representation = new RuntimeRoleAssignmentsRepresentation();
		// The array is sized to the roles returned, so a user with no roles in the area gets an
		// empty assignments list and still a 200 response.
		representation.assignments = new RuntimeRoleRepresentation[roles.length];
		for (int i = 0; i < roles.length; i++) {
			IRole role = roles[i];
			
			representation.assignments[i] = new RuntimeRoleRepresentation();
			RuntimeRoleRepresentation roleAssignment = representation.assignments[i];
			
			roleAssignment.id = role.getId();
			// Only IRole2 exposes a role name; for any other role the name field is left as the
			// new representation set it.
			if (role instanceof IRole2) {
				roleAssignment.name = ((IRole2)role).getRoleName();
			}
			// Cardinality is an int on the role but a string in the representation, so a
			// cardinality of 1 is sent as "1".
			roleAssignment.cardinality = Integer.toString(role.getCardinality());
			roleAssignment.description = role.getDescription();
		}
		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, representation.toXmlString());
	}
}
