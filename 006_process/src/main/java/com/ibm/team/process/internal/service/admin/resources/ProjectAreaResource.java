/*
 * Handles HTTP requests for one project area. A GET is first checked as a hover preview, then for
 * a redirect to the project area's editor page; otherwise it goes to super.get, and the doGet
 * override builds a full, compact or OSLC compact representation depending on the request. A
 * DELETE archives the area instead of removing it. For RDF requests, the full representation also
 * lists service providers. These are found by fetching the server's rootservices document,
 * ordering its catalogs (core first, each tag once), and searching each catalog, its provider
 * references and its nested catalogs for a provider whose title equals the area name. One
 * publisher, read from the root services, is attached to every provider found.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.links.LinkTypes;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.CompactRenderingRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.OslcCompactDocumentRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaRepresentation.Publisher;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaRepresentation.ServiceProvider;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.process.internal.service.compactrendering.CompactRenderingUtil;
import com.ibm.team.process.internal.service.compactrendering.ProjectAreaCompactRendering;
import com.ibm.team.process.internal.service.rdf.RDFHelper;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.util.ProcessRedirectUtil;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.util.DateUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProjectAreaResource extends AbstractProjectAreaResource {
	
	/**
	 * Icon paths are appended to the request's repository URL; the archived icon takes precedence
	 * over the other two.
	 */
	private static final String PROJECT_GIF_PATH= "/web/com.ibm.team.process.web/ui/internal/admin/projects/images/projectarea_obj.gif"; //$NON-NLS-1$
	private static final String ARCHIVED_PROJECT_GIF_PATH= "/web/com.ibm.team.process.web/ui/internal/admin/projects/images/projectAreaIcon_archived.png"; //$NON-NLS-1$
	private static final String UNINITIALIZED_PROJECT_GIF_PATH= "/web/com.ibm.team.process.web/ui/internal/admin/projects/images/uninitialized_pa_obj.gif"; //$NON-NLS-1$
	
	private static final String LINKS_SEGMENT = "links"; //$NON-NLS-1$
	/**
	 * Path between the repository URL and the project area UUID in the self links of compact
	 * renderings.
	 */
	private static final String PROJECT_AREAS_URI_PATH = "/process/project-areas/"; //$NON-NLS-1$

	private static final Log LOGGER = LogFactory.getLog(ProjectAreaResource.class);
    
    @Override
    public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response,
            IRestServiceContext context) throws TeamRepositoryException
    {
    	// For example, "project-areas/U/largePreview" splits into three segments, so segments[1]
    	// is the UUID and segments[2] names the preview size.
    	String[] segments = relativeUri.split("/"); //$NON-NLS-1$
        String projectAreaUUID = segments[1];
       
        if (isPreview(segments)) { // a preview
        	
        	validateUuid(projectAreaUUID, "ProjectAreaResource.0", projectAreaUUID, response); //$NON-NLS-1$
            IProjectArea projectArea = getProjectArea(projectAreaUUID, context);
        
        	// segments[2] is either "largePreview" or "smallPreview" here, because isPreview has
        	// accepted only those two values.
        	new ProjectAreaCompactRendering(projectArea, context, request, response).respondWithHoverHTML(segments[2]);
        	return;
        }
		
		// The 307 status tells the client to repeat the same request method at the editor URL
		// given in the Location header.
		if (shouldRedirect(request)) {
			
			validateUuid(projectAreaUUID, "ProjectAreaResource.0", projectAreaUUID, response); //$NON-NLS-1$
            IProjectArea projectArea = getProjectArea(projectAreaUUID, context);
            
            String location = ProcessRedirectUtil.projectAreaEditorURL(projectArea, context);
            response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
            response.setHeader("Location", location);
            return;            
        }
		
		// Only requests that are neither previews nor redirected reach the base class, which in
		// turn leads to doGet.
		super.get(relativeUri, request, response, context);
    }
    
    /**
     * Returns true only when there are exactly three segments and the last one is a preview
     * keyword; a plain two-segment resource URI gives false.
     */
    private static boolean isPreview(String[] segments)
    {
    	if (segments.length == 3 && ("largePreview".equals(segments[2]) || "smallPreview".equals(segments[2]))) //$NON-NLS-1$ //$NON-NLS-2$
    		return true;
    	return false;
    }

    @Override
    protected AbstractRepresentation doGet(String[] segments, IProjectArea projectArea, HttpServletRequest request,  HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException
    {
    	// The request type decides both the Content-Type header and the representation class that
    	// is returned.
    	CompactRenderingUtil.RenderingRequestType requestType = CompactRenderingUtil.getRenderingRequestType(request);
    	
		switch (requestType)
		{
			case OSLC:
				response.addHeader("Content-Type", "application/x-oslc-compact+xml"); //$NON-NLS-1$ //$NON-NLS-2$
				return getOslcCompactRepresentation(projectArea, context, request);

			case JAZZ:
				response.addHeader("Content-Type", "application/x-jazz-compact-rendering"); //$NON-NLS-1$ //$NON-NLS-2$
				return getCompactRenderingRepresentation(projectArea, context, request);
		
			default:
		        // Only the full representation carries a Last-Modified header. Service providers
		        // are looked up only when RDFHelper finds an RDF language in the request, because
		        // that lookup makes remote HTTP calls.
		        addLastModifiedTimeHeader(response, getLastModifiedTime(projectArea));
		        return getProjectAreaRepresentation(projectArea, context, RDFHelper.getRdfLanguage(request) != null);
		}
    }
    
    @Override
	protected void doHead(Map<String, Object>requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException 
	{
    	// The segments are read from requestProperties filled in by the caller. If they are
    	// absent, or the request is not a preview, this method sets no header or status.
    	String[] segments = (String[])requestProperties.get("segments");
    	if (segments != null && isPreview(segments))
    	{
    		response.addHeader("Content-Type", "text/html"); //$NON-NLS-1$ //$NON-NLS-2$
    		response.setStatus(HttpServletResponse.SC_OK);
    	}
	}
    
    @Override
    protected void doDelete(Map<String, Object> requestProperties, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
        IProjectArea projectArea = (IProjectArea) requestProperties.get("projectArea"); //$NON-NLS-1$
        // An area that is already archived is not archived a second time, and the reply is still
        // 200, so repeating a DELETE gives the same result.
        if (!projectArea.isArchived()) {
            IProcessService processPeerService = (IProcessService) context.getPeerService(IProcessService.class);
            processPeerService.archiveProcessItem(projectArea);
        }
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Each sub-resource URL comes from makeProjectAreasURL with one path segment, such as "roles"
     * or "members". The isRdfLanguage flag controls whether the remote service provider lookup
     * runs.
     */
    protected static ProjectAreaRepresentation getProjectAreaRepresentation(IProjectArea projectArea, IRestServiceContext context, boolean isRdfLanguage) throws TeamRepositoryException {
        ProjectAreaRepresentation result = new ProjectAreaRepresentation();
        result.name = projectArea.getName();
        result.summary = getSummary(projectArea);
        result.description = getDescription(projectArea, context);
        result.archived = projectArea.isArchived();
        result.url = makeProjectAreasURL(projectArea, context);
        result.rolesUrl = makeProjectAreasURL(projectArea, "roles", context); //$NON-NLS-1$
        result.linksUrl = makeProjectAreasURL(projectArea, LINKS_SEGMENT, context);
        result.adminsUrl = makeProjectAreasURL(projectArea, "admins", context);  //$NON-NLS-1$
        result.membersUrl = makeProjectAreasURL(projectArea, "members", context);  //$NON-NLS-1$
        result.teamAreasUrl=makeProjectAreasURL(projectArea, "team-areas", context);  //$NON-NLS-1$
        // The three visibility flags are read through the ProjectArea implementation class, so the
        // IProjectArea passed in must be of that type.
        result.accessPublic = ((ProjectArea) projectArea).isInternalPublic();
        result.accessVisibleToAccessList = ((ProjectArea) projectArea).isInternalVisibleToAccessList();
        result.accessVisibleToMembers = ((ProjectArea) projectArea).isInternalVisibleToMembers();
        result.readAccessListUrl = makeProjectAreasURL(projectArea, "read-access-list", context);  //$NON-NLS-1$
        // The modified time is formatted with commons-httpclient's DateUtil, which gives the HTTP
        // date format.
        result.modified = DateUtil.formatDate(projectArea.modified());
        result.projectAdminsUrl=makeProjectAreasURL(projectArea, "project-admins", context);   //$NON-NLS-1$
        result.timelinesUrl=makeProjectAreasURL(projectArea, "timelines", context);  //$NON-NLS-1$
        result.historyUrl=makeProjectAreasURL(projectArea, "history", context); //$NON-NLS-1$
        result.accessContext = ((IProcessService) context.getPeerService(IProcessService.class)).getAccUriForProject(projectArea.getItemId().getUuidValue());
        // Any exception from the configuration management check leaves the flag false instead of
        // failing the whole representation.
        boolean configurationManagementEnabled = false;
        try {
            configurationManagementEnabled = ((IProcessService) context.getPeerService(IProcessService.class)).isConfigurationManagementEnabledForProject(projectArea);
        } catch (Exception e) {
        }
        result.configurationManagementEnabled = configurationManagementEnabled;

        if (isRdfLanguage)
        {
        	// The area name is the key: a provider matches only when its title equals this name
        	// exactly.
        	result.serviceProviders = getServiceProviders(context, result.name);        	
        	if (result.serviceProviders != null && result.serviceProviders.length > 0)
        	{
        		// The publisher is fetched once and the same object is shared by every provider.
        		// It may be null when the root services list no publisher.
        		ProjectAreaRepresentation.Publisher publisher = getPublish(context);
        		for (int i = 0; i < result.serviceProviders.length; i++)
        		{
        			result.serviceProviders[i].publisher = publisher;
        		}
        	}
        }    
        
        return result;
    }
    
    /**
     * getRepresentationStrings returns, in this order: the self URL, the escaped title, the same
     * URL again, and the icon URL. The preview sizes here have no unit, while the OSLC variant
     * below gives them in px.
     */
    protected CompactRenderingRepresentation getCompactRenderingRepresentation(IProjectArea projectArea, IRestServiceContext context, HttpServletRequest request) throws TeamRepositoryException 
	{
    	String[]	strings = getRepresentationStrings(projectArea, context);
        	
		CompactRenderingRepresentation rep = CompactRenderingUtil.createCompactRenderingRepresentation(strings[0], strings[1], strings[2], strings[3]);
		
		rep.smallPreview.preferred_width = "400"; //$NON-NLS-1$
		rep.smallPreview.preferred_height = "200"; //$NON-NLS-1$
		rep.smallPreview.initial_height = "125"; //$NON-NLS-1$
		
		return rep;
	}

	protected OslcCompactDocumentRepresentation getOslcCompactRepresentation(IProjectArea projectArea, IRestServiceContext context, HttpServletRequest request) throws TeamRepositoryException 
	{
    	String[]	strings = getRepresentationStrings(projectArea, context);
        	
		OslcCompactDocumentRepresentation rep = CompactRenderingUtil.createOslcCompactRepresentation(strings[0], strings[1], strings[2], strings[3]);
		
		rep.compact.smallPreview.preview.preferred_width = "400px"; //$NON-NLS-1$
		rep.compact.smallPreview.preview.preferred_height = "200px"; //$NON-NLS-1$
		rep.compact.smallPreview.preview.initial_height = "125px"; //$NON-NLS-1$
		
		return rep;
	}
	
	/**
	 * For example, with repository URL H and UUID U, both strings[0] and strings[2] become
	 * "H/process/project-areas/U".
	 */
	private String[] getRepresentationStrings(IProjectArea projectArea, IRestServiceContext context) 
	{
    	String[] strings = new String[4];

    	String hostURL = context.getRequestTeamRepositoryURL();
    	String projectAreaUUID = projectArea.getItemId().getUuidValue();

    	strings[0] = hostURL + PROJECT_AREAS_URI_PATH + projectAreaUUID;
    	// Escaping means a name containing & or < is written out as XML text rather than as
    	// markup.
    	strings[1] = XMLString.createFromPlainText(projectArea.getName()).getXMLText();  // ProjectArea.getName is plain text
    	strings[2] = hostURL + PROJECT_AREAS_URI_PATH + projectAreaUUID;
    	
    	if (projectArea.isInitialized())
    		strings[3] = hostURL + PROJECT_GIF_PATH;
    	else
    		strings[3] = hostURL + UNINITIALIZED_PROJECT_GIF_PATH;
    	
    	// This check runs after the initialized check, so an archived area gets the archived icon
    	// even when it is uninitialized.
    	if (projectArea.isArchived()) {
    		strings[3] = hostURL + ARCHIVED_PROJECT_GIF_PATH;
    	}
    			
		return strings;
	}

	
    /**
     * A null summary becomes "", so the representation never carries a null summary.
     */
    private static String getSummary(IProjectArea projectArea) {
        String summary = projectArea.getDescription().getSummary();
        if (summary == null) {
            summary = ""; //$NON-NLS-1$
        }
        return summary;
    }

    /**
     * The details content is copied into memory through IContentService and decoded as UTF-8. An
     * area with no details yields an empty description.
     */
    private static String getDescription(IProjectArea projectArea, IServiceContext context) throws TeamRepositoryException {
        String description = ""; //$NON-NLS-1$
        IContent content = projectArea.getDescription().getDetails();
        if (content != null) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ((IContentService) context.getPeerService(IContentService.class)).retrieveContent(content, outputStream);
            try {
                description = outputStream.toString("UTF-8"); //$NON-NLS-1$
            } catch (UnsupportedEncodingException e) {
                description = outputStream.toString();  // just use the default encoding and hope for the best
            }
        }
        return description;
    }

    /**
     * Boolean.parseBoolean treats a missing parameter as false and matches "true" in any letter
     * case, so only noredirect=true turns redirects off.
     */
    private boolean shouldRedirect(HttpServletRequest request) {
    	// should not redirect if the noredirect parameter is set
    	boolean prohibitRedirect = Boolean.parseBoolean(request.getParameter("noredirect"));
    	if (prohibitRedirect) {
    		return false;
    	}
    	// only redirect if the accept header contains "*/*"
    	String acceptHeader = request.getHeader("Accept");
    	if (acceptHeader != null && acceptHeader.contains("*/*")) {
    		return true;
    	}
    	return false;
    }
    
    /**
     * Any two-segment URI is accepted whatever its first segment is. A three-segment URI is
     * accepted only when it starts with "project-areas" and ends with a preview keyword.
     */
    public static boolean isResource(String[] segments) 
		{
    	if (segments.length == 2)
    		return true;
    	if (segments.length != 3 || !segments[0].equals("project-areas") || !isPreview(segments)) //$NON-NLS-1$
    		return false;
    	return true;
    }
		
		/**
		 * A failure to fetch the rootservices document propagates to the caller. A failure on one
		 * catalog is only logged, so the remaining catalogs are still searched. The result may be
		 * an empty array but is never null.
		 */
		private static ServiceProvider[] getServiceProviders(IRestServiceContext context, String name) 
				throws TeamRepositoryException 
		{
			final IAuthenticatingClientService authService = (IAuthenticatingClientService) context.getPeerService(IAuthenticatingClientService.class);			
            final String rootservicesUrl = context.getTeamRepositoryURL() + "/rootservices";  //$NON-NLS-1$
            Document doc = getXmlDocument(authService, rootservicesUrl);
            List<ServiceProviderCatalogEntry> providerUrls = getCatalogEntries(doc);

			List<ServiceProvider> providerList = new ArrayList<ServiceProvider>();
			for (ServiceProviderCatalogEntry entry : providerUrls)
			{
				try
				{
					ServiceProvider provider = getServiceProviderFromCatalog(authService, entry.getResourceUrl(), name);
					if (provider != null)
					{
						final String domain = entry.getNameSpace();
						// The entry's nameSpace holds a domain: for core entries it comes from the
						// catalog's domain resource, and for pre-core entries from
						// LinkTypes.PROVIDER_DOMAINS.
						provider.setServiceDomain(domain);
						providerList.add(provider);						
					}
				}
				catch (TeamRepositoryException e)
				{
					LOGGER.error(new StringBuilder("Can not find service provider in catalog: ") //$NON-NLS-1$
						.append(entry.getResourceUrl()).append(". Exception: ").append(e).toString()); //$NON-NLS-1$
				}
			}
			
			return providerList.toArray(new ServiceProvider[providerList.size()]);
		}

		/**
		 * Catalogs are ordered core first, then pre-core, keeping only the first entry for each
		 * tag. For example, if the core entries have tags T, T and the pre-core entries have tags
		 * T, U, the result is the first core T followed by the pre-core U.
		 */
		private static List<ServiceProviderCatalogEntry> getCatalogEntries(Document doc) throws TeamRepositoryException {
			Node descNode = XMLUtil.getElement(doc.getChildNodes(), "Description", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");//$NON-NLS-1$ //$NON-NLS-2$
			NodeList descChildNodes =  descNode.getChildNodes();
			List<ServiceProviderCatalogEntry> catalogEnties = new ArrayList<ServiceProviderCatalogEntry>();
			
			// The core catalogs listed in the root services document come first.
			catalogEnties.addAll(getCoreServicesProviderCatalogEntries(descChildNodes));
			
			// Remove duplicated service providers and the pre-core service providers
			// that mapped to same tag as a core service provider.
			catalogEnties = removeDuplicatedEntries(catalogEnties);
			List<ServiceProviderCatalogEntry> preCoreEntries = getPreCoreServicesProviderCatalogEntries(descChildNodes);
			for (ServiceProviderCatalogEntry entry : preCoreEntries) {
				if (!isDuplicatedServiceCatalogEntry(entry, catalogEnties)) {
					catalogEnties.add(entry);
				}
			}
			
			return catalogEnties;
		}

		/**
		 * Searches in three stages, and the first match wins: providers written inline in this
		 * catalog, then the provider documents this catalog references, then each nested catalog,
		 * searched recursively depth first.
		 */
		private static ServiceProvider getServiceProviderFromCatalog(IAuthenticatingClientService authService, String url,
			String name) throws TeamRepositoryException {
			Document doc = getXmlDocument(authService, url);
			List<String> serviceProviderRefs = new ArrayList<String>();
			List<String> catalogRefs = new ArrayList<String>();
			// getServiceProvider fills both reference lists as output parameters, and the later
			// stages read them.
			ServiceProvider serviceProvider = getServiceProvider(doc, name,
				serviceProviderRefs, catalogRefs);
			if (serviceProvider == null) {
				serviceProvider = getServiceProviderFromRefs(authService,
					serviceProviderRefs, name);
			}

			if (serviceProvider == null) {
				for (String catalogRef : catalogRefs) {
					serviceProvider = getServiceProviderFromCatalog(authService, catalogRef, name);
					if (serviceProvider != null)
						break;
				}
			}

			return serviceProvider;
		}
		
		/**
		 * Returns the first inline provider whose title matches. Along the way it collects
		 * provider and catalog references into the lists passed in. It returns null at once if the
		 * document has no ServiceProviderCatalog element.
		 */
		private static ServiceProvider getServiceProvider(Document catalog,
			String name, List<String> serviceProviderRefs, List<String> catalogRefs) {
			Node root = catalog.getDocumentElement();
			Node serviceProviderCatalog = XMLUtil.getElement(root.getChildNodes(),
				"ServiceProviderCatalog", "http://open-services.net/ns/core#"); //$NON-NLS-1$ //$NON-NLS-2$
			if (serviceProviderCatalog == null) {
				return null;
			}

			NodeList children = serviceProviderCatalog.getChildNodes();
			List<Node> serviceProviders = XMLUtil.getNodes(children, "serviceProvider", //$NON-NLS-1$
				"http://open-services.net/ns/core#"); //$NON-NLS-1$
			for (Node serviceProvider : serviceProviders) {
				String serviceProviderRef = XMLUtil.getAttributeValue(serviceProvider,
					"resource", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
				// A provider given as an rdf:resource reference is only recorded here; it is
				// fetched later by getServiceProviderFromRefs.
				if (serviceProviderRef != null) {
					serviceProviderRefs.add(serviceProviderRef);
				} else {
					Node providerNode = XMLUtil.getElement(serviceProvider
						.getChildNodes(), "ServiceProvider", "http://open-services.net/ns/core#"); //$NON-NLS-1$ //$NON-NLS-2$
					ServiceProvider provider = parseServiceProvider(providerNode, name);
					if (provider != null) {
						// Returning early means the nested catalog references below are not
						// collected, but the caller does not need them once a match has been
						// found.
						return provider;
					}
				}
			}

			// Nested catalogs are recorded as URLs, whether given by reference or inline through
			// rdf:about, and are fetched and searched later by the caller.
			List<Node> serviceProviderCatalogs = XMLUtil.getNodes(children,
				"serviceProviderCatalog", "http://open-services.net/ns/core#"); //$NON-NLS-1$ //$NON-NLS-2$
			for (Node serviceProviderCat : serviceProviderCatalogs) {
				String serviceProviderCatRef = XMLUtil.getAttributeValue(
					serviceProviderCat, "resource", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
				if (serviceProviderCatRef != null) {
					catalogRefs.add(serviceProviderCatRef);
				} else {
					Node providerCatalog = XMLUtil.getElement(serviceProviderCat
						.getChildNodes(), "ServiceProviderCatalog", "http://open-services.net/ns/core#"); //$NON-NLS-1$ //$NON-NLS-2$
					Node attributeNode = XMLUtil.getAttributeNode(providerCatalog, "about", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
					String url = attributeNode.getTextContent();
					if (url != null) {
						catalogRefs.add(url);
					}
				}
			}

			return null;
		}
		/**
		 * Each oslcCatalogs element can hold several ServiceProviderCatalog elements. A catalog
		 * missing a domain, a mapped tag or an rdf:about is skipped.
		 */
		private static List<ServiceProviderCatalogEntry> getCoreServicesProviderCatalogEntries(NodeList descChildNodes) throws TeamRepositoryException {
			List<ServiceProviderCatalogEntry> catalogEnties = new ArrayList<ServiceProviderCatalogEntry>();
			List<Node> catalogNodes = XMLUtil.getNodes(descChildNodes,
				"oslcCatalogs", "http://galbenia.net/xmlns/prod/jazz/discovery/1.0/");  //$NON-NLS-1$//$NON-NLS-2$
			if (catalogNodes != null && catalogNodes.size() > 0) {
				for (Node oslcCatalog : catalogNodes) {
					List<Node> innerServiceProviderCatalogs = XMLUtil.getNodes(oslcCatalog
						.getChildNodes(), "ServiceProviderCatalog", "http://open-services.net/ns/core#"); //$NON-NLS-1$ //$NON-NLS-2$
					for (Node innerServiceProviderCatalogNode : innerServiceProviderCatalogs) {
						ServiceProviderCatalogEntry entry = parseServiceProviderCatalogV2Entry(innerServiceProviderCatalogNode);
						if (entry == null) {
							continue;
						}
						catalogEnties.add(entry);
					}
				}				
			}
			return catalogEnties;
		}
		
		/**
		 * Walks the parallel arrays PROVIDERS, PROVIDER_NAMESPACES and PROVIDER_DOMAINS by the
		 * same index, so the second and third must be at least as long as PROVIDERS. Only the
		 * first element found for each tag is used.
		 */
		private static List<ServiceProviderCatalogEntry> getPreCoreServicesProviderCatalogEntries(
			NodeList descriptionNodeChildren) {
			List<ServiceProviderCatalogEntry> catalogEnties = new ArrayList<ServiceProviderCatalogEntry>();
			String[] tagNames = LinkTypes.PROVIDERS;
			String[] namesSpaces = LinkTypes.PROVIDER_NAMESPACES;
	
			for (int i = 0; i < tagNames.length; i++) {
				String tagName = tagNames[i];
				String namespace = namesSpaces[i];
				Node serviceProviderCatalog = XMLUtil.getElement(
					descriptionNodeChildren, tagName, namespace);
				if (serviceProviderCatalog != null) {
					Node serviceProviderResourceNode = XMLUtil.getAttributeNode(
						serviceProviderCatalog, "resource", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
					String serviceProviderResource = serviceProviderResourceNode
						.getTextContent();
					catalogEnties.add(new ServiceProviderCatalogEntry(tagName,
						LinkTypes.PROVIDER_DOMAINS[i], serviceProviderResource));
				}
			}
			return catalogEnties;
		}

		/**
		 * Holds one catalog source. tagName is the pre-core tag used as the key for removing
		 * duplicates, nameSpace holds the domain given to the provider, and resourceUrl is the
		 * catalog document to fetch.
		 */
		private static class ServiceProviderCatalogEntry {
			private String tagName;
			private String nameSpace;
			private String resourceUrl;

			private ServiceProviderCatalogEntry(String tagName, String nameSpace,
				String resourceUrl) {
				super();
				this.tagName = tagName;
				this.nameSpace = nameSpace;
				this.resourceUrl = resourceUrl;
			}

			public String getTagName() {
				return tagName;
			}

			public String getNameSpace() {
				return nameSpace;
			}

			public String getResourceUrl() {
				return resourceUrl;
			}

		}
		
		/**
		 * The comparison with the title is exact and case-sensitive. A provider with no details
		 * resource or no rdf:about is rejected. The publisher is left null here and set later by
		 * getProjectAreaRepresentation.
		 */
		private static ServiceProvider parseServiceProvider(Node node, String name) {
			NodeList children = node.getChildNodes();
			Node titleNode = XMLUtil.getElement(children, "title", "http://purl.org/dc/terms/");//$NON-NLS-1$ //$NON-NLS-2$
			String title = titleNode.getFirstChild().getTextContent();
			if (!name.equals(title)) {
				return null;
			}		
			Node detailsNode = XMLUtil.getElement(children, "details", "http://open-services.net/ns/core#");//$NON-NLS-1$ //$NON-NLS-2$
			String detailsUrl = XMLUtil.getAttributeValue(detailsNode, "resource", //$NON-NLS-1$
				"http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$
			String servicesUrl = XMLUtil.getAttributeValue(node, "about", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
			if (detailsUrl == null || servicesUrl == null) {				
				return null;
			}
			
			return new ServiceProvider(servicesUrl, detailsUrl, null);
		}
		
		private static ServiceProvider getServiceProviderFromRefs(
			IAuthenticatingClientService authService,
			List<String> serviceProviderRefs, String name) throws TeamRepositoryException {
			// Each reference is fetched in turn until one matches. A fetch failure throws and
			// stops the rest of this loop; getServiceProviders then logs it against the whole
			// catalog.
			for (String serviceProviderRef : serviceProviderRefs) {
				Node rootNode = getXmlDocument(authService, serviceProviderRef)
					.getDocumentElement();
				Node provider = XMLUtil.getElement(rootNode.getChildNodes(),
					"ServiceProvider", "http://open-services.net/ns/core#"); //$NON-NLS-1$ //$NON-NLS-2$
				if (provider != null) {
					ServiceProvider serviceProvider = parseServiceProvider(provider, name);
					if (serviceProvider != null) {
						return serviceProvider;
					}
				}
			}

			return null;
		}
		
		private static ServiceProviderCatalogEntry parseServiceProviderCatalogV2Entry(
				Node serviceProviderCatalogNode) {
				Node domainNode = XMLUtil.getElement(serviceProviderCatalogNode.getChildNodes(),
						"domain", "http://open-services.net/ns/core#");	//$NON-NLS-1$ //$NON-NLS-2$
				if (domainNode == null)
					return null;
				Node domainResourceAttributNode = XMLUtil.getAttributeNode(domainNode,
						"resource", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
				if (domainResourceAttributNode == null)
					return null;
				String domain = domainResourceAttributNode.getTextContent();
				// A core catalog whose domain has no pre-core tag mapping yields null, so it never
				// becomes an entry.
				String tagName = LinkTypes.getMappedPreCoreTagName(domain);
				if (tagName == null)
					return null;
				Node aboutAttributNode = XMLUtil.getAttributeNode(
					serviceProviderCatalogNode, "about", "http://www.w3.org/1999/02/22-rdf-syntax-ns#"); //$NON-NLS-1$ //$NON-NLS-2$
				if (aboutAttributNode == null)
					return null;
				String about = aboutAttributNode.getTextContent();
				return new ServiceProviderCatalogEntry(tagName, domain, about);
		}
		
		/**
		 * Entries count as duplicates by tag name alone, so two entries with different URLs but
		 * the same tag are treated as the same.
		 */
		private static boolean isDuplicatedServiceCatalogEntry(ServiceProviderCatalogEntry entry,
				List<ServiceProviderCatalogEntry> existedEnties) {
				for (ServiceProviderCatalogEntry existedEntry : existedEnties) {
					if (entry.getTagName().equals(existedEntry.getTagName()))
						return true;
				}
				return false;
		}
		
		/**
		 * Keeps the first entry for each tag and preserves the original order.
		 */
		private static List<ServiceProviderCatalogEntry> removeDuplicatedEntries(
				List<ServiceProviderCatalogEntry> catalogEnties) {
				List<ServiceProviderCatalogEntry> existedCatalogs = new ArrayList<ServiceProviderCatalogEntry>();
				for (ServiceProviderCatalogEntry entry : catalogEnties) {
					if (!isDuplicatedServiceCatalogEntry(entry, existedCatalogs)) {
						existedCatalogs.add(entry);
					}
				}
				return existedCatalogs;
		}
		
		private static Document getXmlDocument(
			IAuthenticatingClientService authService, String url) throws TeamRepositoryException {
			HttpGet request = new HttpGet(url);
			request.addHeader("OSLC-Core-Version", "2.0"); //$NON-NLS-1$ //$NON-NLS-2$
			request.addHeader("Accept", "application/xml"); //$NON-NLS-1$ //$NON-NLS-2$ 

			URI uri = request.getURI();
			// java.net.URI reports port -1 when the URL has no explicit port.
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

			IClientResponse clientResponse = null;
			try {
				clientResponse = authService.sendWithResponse(host, request, false);
				HttpResponse response = clientResponse.getResponse();
				if (response == null) {
					throw new TeamRepositoryException(NLS.bind(
						Messages.getClientString("ProjectAreasResource.7"), url)); //$NON-NLS-1$
				}

				int status = response.getStatusLine().getStatusCode();
				if (status == HttpServletResponse.SC_OK) {
					// The response body is parsed before the finally block closes the client
					// response, so the document is fully read while the connection is still open.
					return XMLUtil.getXmlDocument(response.getEntity().getContent());
				}

				throw new TeamRepositoryException(NLS.bind(
					Messages.getClientString("ProjectAreasResource.8"), url, Integer.valueOf(status))); //$NON-NLS-1$
			} catch (Exception e) {
				throw new TeamRepositoryException(e);
			} finally {
				try {
					if (clientResponse != null) {
						clientResponse.close();
					}
				} catch (IOException e) {
				}
			}
		}
		
		/**
		 * Returns null when the root services list no publisher service, when the about service
		 * cannot be loaded, or when any exception occurs, so the RDF representation is still built
		 * without a publisher. The title fills both the title and lable fields.
		 */
		private static Publisher getPublish(IRestServiceContext context){
			try{
				final String rootservicesUrl = context.getTeamRepositoryURL() + "/rootservices";  //$NON-NLS-1$
				RootServicesUtil rootServicesUtil = RootServicesUtil.instance(rootservicesUrl);
				final String applicationAboutService = rootServicesUtil.getService("http://open-services.net/ns/core#", "publisher");//$NON-NLS-1$ //$NON-NLS-2$
				
				if(applicationAboutService == null){	
					return null;				
				}
				AboutServicesUtil aboutServicesUtil = AboutServicesUtil.instance(applicationAboutService);
				if (aboutServicesUtil == null) {
					return null;
				}
				Publisher publisher = new Publisher();
				publisher.title = aboutServicesUtil.getTitle();
				publisher.lable = aboutServicesUtil.getTitle();
				publisher.identifier = aboutServicesUtil.getIdentifier();
				publisher.icon = aboutServicesUtil.getIcon();
				publisher.url = applicationAboutService;
				
				return publisher;
				
			}
			catch (Exception e){
				return null;
			}			
		}
	
}
