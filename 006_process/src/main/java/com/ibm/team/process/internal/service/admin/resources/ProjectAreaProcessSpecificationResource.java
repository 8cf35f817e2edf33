/*
 * Supplies the project-area steps of a process specification lookup: taking the project area UUID
 * out of a relative URI, fetching that project area, naming the key of the specification content,
 * and recognising matching URI paths. When the handle cannot be built or the item is not found,
 * getProcessContainer writes a 400 or 404 plain-text message, bound with the UUID, to the response
 * and then rethrows, so the exception reaches the caller after the error response is already
 * written.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;

import javax.servlet.http.HttpServletResponse;

public class ProjectAreaProcessSpecificationResource extends AbstractProcessSpecificationResource {

    /**
     * Paths for this resource split into exactly three segments, the third being spec.
     */
    private static final int EXPECTED_SEGMENTS_PROJECT_AREA_BASED = 3;

    private static final String SPEC_SEGMENT = "spec";

    /**
     * The UUID is the second element of the relative URI split on '/', and the same unchanged
     * segment is returned after validateUuid is given it along with a message key. A URI with no
     * '/' splits into one element, and indexing [1] then throws ArrayIndexOutOfBoundsException.
     */
    protected String validateUUID(String relativeUri, HttpServletResponse response) throws TeamRepositoryException {
        String[] uriSegments = relativeUri.split("/");
        String projectAreaUUID = uriSegments[1];

        validateUuid(projectAreaUUID, "ProjectAreaProcessSpecificationResource.0", projectAreaUUID, response);
        return projectAreaUUID;
    }

    protected IProcessContainer getProcessContainer(String processContainerUUID, IServiceContext context, HttpServletResponse response) throws TeamRepositoryException {
        IProcessContainer processContainer = null;
        try {
            // Fetch the requested process container
            IProjectAreaHandle processContainerHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processContainerUUID), null);
            // The fetched item is cast to IProjectArea, and a fetch for a UUID that matches no
            // item raises ItemNotFoundException, which is handled below.
            processContainer = (IProjectArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(processContainerHandle, IRepositoryItemService.COMPLETE);
        } catch (ClassCastException e) {
            // Invalid UUID - Not able to create an IProjectAreaHandle to fetch the project area
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(
                response,
                NLS.bind(
                    Messages.getClientString("ProjectAreaProcessSpecificationResource.1"),
                    processContainerUUID));
            // Rethrowing means the method never returns a null container on failure; only a
            // successful fetch reaches the return statement.
            throw e;
        } catch (ItemNotFoundException e) {
            // Valid UUID - Can't find project area
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            writePlainTextResponse(
                response,
                NLS.bind(
                    Messages.getClientString("ProjectAreaProcessSpecificationResource.2"),
                    processContainerUUID));
            throw e;
        }

        return processContainer;
    }

    /**
     * The key is a fixed string and does not depend on the project area being served.
     */
    protected String getProcessSpecificationContentKey() throws TeamRepositoryException {
        return "com.ibm.team.internal.process.40.compiled.xml";
    }

    /**
     * Matches only a three-element array whose third element is spec; for example, a two-element
     * array or one with spec at index 1 returns false.
     */
    public static boolean isResource(String[] uriSegments) {
        if (uriSegments.length == EXPECTED_SEGMENTS_PROJECT_AREA_BASED && uriSegments[2].equals(SPEC_SEGMENT)) {
            return true;
        } else {
            return false;
        }
    }

}
