/*
 * Handles the project-area collection over REST: GET lists project areas filtered by archive
 * state, owning application and membership, and POST creates one from an XML body. GET reads the
 * query parameters, resolves hasMember to a contributor, runs either a direct-membership item
 * query or a data query over all process areas, then builds one representation per area and writes
 * it as XML or RDF. POST parses and checks the body, finds the template for the owning
 * application, builds the new area with its members, saves it, applies the visibility in a second
 * save and then initializes it. Each POST failure sets a status and a plain-text message and
 * returns early.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.query.BaseProcessAreaQueryModel;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.rest.representations.admin.MemberRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.MembersRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaCreationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreasRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rdf.RDFHelper;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProjectAreasResource extends AbstractResource {

    public static final String PROJECT_AREAS_SEGMENT = "project-areas"; //$NON-NLS-1$

    /**
     * These are the accepted values of the access element in a creation request;
     * isValidAccessSetting admits only these three or null, and setAccessSetting maps them onto
     * the project area's visibility flags.
     */
    public static final String VISIBILITY_ADMINS_ONLY = "ADMINS_ONLY"; //$NON-NLS-1$

    public static final String VISIBILITY_PROJECT_HIERARCHY = "PROJECT_HIERARCHY"; //$NON-NLS-1$

    public static final String VISIBILITY_PUBLIC = "PUBLIC"; //$NON-NLS-1$

    @Override
    public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
        ProjectAreasRepresentation projectAreasRepresentation = new ProjectAreasRepresentation();

        // A non-null RDF language switches the content type of the response; otherwise the
        // representation keeps its default content type.
        String responseLanguage = RDFHelper.getRdfLanguage(request);
        if (responseLanguage != null) {
            projectAreasRepresentation.setContentType(RDFHelper.getContentType(responseLanguage));
        }

        // Boolean.parseBoolean gives false for a missing parameter or any value other than true
        // (ignoring case), so archived areas are left out unless includeArchived=true is sent.
        boolean includeArchivedProjectAreas = Boolean.parseBoolean(request.getParameter("includeArchived")); //$NON-NLS-1$
        String memberUrl = request.getParameter("hasMember"); //$NON-NLS-1$
        boolean getProjectsInHierarchy = Boolean.parseBoolean(request.getParameter("hasMemberInHierarchy")); //$NON-NLS-1$
        String owningApplicationKey = getOwningApplicationKey(request, response, context);

        List<IProjectArea> projectAreas = null;
        // hasMemberInHierarchy takes effect only together with hasMember; without hasMember,
        // getMember returns null and the plain query runs with no membership filter at all.
        if (memberUrl != null && getProjectsInHierarchy) {
            projectAreas = getProjectAreasWithMemberInHierarchy(context, includeArchivedProjectAreas, getMember(memberUrl, context), owningApplicationKey);
        } else {
            projectAreas = getProjectAreas(context, includeArchivedProjectAreas, getMember(memberUrl, context), owningApplicationKey);
        }

        // The array is sized from the list, so an empty result still produces a representation
        // with a zero-length array rather than null.
        projectAreasRepresentation.projectAreas = new ProjectAreaRepresentation[projectAreas.size()];

        // The same RDF test as above is repeated and passed to getProjectAreaRepresentation for
        // each area.
        boolean isRdfLanguage = RDFHelper.getRdfLanguage(request) != null;

        for (int i = 0; i < projectAreas.size(); i++) {
            projectAreasRepresentation.projectAreas[i] = ProjectAreaResource.getProjectAreaRepresentation(projectAreas.get(i), context, isRdfLanguage);
        }

        response.setStatus(HttpServletResponse.SC_OK);
        writeXmlResponse(response, projectAreasRepresentation.toXmlString(), projectAreasRepresentation.getContentType());
    }

    @Override
    public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        ProjectAreaCreationRepresentation projectAreaRepresentation = new ProjectAreaCreationRepresentation();

        try {
            // Any exception thrown while reading or parsing the body, not only XML errors, leads
            // to the same 400 response.
            projectAreaRepresentation.fromXml(getXmlDocument(request.getInputStream()).getDocumentElement());
        } catch (Exception e) {
            // The XML document is malformed. Respond with 400
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("ProjectAreasResource.0"));
            return;
        }

        // Responds with 400 if the create request does not have a required field (name, templateId)
        if (!isCompleteRequest(projectAreaRepresentation, response)) {
            return;
        }

        String owningApplicationKey = getOwningApplicationKey(request, response, context);
        // The template must match both templateId and the owning application key, so a template
        // that belongs to another application counts as not found.
        IProcessDefinitionHandle processTemplate = getProcessTemplate(projectAreaRepresentation.templateId, owningApplicationKey, context);
        if (processTemplate == null) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, NLS.bind(Messages.getClientString("ProjectAreasResource.1"), projectAreaRepresentation.templateId));
            return;
        }

        // Nothing is saved until the access and member checks below have passed, so a bad access
        // value or an unknown member leaves no new item in the repository.
        IProjectArea projectArea = (IProjectArea) IProjectArea.ITEM_TYPE.createItem();
        projectArea.setName(projectAreaRepresentation.name);

        // A missing visibility element or access value gives null, which passes validation and
        // leaves the area's default visibility untouched.
        String accessSetting = getAccessSetting(projectAreaRepresentation);
        if (!isValidAccessSetting(accessSetting)) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, NLS.bind(Messages.getClientString("ProjectAreasResource.4"), accessSetting));
            return;
        }

        projectArea.setProcessDefinition(processTemplate);
        projectArea.setOwningApplicationKey(owningApplicationKey);

        // Locale, summary and description are applied only when non-empty, so an empty string is
        // treated like an absent field.
        if (projectAreaRepresentation.templateLocale != null && projectAreaRepresentation.templateLocale.length() > 0) {
            ((ProjectArea) projectArea).setLocale(projectAreaRepresentation.templateLocale);
        }
        if (projectAreaRepresentation.summary != null && projectAreaRepresentation.summary.length() > 0) {
            projectArea.getDescription().setSummary(projectAreaRepresentation.summary);
        }
        if (projectAreaRepresentation.description != null && projectAreaRepresentation.description.length() > 0) {
            setDescriptionContent(projectArea, projectAreaRepresentation.description, context);
        }

        if (projectAreaRepresentation.members != null) {
            MembersRepresentation membersRepresentation = projectAreaRepresentation.members;
            MemberRepresentation[] members = membersRepresentation.members;
            if (members != null && members.length > 0) {
                IContributorService contibutorService = (IContributorService) context.getPeerService(IContributorService.class);
                for (MemberRepresentation member : members) {
                    // A blank userUrl fails the whole request even after earlier members were
                    // accepted; none of them has been saved yet.
                    if (member.userUrl == null || member.userUrl.trim().length() == 0) {
                        // The member does not have a user URL attribute. Respond with 400
                        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                        writePlainTextResponse(response, Messages.getClientString("ProjectAreasResource.6"));
                        return;
                    } else {
                        // Only the last segment of the user URL is used as the user ID, after
                        // decodeString. Because split drops trailing empty strings, both
                        // .../users/jane and .../users/jane/ yield jane.
                        String[] uriSegments = member.userUrl.split("/"); //$NON-NLS-1$
                        String userId = AbstractProjectAreaResource.decodeString(uriSegments[uriSegments.length - 1]);

                        IContributorHandle contributorHandle = contibutorService.fetchContributorByUserId(userId);
                        if (contributorHandle == null) {
                            // Failed to find a contributor that matches the userUrl attribute. Respond with 404
                            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                            writePlainTextResponse(response, NLS.bind(Messages.getClientString("ProjectAreasResource.5"), userId));
                            return;
                        } else {
                            // A working copy is taken before each addition, and hasMember prevents
                            // a user listed twice in the request from being added twice.
                            projectArea = (IProjectArea) projectArea.getWorkingCopy();
                            if (!projectArea.hasMember(contributorHandle)) {
                                projectArea.addMember(contributorHandle);
                            }
                        }
                    }
                }
            }
        }

        IProcessService processService = (IProcessService) context.getPeerService(IProcessService.class);
        // The first save creates the item; the returned client item replaces the local one so that
        // the next working copy starts from the saved state.
        projectArea = (IProjectArea) processService.saveProcessItems(new IProcessItem[] { projectArea }).getFirstClientItem();

        // Visibility is set on a working copy of the saved area and stored in a second save, and
        // initializeProjectArea then runs on the item returned by that save.
        projectArea = (IProjectArea) projectArea.getWorkingCopy();
        setAccessSetting(projectArea, accessSetting);

        projectArea = (IProjectArea) processService.saveProcessItems(new IProcessItem[] { projectArea }).getFirstClientItem();
        processService.initializeProjectArea(projectArea, null);

        response.setStatus(HttpServletResponse.SC_CREATED);
        // Location is the repository URL followed by /process/project-areas/ and the new item's
        // UUID value; no body is written on success.
        response.setHeader("Location", context.getTeamRepositoryURL() + "/process/project-areas/" + projectArea.getItemId().getUuidValue()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns visibility.access, or null when either the visibility element or its access value is
     * absent.
     */
    private String getAccessSetting(ProjectAreaCreationRepresentation projectAreaRepresentation) {
        if (projectAreaRepresentation.visibility != null && projectAreaRepresentation.visibility.access != null) {
            return projectAreaRepresentation.visibility.access;
        }
        return null;
    }

    /**
     * Comparisons are exact and case-sensitive, so for example public in lowercase is rejected
     * with a 400.
     */
    private boolean isValidAccessSetting(String accessSetting) {
        // null means "unset", and is OK
        if (accessSetting == null) {
            return true;
        } else if (accessSetting.equals(VISIBILITY_ADMINS_ONLY)) {
            return true;
        } else if (accessSetting.equals(VISIBILITY_PROJECT_HIERARCHY)) {
            return true;
        } else if (accessSetting.equals(VISIBILITY_PUBLIC)) {
            return true;
        }
        return false;
    }

    /**
     * All three flags are cleared first, so the result depends only on the requested value:
     * ADMINS_ONLY leaves every flag false, PROJECT_HIERARCHY sets only visible-to-members, and
     * PUBLIC sets only public. The access-list flag is always left false, and a null setting
     * leaves all flags as they were.
     */
    private void setAccessSetting(IProjectArea projectArea, String accessSetting) {
        if (accessSetting == null) {
            return;
        }
        // set defaults
        ((com.ibm.team.process.internal.common.ProjectArea) projectArea).setInternalVisibleToMembers(false);
        ((com.ibm.team.process.internal.common.ProjectArea) projectArea).setInternalVisibleToAccessList(false);
        ((com.ibm.team.process.internal.common.ProjectArea) projectArea).setInternalPublic(false);

        if (accessSetting.equals(VISIBILITY_PROJECT_HIERARCHY)) {
            ((com.ibm.team.process.internal.common.ProjectArea) projectArea).setInternalVisibleToMembers(true);
        } else if (accessSetting.equals(VISIBILITY_PUBLIC)) {
            ((com.ibm.team.process.internal.common.ProjectArea) projectArea).setInternalPublic(true);
        }
    }

    /**
     * The text is encoded to UTF-8 once. The same bytes are hashed, the stream is reset back to
     * its start, and then it is stored with the byte count as its length, so the stored content
     * and its hash come from identical bytes. Without the reset, storeContent3 would read from the
     * end of the exhausted stream.
     */
    private void setDescriptionContent(IProjectArea projectArea, String desc, IServiceContext context) throws TeamRepositoryException {
        try {
            byte[] descBytes = desc.getBytes("UTF-8");
            ByteArrayInputStream descStream = new ByteArrayInputStream(descBytes);
            HashCode contentHashCode = HashCode.createHashCode(descStream);
            descStream.reset();
            IContent content = ((IContentService) context.getPeerService(IContentService.class)).storeContent3(
                            "text/plain", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, descStream, descBytes.length, null, contentHashCode);
            projectArea.getDescription().setDetails(content);
        } catch (UnsupportedEncodingException exception) {
            throw new TeamRepositoryException(exception);
        } catch (IOException exception) {
            throw new TeamRepositoryException(exception);
        }
    }

    /**
     * Returns the handle of the first definition whose processId and owningApplicationKey equal
     * the arguments, or null when none matches. The string arguments are bound in the order they
     * were created: templateId first, then owningApplicationKey.
     */
    private IProcessDefinitionHandle getProcessTemplate(String templateId, String owningApplicationKey, IServiceContext context) throws TeamRepositoryException {
        IQueryService queryService = (IQueryService) context.getPeerService(IQueryService.class);

        BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel queryModel = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
        IPredicate processIdQueryExpression = (queryModel.processId()._eq(query.newStringArg()));
        IPredicate owningApplicationKeyQueryExpression = (queryModel.owningApplicationKey()._eq(query.newStringArg()));
        query.filter(processIdQueryExpression._and(owningApplicationKeyQueryExpression));
        query.setResultLimit(1);

        IItemQueryPage page = queryService.queryItems(query, new Object[] { templateId, owningApplicationKey }, 100);
        if (page.getResultSize() > 0) {
            return (IProcessDefinitionHandle) page.getItemHandles().get(0);
        }

        return null;
    }

    /**
     * Checks name before templateId, so a request missing both fields reports only name.
     */
    private boolean isCompleteRequest(ProjectAreaCreationRepresentation projectAreaRepresentation, HttpServletResponse response) throws TeamRepositoryException {
        if (projectAreaRepresentation.name == null || projectAreaRepresentation.name.equals("")) { //$NON-NLS-1$
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, NLS.bind(Messages.getClientString("ProjectAreasResource.2"), "name")); //$NON-NLS-1$
            return false;
        }
        if (projectAreaRepresentation.templateId == null || projectAreaRepresentation.templateId.equals("")) { //$NON-NLS-1$
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, NLS.bind(Messages.getClientString("ProjectAreasResource.3"), "templateId")); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    /**
     * Returns null when no memberUrl is given, which the queries treat as no membership filter.
     * The whole URL is decoded, and then its last segment is decoded again to get the user ID. If
     * the decoded URL splits into no segments, for example because it consists only of '/'
     * characters, the result is also null.
     */
    private IContributorHandle getMember(String memberUrl, IServiceContext context) throws TeamRepositoryException {
        IContributorHandle member = null;
        if (memberUrl != null) {
            memberUrl = decodeString(memberUrl);
            String[] segments = memberUrl.split("/");
            if (segments.length > 0) {
                String userId = decodeString(segments[segments.length - 1]);
                IContributorService contibutorService = (IContributorService) context.getPeerService(IContributorService.class);
                member = contibutorService.fetchContributorByUserId(userId);
                if (member == null) {
                    // Unknown user: use a new contributor item so that the query matches no project area
                    member = (IContributorHandle) IContributor.ITEM_TYPE.createItem();
                }
            }
        }
        return member;
    }

    /**
     * Builds an item query on project areas by AND-ing whichever filters apply, in the order
     * archived, owning key, member. Parameters are appended in the same order in which their
     * arguments are created, so the string argument receives the key and the UUID argument
     * receives the member's item ID.
     */
    private List<IProjectArea> getProjectAreas(IServiceContext context, boolean includeArchivedProjectAreas, IContributorHandle member, String owningApplicationKey)
                    throws TeamRepositoryException {
        IQueryService queryService = (IQueryService) context.getPeerService(IQueryService.class);

        List<IProjectArea> projectAreas = new ArrayList<IProjectArea>();

        BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);

        IPredicate whereExpression = null;
        List<Object> paramsList = new ArrayList<Object>();
        if (!includeArchivedProjectAreas) {
            IPredicate isNotArchivedQueryExpression = (queryModel.archived()._isFalse());
            whereExpression = isNotArchivedQueryExpression;
        }
        if (owningApplicationKey != null) {
            IPredicate owningApplicationKeyQueryExpression = (queryModel.owningApplicationKey()._eq(query.newStringArg()));
            whereExpression = (whereExpression == null ? owningApplicationKeyQueryExpression : whereExpression._and(owningApplicationKeyQueryExpression));
            paramsList.add(owningApplicationKey);
        }
        if (member != null) {
            IPredicate contributorIsMemberQueryExpression = (queryModel.contributors().itemId()._eq(query.newUUIDArg()));
            whereExpression = (whereExpression == null ? contributorIsMemberQueryExpression : whereExpression._and(contributorIsMemberQueryExpression));
            paramsList.add(member.getItemId());
        }
        // With no filter at all, every project area is selected, archived ones included.
        if (whereExpression != null) {
            query.filter(whereExpression);
        }
        query.distinct();
        IItemQueryPage page = queryService.queryItems(query, paramsList.toArray(), 100);

        // Results arrive in pages of 100. Each page's handles are fetched in full and appended,
        // and fetchPage with the token and the next start position continues until hasNext is
        // false, so the list holds every match, not just the first page.
        if (page.getResultSize() > 0) {
            IRepositoryItemService service = (IRepositoryItemService) context.getPeerService(IRepositoryItemService.class);
            List<IItemHandle> pageHandles = page.getItemHandles();
            IItemServiceIterator people = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service,
                    pageHandles.toArray(new IItemHandle[pageHandles.size()]),
                    IRepositoryItemService.COMPLETE);
            while (people.hasNext()) {
                projectAreas.add((IProjectArea) people.next());
            }
            while (page.hasNext()) {
                page = (IItemQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 100);
                pageHandles = page.getItemHandles();
                people = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(service,
                        pageHandles.toArray(new IItemHandle[pageHandles.size()]),
                        IRepositoryItemService.COMPLETE);
                while (people.hasNext()) {
                    projectAreas.add((IProjectArea) people.next());
                }
            }
        }

        return projectAreas;
    }

    /**
     * Queries process areas rather than project areas: any process area whose contributors include
     * the member matches, and each row yields the item ID of its project area. The filters and
     * argument order follow the same pattern as in getProjectAreas, but archive state and owning
     * key are read through the projectArea reference.
     */
    private List<IProjectArea> getProjectAreasWithMemberInHierarchy(IServiceContext context, boolean includeArchivedProjectAreas, IContributorHandle member, String owningApplicationKey)
                    throws TeamRepositoryException {
        IQueryService queryService = (IQueryService) context.getPeerService(IQueryService.class);

        List<IProjectArea> projectAreas = new ArrayList<IProjectArea>();

        BaseProcessAreaQueryModel.ProcessAreaQueryModel queryModel = BaseProcessAreaQueryModel.ProcessAreaQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(queryModel);
        IPredicate whereExpression = null;
        List<Object> paramsList = new ArrayList<Object>();
        if (!includeArchivedProjectAreas) {
            IPredicate isNotArchivedQueryExpression = (queryModel.projectArea().archived()._isFalse());
            whereExpression = isNotArchivedQueryExpression;
        }
        if (owningApplicationKey != null) {
            IPredicate owningApplicationKeyQueryExpression = (queryModel.projectArea().owningApplicationKey()._eq(query.newStringArg()));
            whereExpression = (whereExpression == null ? owningApplicationKeyQueryExpression : whereExpression._and(owningApplicationKeyQueryExpression));
            paramsList.add(owningApplicationKey);
        }
        if (member != null) {
            IPredicate contributorIsMemberQueryExpression = (queryModel.contributors().itemId()._eq(query.newUUIDArg()));
            whereExpression = (whereExpression == null ? contributorIsMemberQueryExpression : whereExpression._and(contributorIsMemberQueryExpression));
            paramsList.add(member.getItemId());
        }
        if (whereExpression != null) {
            query.filter(whereExpression);
        }
        query.filter(whereExpression);
        query.select(queryModel.projectArea().itemId());
        query.distinct();

        // Data pages hold up to 512 rows. The UUID in column 0 of each row goes into a set, so a
        // project area reached through several of its process areas is fetched only once.
        IDataQueryPage page = queryService.queryData(query, paramsList.toArray(), 512);
        HashSet<String> projectAreaUUIDs = new HashSet<String>();
        if (page.getResultSize() > 0) {
            int size = page.getSize();
            for (int i = 0; i < size; i++) {
                projectAreaUUIDs.add(page.getRow(i).getUUID(0).getUuidValue());
            }
            while (page.hasNext()) {
                page = (IDataQueryPage) queryService.fetchPage(page.getToken(), page.getNextStartPosition(), 512);
                size = page.getSize();
                for (int i = 0; i < size; i++) {
                    projectAreaUUIDs.add(page.getRow(i).getUUID(0).getUuidValue());
                }
            }
        }

        // Handles are built from the set's UUID strings; a HashSet has no defined iteration order,
        // so the order of the returned list is not tied to the query order.
        IItemHandle[] projectAreaHandles = new IProjectAreaHandle[projectAreaUUIDs.size()];
        int x = 0;
        for (String uuid : projectAreaUUIDs) {
            projectAreaHandles[x] = IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
            x++;
        }
        IRepositoryItemService service = (IRepositoryItemService) context.getPeerService(IRepositoryItemService.class);
        // All collected handles are fetched in one COMPLETE iterator, and an empty set gives an
        // empty list.
        IItemServiceIterator people = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(
                service, projectAreaHandles,
                IRepositoryItemService.COMPLETE);
        while (people.hasNext()) {
            projectAreas.add((IProjectArea) people.next());
        }

        return projectAreas;
    }

}
