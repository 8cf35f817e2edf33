/*
 * Adapts the project-area process specification resource to a team area addressed by a five-part
 * URI ending in "spec". validateUUID checks the superclass UUID, then the team area UUID at index
 * 3, and returns the team area UUID. getProcessContainer loads a team area instead of a project
 * area. It writes a 400 or 404 response before rethrowing a failed lookup. The content key selects
 * the team area settings XML.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;

import javax.servlet.http.HttpServletResponse;

public class TeamAreaProcessCustomizationResource extends ProjectAreaProcessSpecificationResource {

    /**
     * Team-area URIs have five parts, with the team area UUID at index 3 and "spec" at index 4.
     */
    private static final int EXPECTED_SEGMENTS_TEAM_AREA_BASED = 5;
    private static final String SPEC_SEGMENT = "spec";

    /*
     * (non-Javadoc)
     * @see com.ibm.team.process.internal.service.admin.resources.ProjectAreaProcessSpecificationResource#validateUUID(java.lang.String, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected String validateUUID(String relativeUri, HttpServletResponse response) throws TeamRepositoryException {
        // The superclass check runs first so its UUID is validated too. Its return value is
        // dropped in favor of the team area UUID.
        super.validateUUID(relativeUri, response);

        String[] segments = relativeUri.split("/");
        // Splitting "x/<areaId>/y/<teamId>/spec" on "/" gives the team area UUID at index 3.
        String teamAreaUUID = segments[3];
        validateUuid(teamAreaUUID, "TeamAreaProcessCustomizationResource.0", teamAreaUUID, response); //$NON-NLS-1$

        return teamAreaUUID;
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.team.process.internal.service.admin.resources.ProjectAreaProcessSpecificationResource#getProcessContainer(java.lang.String, com.ibm.team.process.internal.service.rest.IServiceContext, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected IProcessContainer getProcessContainer(String processContainerUUIDString, IServiceContext context, HttpServletResponse response) throws TeamRepositoryException {
        // A ClassCastException is answered with 400 and a missing item with 404, each message
        // naming the UUID. Rethrowing after writing the response means the caller still sees the
        // failure.
        try {
            ITeamAreaHandle handle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processContainerUUIDString), null);
            return (ITeamArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
        } catch (ClassCastException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, NLS.bind(Messages.getClientString("TeamAreaProcessCustomizationResource.1"), processContainerUUIDString)); //$NON-NLS-1$
            throw e;
        } catch (ItemNotFoundException e) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            writePlainTextResponse(response, NLS.bind(Messages.getClientString("TeamAreaProcessCustomizationResource.2"), processContainerUUIDString)); //$NON-NLS-1$
            throw e;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.team.process.internal.service.admin.resources.ProjectAreaProcessSpecificationResource#getProcessSpecificationContentKey()
     */
    @Override
    protected String getProcessSpecificationContentKey() throws TeamRepositoryException {
        // Key the inherited code uses to select the settings content for a team area, replacing
        // the superclass's key.
        return "com.ibm.team.internal.process.settings.xml";
    }

    public static boolean isResource(String[] uriSegments) {
        // Requires exactly five parts with "spec" at index 4; the UUID parts are not checked here.
        if (uriSegments.length == EXPECTED_SEGMENTS_TEAM_AREA_BASED && uriSegments[4].equals(SPEC_SEGMENT)) {
            return true;
        }

        return false;
    }

}
