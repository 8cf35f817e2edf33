/*
 * Manages the links of one project area. GET lists them, optionally filtered by repeated "type"
 * parameters; POST creates one from an XML body; DELETE removes the one matching a "type" and
 * "resource" parameter pair. Reads go through getProjectLinks, which queries on the area UUID and
 * ORed types and fetches every result page in full. Before creating, POST calls
 * findExistingProjectLink. If a link with the same area, type and target URL exists, it answers
 * 200 with that link's Location instead of saving a copy. Creation and removal run inside
 * runAsRetryable and save a working copy of the area through IProcessService.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.internal.common.query.BaseProjectLinkQueryModel;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ServiceProviderLinkRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ServiceProviderLinksRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

public class ServiceProviderLinksResource extends AbstractProjectAreaResource {

    /**
     * Path segment naming the links collection. ServiceProviderLinkResource.isResource also tests
     * index 2 against it, so changing it affects both URI forms.
     */
    public static String LINKS_SEGMENT = "links";
    /**
     * Part count for the collection URI, one fewer than the single-link form.
     */
    private static int EXPECTED_SEGMENTS = 3;
    /**
     * Parameter that DELETE compares, exactly, with each candidate link's target URL.
     */
    private static String LINK_TARGET_RESOURCE_PARAMETER = "resource";
    /**
     * Link type parameter: repeatable as a GET filter, single and required for DELETE.
     */
    private static String LINK_TYPE_PARAMETER = "type";

    @Override
    protected AbstractRepresentation doGet(String[] uriSegments, IProjectArea processContainer, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
                    throws TeamRepositoryException {

        // Every "type" value becomes a filter. None gives an empty list, which getProjectLinks
        // treats as no type constraint.
        String[] typeFilters = request.getParameterValues(LINK_TYPE_PARAMETER);
        if (typeFilters == null) {
            typeFilters = new String[0];
        }

        List<IProjectLink> projectLinks = getProjectLinks(processContainer.getItemId(), Arrays.asList(typeFilters), context);

        ServiceProviderLinksRepresentation representation = new ServiceProviderLinksRepresentation();
        // One slot per link in query order; zero links give an empty array.
        representation.serviceProviderLinks = new ServiceProviderLinkRepresentation[projectLinks.size()];

        for (int i = 0; i < projectLinks.size(); i++) {
            // Reuses the single-link builder, so list entries carry the same URLs and fields as
            // GET on one link.
            representation.serviceProviderLinks[i] = ServiceProviderLinkResource.getServiceProviderLinkRepresentation(projectLinks.get(i), context);
        }

        return representation;
    }

    @Override
    public void doPost(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        final IProjectArea projectArea = (IProjectArea) requestProperties.get("projectArea");

        final ServiceProviderLinkRepresentation representation = new ServiceProviderLinkRepresentation();
        // Any failure reading or parsing the body, whatever the exception type, becomes a 400 with
        // the BadXmlData message.
        try {
            representation.fromXml(getXmlDocument(request.getInputStream()).getDocumentElement());
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ServiceProviderLinksResource.BadXmlData"));
            return;
        }

        // Required fields are checked in order: title, details resource, services resource, type.
        // The first blank one picks the 400 message, so a body with no title and no type gets only
        // message .2.
        if (representation.serviceProvider.title == null || representation.serviceProvider.title.trim().length() == 0) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ServiceProviderLinksResource.2"));
            return;
        }

        if (representation.serviceProvider.details == null || representation.serviceProvider.details.resource == null || representation.serviceProvider.details.resource.trim().length() == 0) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ServiceProviderLinksResource.4"));
            return;
        }

        if (representation.serviceProvider.services == null || representation.serviceProvider.services.resource == null || representation.serviceProvider.services.resource.trim().length() == 0) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ServiceProviderLinksResource.5"));
            return;
        }

        if (representation.type == null || representation.type.trim().length() == 0) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ServiceProviderLinksResource.1"));
            return;
        }

        // The duplicate check keys on area, type and details resource. Posting the same type and
        // details URL twice returns 200 with the existing Location the second time, and nothing is
        // saved.
        IProjectLinkHandle projectLinkHandle = findExistingProjectLink(projectArea, representation.type, representation.serviceProvider.details.resource, context);
        if (projectLinkHandle != null) {
            response.setStatus(HttpServletResponse.SC_OK);
            response.setHeader("Location",
                            context.getTeamRepositoryURL() + "/process/project-areas/" + projectArea.getItemId().getUuidValue() + "/links/" + projectLinkHandle.getItemId().getUuidValue());
            return;
        }

        // A one-element array lets the anonymous runnable hand the created link back, since it can
        // only capture final locals.
        final IProjectLink[] projectLink = new IProjectLink[1];
        runAsRetryable(new IProcessResourceRunnable() {
            public void run() throws TeamRepositoryException {
                projectLink[0] = createLink(representation, projectArea, context);
            }
        });

        // 201 with a Location built the same way as the single-link URL, from the link returned by
        // the save.
        response.setStatus(HttpServletResponse.SC_CREATED);
        response.setHeader("Location", context.getTeamRepositoryURL() + "/process/project-areas/" + projectArea.getItemId().getUuidValue() + "/links/"
                        + projectLink[0].getItemId().getUuidValue());

    }

    @Override
    protected void doDelete(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        // DELETE finds the link by parameters rather than by UUID. These blank checks do not trim,
        // unlike the POST checks.
        String linkType = request.getParameter(LINK_TYPE_PARAMETER);
        if (linkType == null || linkType.length() == 0) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, NLS.bind(Messages.getClientString("ServiceProviderLinksResource.0"), LINK_TYPE_PARAMETER));
            return;
        }

        String resource = request.getParameter(LINK_TARGET_RESOURCE_PARAMETER);
        if (resource == null || resource.length() == 0) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, NLS.bind(Messages.getClientString("ServiceProviderLinksResource.6"), LINK_TARGET_RESOURCE_PARAMETER));
            return;
        }

        final IProjectArea projectArea = (IProjectArea) requestProperties.get("projectArea");
        IProjectLink projectLink = null;
        // Narrows to links of the given type, then takes the first whose target URL equals the
        // parameter exactly.
        List<IProjectLink> projectLinks = getProjectLinks(projectArea.getItemId(), Arrays.asList(linkType), context);
        for (IProjectLink link : projectLinks) {
            if (link.getTargetUrl().equals(resource)) {
                projectLink = link;
                break;
            }
        }

        // No match ends with 404 and no body.
        if (projectLink == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        final IProjectLink finalLink = projectLink;

        runAsRetryable(new IProcessResourceRunnable() {
            public void run() throws TeamRepositoryException {
                // The area is reloaded inside the runnable so each run edits the stored state. The
                // link is removed from a working copy, which is then saved.
                IProjectArea toBeSavedProjectArea = (IProjectArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(projectArea,
                                IRepositoryItemService.COMPLETE);

                toBeSavedProjectArea = (IProjectArea) toBeSavedProjectArea.getWorkingCopy();
                toBeSavedProjectArea.removeProjectLink(finalLink);

                ((IProcessService) context.getPeerService(IProcessService.class)).saveProcessItem(toBeSavedProjectArea);
            }
        });

        response.setStatus(HttpServletResponse.SC_OK);
    }

    private IProjectLink createLink(ServiceProviderLinkRepresentation representation, IProjectAreaHandle projectAreaHandle, IServiceContext context) throws TeamRepositoryException {
        // New link item with fields copied from the representation; doPost has already checked the
        // required ones.
        IProjectLink projectLink = (IProjectLink) IProjectLink.ITEM_TYPE.createItem();
        projectLink.setLinkType(representation.type);
        projectLink.setLabel(representation.serviceProvider.title);
        projectLink.setTargetUrl(representation.serviceProvider.details.resource);
        projectLink.setTargetServicesUrl(representation.serviceProvider.services.resource);
        // The consumer registry is optional and set only when present. An empty string still
        // passes here, unlike the non-empty test used when rendering.
        if (representation.serviceProvider.consumerRegistry != null && representation.serviceProvider.consumerRegistry.resource != null) {
            projectLink.setTargetConsumerRegistryUrl(representation.serviceProvider.consumerRegistry.resource);
        }
        // The link points to the area and the area lists the link; both items are saved in one
        // saveProcessItems call.
        projectLink.setProjectArea(projectAreaHandle);

        IProjectArea projectArea = (IProjectArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class)).fetchItem(projectAreaHandle,
                        IRepositoryItemService.COMPLETE);

        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        projectArea.addProjectLink(projectLink);

        IItemsResponse itemsResponse = ((IProcessService) context.getPeerService(IProcessService.class)).saveProcessItems(new IProcessItem[] { projectLink, projectArea });

        // The link is first in the array passed to the save, and the first client item is returned
        // as the created link.
        return (IProjectLink) itemsResponse.getClientItems()[0];
    }

    private List<IProjectLink> getProjectLinks(UUID projectAreaUuid, List<String> typeFilters, IServiceContext context) throws TeamRepositoryException {
        // queryArgs is filled in the same order the argument placeholders are created, matching
        // the array handed to queryItems.
        List<Object> queryArgs = new ArrayList<Object>();
        List<IProjectLink> projectLinks = new ArrayList<IProjectLink>();
        IQueryService queryService = (IQueryService) context.getPeerService(IQueryService.class);
        BaseProjectLinkQueryModel.ProjectLinkQueryModel queryModel = BaseProjectLinkQueryModel.ProjectLinkQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);

        IPredicate predicate = queryModel.projectArea().itemId()._eq(query.newUUIDArg());
        queryArgs.add(projectAreaUuid);

        // Types are ORed together, then ANDed with the area test. Filters ["a","b"] give area = ?
        // AND (type = ? OR type = ?) with args [uuid, "a", "b"].
        if (typeFilters.size() > 0) {
            IPredicate typePredicate = queryModel.linkType()._eq(query.newStringArg());
            queryArgs.add(typeFilters.get(0));

            for (int i = 1; i < typeFilters.size(); i++) {
                typePredicate = typePredicate._or(queryModel.linkType()._eq(query.newStringArg()));
                queryArgs.add(typeFilters.get(i));
            }

            predicate = predicate._and(typePredicate);
        }

        query.filter(predicate);

        // Results come in pages of up to 100 handles. The first page is fetched here and the rest
        // by token below.
        IItemQueryPage page = queryService.queryItems(query, queryArgs.toArray(), 100);

        // An empty first page means the area has no matching links, so an empty list is returned.
        if (page.getResultSize() > 0) {
            IRepositoryItemService service = (IRepositoryItemService) context.getPeerService(IRepositoryItemService.class);
            List itemHandles = page.getItemHandles();
            // The page's handles become complete items through a fetch iterator, so the list holds
            // full links, not handles.
            IItemServiceIterator iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) itemHandles.toArray(new IItemHandle[itemHandles.size()]),
                            IRepositoryItemService.COMPLETE);
            while (iterator.hasNext()) {
                projectLinks.add((IProjectLink) iterator.next());
            }

            // Follows the token and next start position until no page remains. For example, 250
            // matches may arrive as pages of 100, 100 and 50.
            while (page.hasNext()) {
                page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 100);

                itemHandles = page.getItemHandles();
                iterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service, (IItemHandle[]) itemHandles.toArray(new IItemHandle[itemHandles.size()]),
                                IRepositoryItemService.COMPLETE);
                while (iterator.hasNext()) {
                    projectLinks.add((IProjectLink) iterator.next());
                }
            }
        }

        return projectLinks;
    }

    private IProjectLinkHandle findExistingProjectLink(IProjectArea projectArea, String type, String targetUrl, IServiceContext context) throws TeamRepositoryException {
        IQueryService queryService = (IQueryService) context.getPeerService(IQueryService.class);
        BaseProjectLinkQueryModel.ProjectLinkQueryModel queryModel = BaseProjectLinkQueryModel.ProjectLinkQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
        // Three ANDed equality tests on area UUID, type and target URL. The argument array below
        // lists the values in that same order.
        IPredicate predicate = queryModel.projectArea().itemId()._eq(query.newUUIDArg());
        IPredicate typePredicate = queryModel.linkType()._eq(query.newStringArg());
        IPredicate targetPredicate = queryModel.targetUrl()._eq(query.newStringArg());
        predicate = predicate._and(typePredicate)._and(targetPredicate);

        query.filter(predicate);
        // Only existence matters, so one result is enough.
        query.setResultLimit(1);
        IItemQueryPage page = queryService.queryItems(query, new Object[] { projectArea.getItemId(), type, targetUrl }, 100);
        if (page.getResultSize() > 0) {
            List itemHandles = page.getItemHandles();
            if (itemHandles.size() > 0) {
                // Returns the handle without fetching the item, since doPost needs only its UUID
                // for the Location header.
                return (IProjectLinkHandle) itemHandles.get(0);
            }
        }

        return null;
    }

    public static boolean isResource(String[] uriSegments) {
        // Three parts with "links" at index 2 form the collection; the four-part form belongs to
        // ServiceProviderLinkResource.
        if (uriSegments.length == EXPECTED_SEGMENTS && uriSegments[2].equals(LINKS_SEGMENT)) {
            return true;
        }

        return false;
    }

}
