/*
 * Serves one project-area link, addressed by a four-part relative URI with the project area UUID
 * at index 1 and the link UUID at index 3. GET writes the link as XML, and DELETE removes it from
 * its project area. Both handlers first call getRequestProperties, which validates both UUIDs,
 * loads the area, then finds the link among that area's links. It returns a map of these, or null
 * once it has already written a 400 response. Deletion runs inside runAsRetryable. The static
 * builder getServiceProviderLinkRepresentation is also used by ServiceProviderLinksResource to
 * render each link in its list.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.internal.common.rest.representations.admin.ServiceProviderLinkRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceProviderLinkResource extends AbstractResource {

    /**
     * Number of slash-separated parts isResource accepts for a single link. A URI of this length
     * covers indices 1 and 3, which getRequestProperties reads.
     */
    private static int EXPECTED_SEGMENTS = 4;

    public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
        // A null map means the helper has already set a 400 status and written the message, so the
        // handler only returns.
        Map<String, Object> requestProperties = getRequestProperties(relativeUri, response, context);
        if (requestProperties == null) {
            return;
        }

        IProjectLink link = (IProjectLink) requestProperties.get("link");
        // The "link" entry holds the fully fetched link, so the builder can read its label and
        // URLs directly.
        ServiceProviderLinkRepresentation representation = getServiceProviderLinkRepresentation(link, context);

        response.setStatus(HttpServletResponse.SC_OK);
        writeXmlResponse(response, representation.toXmlString());
    }

    public void delete(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        Map<String, Object> requestProperties = getRequestProperties(relativeUri, response, context);
        if (requestProperties == null) {
            return;
        }

        // Both values are final so the anonymous runnable below can capture them.
        final IProjectLink link = (IProjectLink) requestProperties.get("link");
        final IProjectArea projectArea = (IProjectArea) requestProperties.get("projectArea");

        // deleteLink reloads the area itself, so each run of the runnable starts from the stored
        // state rather than the copy loaded in getRequestProperties.
        runAsRetryable(new IProcessResourceRunnable() {
            public void run() throws TeamRepositoryException {
                deleteLink(link, projectArea, context);
            }
        });

        response.setStatus(HttpServletResponse.SC_OK);
    }

    private void deleteLink(IProjectLink link, IProjectAreaHandle projectAreaHandle, IServiceContext context) throws TeamRepositoryException {
        // Fetches the complete area again. The IProjectArea passed in is used here only as a
        // handle.
        IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(projectAreaHandle,
                        IRepositoryItemService.COMPLETE);

        // Changes go to a working copy, which saveProcessItem then persists; the fetched item
        // itself is not edited.
        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        projectArea.removeProjectLink(link);

        ((IProcessService) context.getPeerService(IProcessService.class)).saveProcessItem(projectArea);
    }

    private Map<String, Object> getRequestProperties(String relativeUri, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        Map<String, Object> requestProperties = new HashMap<String, Object>();

        // Splitting "x/<areaId>/links/<linkId>" on "/" gives four parts: index 1 is the area UUID
        // and index 3 is the link UUID.
        String[] segments = relativeUri.split("/");
        String projectAreaUUID = segments[1];
        String linkUUID = segments[3];
        // Each UUID is checked before UUID.valueOf parses it in the lookups below.
        validateUuid(projectAreaUUID, "ServiceProviderLinkResource.0", projectAreaUUID, response);
        validateUuid(linkUUID, "ServiceProviderLinkResource.1", linkUUID, response);

        IProjectArea projectArea = null;
        IProjectLink projectLink = null;

        try {
            projectArea = getProjectArea(projectAreaUUID, context);
            requestProperties.put("projectArea", projectArea);
        } catch (ClassCastException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ServiceProviderLinkResource.2"));
            return null;
        }

        // The link is searched only among this area's links. A link UUID from another area
        // therefore ends in ItemNotFoundException, which is not caught here.
        try {
            projectLink = getProjectLink(projectArea, linkUUID, context);
            requestProperties.put("projectLink", projectLink);
        } catch (ClassCastException e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ServiceProviderLinkResource.3"));
            return null;
        }

        // The same link is stored under both "projectLink" and "link"; get and delete read only
        // "link".
        requestProperties.put("link", projectLink);

        return requestProperties;
    }

    private IProjectArea getProjectArea(String projectAreaUUID, IServiceContext context) throws TeamRepositoryException {
        IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(projectAreaUUID), null);
        return (IProjectArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    private IProjectLink getProjectLink(IProjectArea projectArea, String linkUUID, IServiceContext context) throws TeamRepositoryException {
        // Compares string forms exactly, so the URI segment must match the text getUuidValue
        // produces. Only the matching link is fetched in full.
        for (IProjectLinkHandle handle : projectArea.getProjectLinks()) {
            if (handle.getItemId().getUuidValue().equals(linkUUID)) {
                return (IProjectLink) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
            }
        }

        // When nothing matches, the thrown exception carries a handle built from the requested
        // UUID.
        throw new ItemNotFoundException(IProjectLink.ITEM_TYPE.createItemHandle(UUID.valueOf(linkUUID), null));
    }

    protected static ServiceProviderLinkRepresentation getServiceProviderLinkRepresentation(IProjectLink link, IServiceContext context) throws TeamRepositoryException {
        ServiceProviderLinkRepresentation representation = new ServiceProviderLinkRepresentation();

        representation.type = link.getLinkType();

        // With repository URL R, area A and link L, this gives R/process/project-areas/A/links/L.
        // The projectArea field below is the same string without the links part.
        representation.url = context.getTeamRepositoryURL() + "/process/project-areas/" + link.getProjectArea().getItemId().getUuidValue() + "/links/"
                        + link.getItemId().getUuidValue();

        representation.projectArea = context.getTeamRepositoryURL() + "/process/project-areas/" + link.getProjectArea().getItemId().getUuidValue();
        representation.serviceProvider.title = link.getLabel();
        representation.serviceProvider.details.resource = link.getTargetUrl();
        representation.serviceProvider.services.resource = link.getTargetServicesUrl();
        // The consumer registry is filled only for a non-null, non-empty URL; otherwise it keeps
        // its default.
        if (link.getTargetConsumerRegistryUrl() != null && link.getTargetConsumerRegistryUrl().length() > 0) {
            representation.serviceProvider.consumerRegistry.resource = link.getTargetConsumerRegistryUrl();
        }

        return representation;
    }

    public static boolean isResource(String[] uriSegments) {
        // Requires exactly four parts with "links" at index 2. The three-part form ending in
        // "links" is the collection matched by ServiceProviderLinksResource.isResource.
        if (uriSegments.length == EXPECTED_SEGMENTS && uriSegments[2].equals(ServiceProviderLinksResource.LINKS_SEGMENT)) {
            return true;
        }

        return false;
    }

}
