/*
 * Answers OSLC SCM HTTP requests: service() dispatches GET and HEAD to performGetOrHead and REPORT
 * to performReport, and answers every other method with an error. Paths are resolved to proxies
 * through IScmRestService2.lookup. Results go back as JSON properties, compact renderings, an HTML
 * redirect page, raw file bytes, or an XML service catalog listing project areas. A REPORT on a
 * collection name such as "changeSet" turns query parameters into search criteria and runs a
 * search operation. The parameter map is consumed as it moves through computeRequestMaxSize,
 * computeOrderBy, setNameFilter and the criteria builders, so later steps never see keys that
 * earlier steps removed.
 */
package com.ibm.team.filesystem.service.internal.oslc;

import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IOslcScmService;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.foundation.common.util.IMemento;
import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.internal.util.LocationUtil;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.internal.registry.ExtensionServiceRegistry;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IBaselineSearchCriteria;
import com.ibm.team.scm.common.dto.IBaselineSetSearchCriteria;
import com.ibm.team.scm.common.dto.IChangeSetSearchCriteria;
import com.ibm.team.scm.common.dto.IComponentSearchCriteria;
import com.ibm.team.scm.common.dto.IOrderedSearchCriteria;
import com.ibm.team.scm.common.dto.IWorkspaceSearchCriteria;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.RequestType;
import com.ibm.team.scm.common.internal.rest.ResourceProperties;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyName;
import com.ibm.team.scm.common.internal.rest.ResourceProperties.PropertyValue;
import com.ibm.team.scm.common.internal.rest.ScmRestService2PathHelper;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.content.ContentHttpUtil;
import com.ibm.team.scm.service.internal.oslc.compactrenderer.CompactRenderer;
import com.ibm.team.scm.service.internal.rest.ChangeSetProxy;
import com.ibm.team.scm.service.internal.rest.JazzProxy;
import com.ibm.team.scm.service.internal.rest.ScmParserState;
import com.ibm.team.scm.service.internal.rest.VersionableProxy;
import com.ibm.team.scm.service.internal.rest.search.GenericRestSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.RestBaselineSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.RestChangeSetSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.RestComponentSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.RestSnapshotSearchOperation;
import com.ibm.team.scm.service.internal.rest.search.RestWorkspaceSearchOperation;
import com.ibm.team.scm.service.internal.webui.IScmWebUiRedirectorService;
import com.ibm.team.scm.service.internal.webui.ScmWebUIRedirector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * An implementation of the OSLC SCM service
 */
public class OslcScmService extends AbstractScmService implements
		IOslcScmService {

	/**
	 * Separator between the fields of an item-spec value, split in setItemSpec.
	 */
	private static final String COMMA = ",";

	/**
	 * Used to join "oslc-scm" and the catalog file name in getServiceCatalogURL.
	 */
	private static final String SLASH = "/";
	/**
	 * Leading prefixes on an oslc.orderBy value: PLUS gives ascending order and MINUS gives
	 * descending order (see computeOrderBy).
	 */
	private static final String PLUS = "+";
	private static final String MINUS = "-";

	/**
	 * Both the bare and the ".xml" path are answered with the service catalog, and CATALOG_XML is
	 * also the last segment of the catalog's own rdf:about URL.
	 */
	private static final String CATALOG = "catalog";
	private static final String CATALOG_XML = "catalog.xml";

	/**
	 * Namespace prefix and URL pairs declared on the catalog root by createServiceCatalog; the
	 * qualified element names below are built as prefix + ":" + local name.
	 */
	private static final String DC_PREFIX = "dcterms"; //$NON-NLS-1$
	private static final String DC_URL = "http://purl.org/dc/terms/"; //$NON-NLS-1$

	private static final String DC_TITLE = DC_PREFIX + ":" + "title";

	private static final String RDF_PREFIX = "rdf"; //$NON-NLS-1$
	private static final String RDF_URL = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	private static final String RDF_ABOUT = RDF_PREFIX + ":" + "about"; //$NON-NLS-1$
	private static final String RDF_RESOURCE = RDF_PREFIX + ":" + "resource"; //$NON-NLS-1$

	private static final String OSLC_DISC_PREFIX = "oslc_disc"; //$NON-NLS-1$
	private static final String OSLC_DISC_URL = "http://open-services.net/xmlns/discovery/1.0/"; //$NON-NLS-1$

	private static final String OSLC_DISC_SERVICE_PROVIDER_CATALOG = OSLC_DISC_PREFIX
			+ ":" + "ServiceProviderCatalog";
	private static final String OSLC_DISC_ENTRY = OSLC_DISC_PREFIX + ":"
			+ "entry";
	private static final String OSLC_DISC_SERVICE_PROVIDER = OSLC_DISC_PREFIX
			+ ":" + "ServiceProvider";
	private static final String OSLC_DISC_DETAILS = OSLC_DISC_PREFIX + ":"
			+ "details";
	private static final String OSLC_DISC_SERVICES = OSLC_DISC_PREFIX + ":"
			+ "services";

	/**
	 * Prefix for the consumer-registry reference written into each project area entry of the
	 * catalog.
	 */
	private static final String JP_PREFIX = "jp"; //$NON-NLS-1$
	private static final String JP_URL = "http://galbenia.net/xmlns/prod/jazz/process/1.0/"; //$NON-NLS-1$

	private static final String JP_CONSUMER_REGISTRY = JP_PREFIX + ":"
			+ "consumerRegistry"; //$NON-NLS-1$

	/**
	 * Maps items to URI paths, with file items given the extra "id/" segment. createReportResult
	 * uses it to turn each search match into a path that lookup can resolve.
	 */
	ScmRestService2PathHelper pathHelper = null; // computed in constructor

	/**
	 * Maps a collection's URL segment (for example "changeSet") to its CollectionKind, so
	 * performReport can tell a collection query from a path to a single resource.
	 */
	Map<String, OslcScmService.CollectionKind> collectionKinds;

	/**
	 * Builds the path helper and fills collectionKinds with one entry per CollectionKind constant,
	 * keyed by the constant's name field rather than the enum name. For example, "ws" maps to WS
	 * and "changeSet" maps to CHANGE_SET.
	 */
	public OslcScmService() throws Exception {
		// path helper config for this particular service
		if (pathHelper == null) {
			// The map is sized for its single extra mapping.
			Map<IItemType, String> additionalMapping = new HashMap<IItemType, String>(
					1);
			additionalMapping.put(IFileItem.ITEM_TYPE, "id/"); //$NON-NLS-1$
			pathHelper = new ScmRestService2PathHelper(additionalMapping);
		}
		collectionKinds = new HashMap<String, OslcScmService.CollectionKind>();
		EnumSet<OslcScmService.CollectionKind> allKinds = EnumSet
				.allOf(OslcScmService.CollectionKind.class);
		for (OslcScmService.CollectionKind kind : allKinds) {
			this.collectionKinds.put(kind.name, kind);
		}
	}

	/**
	 * Entry point for every request. It resolves the method name to HTTP_METHODS and routes it,
	 * then maps failures to error responses: parser failures become 400 and any other exception
	 * goes through respondException.
	 */
	public final void service(String method, String uriString,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Upper-casing with a fixed English locale lets a lowercase "get" match the enum name,
		// whatever the server's default locale case rules are.
		method = method.toUpperCase(Locale.ENGLISH);

		OslcScmService.HTTP_METHODS methodId = null;
		try {
			// valueOf throws IllegalArgumentException for any name not in HTTP_METHODS, and that
			// case is answered with 400 instead of reaching the switch.
			methodId = OslcScmService.HTTP_METHODS.valueOf(method);
		} catch (IllegalArgumentException e) {
			// Unrecognized method
			respondUnrecognizedMethod(request, response);
			return;
		}

		try {
			switch (methodId) {
			case GET:
			case HEAD:
				// GET and HEAD share one path; the flag is true only for GET and decides whether
				// file content bytes are streamed.
				performGetOrHead(uriString,
						HTTP_METHODS.GET.equals(methodId), request, response);
				break;
			case REPORT:
				performReport(uriString, request, response);
				break;
			// Recognised methods without a handler here (OPTIONS, POST, PUT, DELETE, TRACE) get
			// 501.
			default:
				respondNyiMethod(request, response);
			}
		} catch (ScmParserState.ParserException e) {
			ContentHttpUtil.serializeError(request, response,
					getRequestRepositoryURL(),
					HttpServletResponse.SC_BAD_REQUEST, "bad request");
		} catch (Exception e) {
			// Exceptions rethrown by performGetOrHead and performReport after logging end up here.
			respondException(request, response, e);
		}
	}

	/**
	 * Logs the exception with its stack trace at warn level, then has ContentHttpUtil build the
	 * error response from the exception itself.
	 */
	protected void respondException(HttpServletRequest request,
			HttpServletResponse response, Exception e) throws IOException {
		getLog().warn(Messages.getString("OslcScmService.UNHANDLED"), e);
		ContentHttpUtil.serializeError(request, response,
				getRequestRepositoryURL(), e);
	}

	/**
	 * Sends 501 with no message body.
	 */
	private void respondNyiMethod(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		ContentHttpUtil.sendError(response,
				HttpServletResponse.SC_NOT_IMPLEMENTED, null);
	}

	/**
	 * Used when a path or a compareWith URI does not resolve to any proxy.
	 */
	private void respondNotFound(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		ContentHttpUtil.serializeError(request, response,
				getRequestRepositoryURL(), HttpServletResponse.SC_NOT_FOUND,
				"not found");
	}

	/**
	 * Same 400 response shape as a parser failure in service().
	 */
	private void respondUnrecognizedMethod(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		ContentHttpUtil.serializeError(request, response,
				getRequestRepositoryURL(),
				HttpServletResponse.SC_BAD_REQUEST, "bad request");
	}

	/**
	 * Implement the get method
	 * 
	 * @param uriString
	 *            The URL path after 'oslc-scm'
	 * @throws Exception
	 */
	private void performGetOrHead(String uriString, boolean isGet,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		// The license check runs first, so an unlicensed caller fails before any lookup or catalog
		// query.
		assertLicense("com.ibm.team.scm.readaccess.general");
		IScmRestService2 rest2 = getScmRestService2();
		// The configured maximum file length for web diffs is handed to the property helper, which
		// uses it when computing proxy properties.
		Long maxDiffLengthConfigValue = getLongConfigProperty("max.file.length.for.web.diff"); //$NON-NLS-1$;
		IScmRestService2.ProxyPropertyHelper pph = new FsHelperProxy(
				OslcScmService.this, pathHelper, maxDiffLengthConfigValue,
				getLog());
		PropertyResult result = null;
		try {
			// Trimming lets "catalog/" and "catalog.xml/" match the catalog paths too.
			String path = HttpUtil.trimTrailingSlash(uriString);
			// The catalog is not an item, so it is checked before lookup, which would not resolve
			// it.
			if (CATALOG.equals(path) || CATALOG_XML.equals(path)) {
				respondServiceCatalog(request, response);
				return;
			}

			// lookup returns null when no resource matches the path, which becomes 404.
			IJazzProxy p = rest2.lookup(path);
			if (p == null) {
				respondNotFound(request, response);
				return;
			}

			// logic from the REST service:
			if (RequestType.CONTENT == p.getRequestType()) {
				handleContentRequest(p, isGet, request, response);
				return;
			} else if (preferWebUI(request) && p instanceof ChangeSetProxy) {
				// We are only redirecting change set requests at this point.
				redirectToWebUi((ChangeSetProxy) p, request, response);
				return;
			} else {
				String queryString = request.getQueryString();
				// Non-content proxies are treated as JazzProxy instances; the item may be null,
				// and then compact rendering is skipped.
				IItem item = ((JazzProxy) p).getItem();
				if (null != item) {
					IItemType itemType = item.getItemType();
					// The query string is part of the location so that compact preview detection
					// can see it.
					Location itemLocation = Location.itemLocation(item,
							getRequestRepositoryURL(), queryString, null);
					CompactRenderingKind k = getCompactRenderingKind(p,
							itemLocation, itemType, queryString, request);
					// A null kind means neither compact form applies, so the request falls through
					// to the property response.
					if (null != k) {
						respondCompactRendering(k, itemLocation, item, request,
								response);
						return;
					}
				}
				// The query string shapes which properties the proxy returns through the helper.
				result = p.getOslcScmProperties(queryString, pph);
				response.setStatus(HttpServletResponse.SC_OK);
				serialize(result, request, response);
			}
			return;
		} catch (Exception ex) {
			// The failure is logged at error level and then rethrown unchanged, so service() still
			// writes the error response.
			String message = ex.getMessage();
			String reportMessage = NLS.bind(
					Messages.getString("OslcScmService.GET_FAILED"), message);
			getLog().error(reportMessage, ex);
			throw (ex);
		}
	}

	/**
	 * An explicit compact-rendering content type in the request wins. Otherwise CompactRenderer
	 * decides from the location and item type whether a compact preview is wanted, and null is
	 * returned when neither applies.
	 */
	private CompactRenderingKind getCompactRenderingKind(IJazzProxy p,
			Location itemLocation, IItemType itemType, String queryString,
			HttpServletRequest request) throws TeamRepositoryException {
		CompactRenderingKind result = null;

		if (CompactRenderer.isContentTypeJazzCompactRendering(request)) {
			result = CompactRenderingKind.COMPACT_RENDERING;
		} else {
			// preview?
			boolean isCompactPreview = CompactRenderer.isCompactPreview(
					itemLocation, itemType);

			if (isCompactPreview) {
				result = CompactRenderingKind.COMPACT_PREVIEW;
			}
		}

		return result;
	}

	/**
	 * Hands the item to CompactRenderer in the chosen form. IOExceptions are wrapped as
	 * TeamRepositoryException so callers only deal with repository exceptions.
	 */
	private void respondCompactRendering(CompactRenderingKind kind,
			Location loc, IItem item, HttpServletRequest request,
			HttpServletResponse response) throws TeamRepositoryException {
		CompactRenderer cr = new CompactRenderer(getScmService());
		try {
			switch (kind) {
			case COMPACT_PREVIEW:
				cr.serializeCompactPreview(request, response, loc, item, this);
				break;
			case COMPACT_RENDERING:
				cr.serialize(request, response, loc, item, this);
				break;
			// With only two CompactRenderingKind constants, both handled above, this branch writes
			// nothing.
			default:
				break;
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}

	}

	/**
	 * Asks the redirector service for the web UI URL of the change set within its workspace, then
	 * writes an HTML meta-refresh page to that URL instead of sending an HTTP redirect status.
	 */
	private void redirectToWebUi(ChangeSetProxy changeSetProxy,
			HttpServletRequest request, HttpServletResponse response)
			throws TeamRepositoryException {
		IScmWebUiRedirectorService redirector = getScmWebUiRedirectorService();
		IWorkspace workspace = changeSetProxy.getWs();
		String newURL = redirector.computeChangeSetWebUiUrl(
				changeSetProxy.getChangeSet(), workspace, null);
		metaForwardToWebUI(newURL, response);
	}

	/**
	 * Fetches the redirector from the extension registry, keyed by the interface and the
	 * ScmWebUIRedirector class.
	 */
	private IScmWebUiRedirectorService getScmWebUiRedirectorService()
			throws TeamRepositoryException {
		return (IScmWebUiRedirectorService) ExtensionServiceRegistry.INSTANCE
				.getExtensionService(IScmWebUiRedirectorService.class,
						ScmWebUIRedirector.class);
	}

	/**
	 * The whole catalog is built before the content type and the 200 status are set, so a failure
	 * in the project area query leaves the response untouched for the error handler.
	 */
	private void respondServiceCatalog(HttpServletRequest request,
			HttpServletResponse response) throws TeamRepositoryException {
		XMLMemento xml = createServiceCatalog();
		try {
			ServerHttpUtil.setContentType(HttpUtil.MediaType.XML,
					HttpUtil.CharsetEncoding.UTF8, response);
			response.setStatus(HttpServletResponse.SC_OK);
			xml.save(response.getWriter());
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Builds the ServiceProviderCatalog root with four namespace declarations, an rdf:about naming
	 * its own URL and a title, and then adds one entry per project area.
	 */
	private XMLMemento createServiceCatalog() throws TeamRepositoryException {
		XMLMemento xml = XMLMemento.createWriteRoot(OSLC_DISC_SERVICE_PROVIDER_CATALOG);

		xmlns(xml, OSLC_DISC_PREFIX, OSLC_DISC_URL);
		xmlns(xml, DC_PREFIX, DC_URL);
		xmlns(xml, JP_PREFIX, JP_URL);
		xmlns(xml, RDF_PREFIX, RDF_URL);

		rdfAbout(xml, getServiceCatalogURL());
		rdfLiteral(xml, DC_TITLE,
				Messages.getString("OslcScmService.SERVICE_CATALOG_TITLE"));

		addProjectAreaServiceProviders(xml);

		return xml;
	}

	/**
	 * Namespace declarations are written as plain xmlns:prefix attributes on the element.
	 */
	private void xmlns(IMemento xml, String prefix, String namespaceURL) {
		xml.putString("xmlns:" + prefix, namespaceURL);
	}

	private void rdfAbout(IMemento xml, String url) {
		xml.putString(RDF_ABOUT, url);
	}

	/**
	 * Creates the property element with a typed child inside it and returns the inner child, so
	 * the caller adds properties to the nested resource. For example, entry and ServiceProvider
	 * produce an oslc_disc:entry element wrapping an oslc_disc:ServiceProvider element.
	 */
	private IMemento rdfInlineResource(IMemento xml, String property,
			String resourceType) {
		return xml.createChild(property).createChild(resourceType);
	}

	/**
	 * A literal property is a child element holding the value as text.
	 */
	private void rdfLiteral(IMemento xml, String property, String value) {
		xml.createChild(property).putTextData(value);
	}

	/**
	 * A reference property is an empty child element whose rdf:resource attribute holds the URL.
	 */
	private void rdfReference(IMemento xml, String property, String url) {
		xml.createChild(property).putString(RDF_RESOURCE, url);
	}

	/**
	 * Appends "oslc-scm/catalog.xml" straight onto the request's repository URL.
	 */
	private String getServiceCatalogURL() {
		return new StringBuilder().append(getRequestRepositoryURL())
				.append("oslc-scm").append(SLASH).append(CATALOG_XML)
				.toString();
	}

	/**
	 * Runs the project area query inside a transaction from ITransactionService and adds a catalog
	 * entry for each project area the query returns.
	 */
	private void addProjectAreaServiceProviders(final IMemento xml)
			throws TeamRepositoryException {
		((ITransactionService) getService(ITransactionService.class))
				.runInTransaction(true, new ITransactionRunnable<Object>() {
					public Object run() throws TeamRepositoryException {
						BaseProjectAreaQueryModel.ProjectAreaQueryModel projectModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
						IItemQuery query = (IItemQuery) IItemQuery.FACTORY
								.newInstance(projectModel);
						// Archived project areas and ones that are not yet initialized are left
						// out of the catalog.
						IPredicate processAreas = projectModel.archived()
								._isFalse()
								._and(projectModel.isInitialized()._isTrue());
						query.filter(processAreas);
						// distinct keeps the query from returning the same project area twice,
						// which would produce duplicate entries.
						query.distinct();
						IItemQueryResult r = getQueryService().queryItems(
								query, IServerQueryService.EMPTY_PARAMETERS);
						// ensure that the result is closed
						try {
							// The query yields handles only, so the full items are fetched through
							// an iterator to read names and ids.
							IItemHandle[] handles = r.toHandleArray();
							IItemServiceIterator projectFetchIterator = ItemServiceIteratorFactory.INSTANCE
									.createFetchItemsIterator(
											getRepositoryItemServiceForScm(),
											handles, null);

							while (projectFetchIterator.hasNext()) {
								// The cast holds because the query is built on the project area
								// query model.
								IProjectArea projectArea = (IProjectArea) projectFetchIterator
										.next();
								addProjectAreaEntry(xml, projectArea);
							}

						} finally {
							// The query result is closed even if fetching or adding entries
							// throws.
							r.close();
						}

						return null;
					}
				});
	}

	/**
	 * Writes one ServiceProvider entry holding the project area name as title, a details link to
	 * the project area, a fixed services reference, and a consumer-registry link to the project
	 * area URL plus "/links".
	 */
	private void addProjectAreaEntry(final IMemento xml,
			IProjectArea projectArea) {
		IMemento provider = rdfInlineResource(xml, OSLC_DISC_ENTRY,
				OSLC_DISC_SERVICE_PROVIDER);
		rdfLiteral(provider, DC_TITLE, projectArea.getName());
		rdfReference(provider, OSLC_DISC_DETAILS,
				getProjectAreaURL(projectArea));
		rdfReference(provider, OSLC_DISC_SERVICES,
				"http://example.com/cmm/oslc-scm2/services.xml");
		rdfReference(provider, JP_CONSUMER_REGISTRY,
				getConsumerRegistryURL(projectArea));
	}

	/**
	 * Builds the repository URL plus "process/project-areas/" plus the project area's UUID string.
	 */
	private String getProjectAreaURL(IProjectAreaHandle projectArea) {
		return new StringBuilder()
				.append(getRequestRepositoryURL())
				.append("process/project-areas/")
				.append(projectArea.getItemId().getUuidValue())
				.toString();
	}

	/**
	 * The consumer registry is the project area URL with "/links" appended.
	 */
	private String getConsumerRegistryURL(IProjectAreaHandle projectArea) {
		return new StringBuilder()
				.append(getProjectAreaURL(projectArea))
				.append("/links")
				.toString();
	}

	/**
	 * Fetch the IScmRestService2 service
	 * 
	 * @return The service
	 */
	private IScmRestService2 getScmRestService2() {
		return (IScmRestService2) getService(IScmRestService2.class);
	}

	/**
	 * Reads the report specification from the JSON request body and builds a PropertyRequest from
	 * its "propertyRequest" member. With no body it uses an empty JSON object.
	 */
	private void performReport(String uri, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		JSONObject reportSpec;
		// A body whose length the servlet reports as -1 (unknown) is treated as empty, just like a
		// zero-length body.
		if (request.getContentLength() > 0) {
			BufferedReader requestInputStream = request.getReader();
			try {
				reportSpec = JSONObject.parse(requestInputStream);
			} finally {
				// The reader is closed even when JSON parsing fails.
				requestInputStream.close();
			}
		} else {
			reportSpec = new JSONObject();
		}
		PropertyRequest propertyRequest;
		propertyRequest = new PropertyRequest(
				(JSONObject) reportSpec.get("propertyRequest"));
		performReport(uri, request, reportSpec, propertyRequest, response);
	}

	/**
	 * Resolves the path as a collection query or as a single resource, computes the
	 * PropertyResult, and writes it with status 200. Failures are logged and rethrown to
	 * service().
	 */
	private void performReport(String uriString, HttpServletRequest request,
			JSONObject reportSpec, PropertyRequest propertyRequest,
			HttpServletResponse response) throws Exception {
		try {
			assertLicense("com.ibm.team.scm.readaccess.general");
			IScmRestService2 rest2 = getScmRestService2();
			Long maxDiffLengthConfigValue = getLongConfigProperty("max.file.length.for.web.diff"); //$NON-NLS-1$;
			IScmRestService2.ProxyPropertyHelper pph = new FsHelperProxy(
					OslcScmService.this, pathHelper, maxDiffLengthConfigValue,
					getLog());
			PropertyResult result = null;
			String path = HttpUtil.trimTrailingSlash(uriString);
			// Exact match on the trimmed path, for example "changeSet" or "changeSet/" gives
			// CHANGE_SET; any other path is looked up as a resource.
			OslcScmService.CollectionKind kind = collectionKinds.get(path);
			if (kind != null) {
				result = performReportQuery(kind, request, propertyRequest, pph,
						response);
			} else {
				IJazzProxy p = rest2.lookup(path);
				if (p == null) {
					respondNotFound(request, response);
					return;
				}
				// Logic from REST service:
				String reportKind = (String) reportSpec.get("reportKind"); //$NON-NLS-1$
				// A "compare" report needs a second resource named by "compareWith"; any other or
				// missing reportKind returns the resource's own properties.
				if ("compare".equals(reportKind)) { //$NON-NLS-1$
					String otherUri = (String) reportSpec.get("compareWith"); //$NON-NLS-1$
					// The compareWith value goes to lookup as given, without trailing-slash
					// trimming.
					IJazzProxy other = rest2.lookup(otherUri);
					if (other == null) {
						respondNotFound(request, response);
						return;
					}
					result = rest2.compare(p, other, propertyRequest, pph);
				} else {
					result = rest2.getProperties(p, propertyRequest, pph);
				}
			}
			response.setStatus(HttpServletResponse.SC_OK);
			serialize(result, request, response);
		} catch (Exception ex) {
			String message = ex.getMessage();
			String reportMessage = NLS.bind(
					Messages.getString("OslcScmService.REPORT_FAILED"), message);
			getLog().error(reportMessage, ex);
			throw (ex);
		}
	}

	/**
	 * Returns true when any Accept header contains the media type's string form anywhere in it.
	 * Quality values are not parsed, so even a low-weighted listing counts as a match.
	 */
	private static boolean detectShouldUseMediaType(HttpServletRequest request,
			HttpUtil.MediaType mediaType) {
		Enumeration headers = request.getHeaders("Accept");
		String mediaTypeString = mediaType.toString();
		while (headers.hasMoreElements()) {
			String header = (String) headers.nextElement();
			int index = header.indexOf(mediaTypeString);
			if (index >= 0) { // found a match
				return true;
			}
		}
		return false;
	}

	/**
	 * Set the response based on request media type; only JSON is written.
	 * 
	 * @param result
	 * @param request
	 * @param response
	 * @throws IOException
	 */
	private void serialize(PropertyResult result, HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		// The JSON body is written only when no Accept header mentions the XML media type. The
		// writer is flushed and closed either way, and errors while closing are ignored.
		Writer outputStreamWriter = response.getWriter();
		try {
			if (!detectShouldUseMediaType(request, HttpUtil.MediaType.XML)) {
				response.setContentType(HttpUtil.MediaType.JSON
						.toString());
				JSONObject resultJSON = result.toJSON();
				resultJSON.serialize(outputStreamWriter, false);
			}
		} finally {
			try {
				if (outputStreamWriter != null) {
					outputStreamWriter.flush();
					outputStreamWriter.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Processes the raw query string in a fixed order. The max-results value is removed before
	 * decoding, the remaining values are decoded, and oslc.orderBy is removed and validated. Each
	 * removal keeps that key out of the criteria builders' loops. Only component and workspace
	 * searches receive the order-by list; the other kinds pass null for it.
	 */
	private PropertyResult performReportQuery(OslcScmService.CollectionKind kind,
			HttpServletRequest request, PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper ph, HttpServletResponse response)
			throws TeamRepositoryException {
		PropertyResult result = null;
		String query = request.getQueryString();
		Map<String, String[]> parsed = LocationUtil.parseQueryParameters(query);
		// This yields -1 when no maximum is given.
		int requestMaxSize = computeRequestMaxSize(parsed);
		Map<String, String[]> params = decode(parsed);
		List<OslcScmService.OrderByEntry> orderBy = computeOrderBy(params);
		// For example, oslc.orderBy=+name&oslc.orderBy=-name gives two entries and is rejected.
		if (orderBy.size() > 1) {
			throw new IllegalArgumentException(
					String.format(
							"Can only orderBy one field in the current implementation.  The request is to order by %d fields.",
							orderBy.size()));
		}
		// Sorting in createReportResult reads the order-by property from each item's result, so
		// that property must be requested even if the caller did not ask for it.
		ensurePropertyRequestIncludesOrderBy(propertyRequest, orderBy);
		switch (kind) {
		case BASELINE:
			result = performBaselineReportQuery(requestMaxSize, params,
					propertyRequest, ph, response);
			break;
		case CHANGE_SET:
			result = performChangeSetReportQuery(requestMaxSize, params,
					propertyRequest, ph, response);
			break;
		case COMPONENT:
			result = performComponentReportQuery(requestMaxSize, orderBy,
					params, propertyRequest, ph, response);
			break;
		case SNAPSHOT:
			result = performSnapshotReportQuery(requestMaxSize, params,
					propertyRequest, ph, response);
			break;
		case STREAM:
		case WORKSPACE:
		case WS:
			result = performWorkspaceReportQuery(kind, orderBy, requestMaxSize,
					params, propertyRequest, ph, response);
			break;
		default:
			throw new IllegalArgumentException(NLS.bind(
					"''{0}'' was tested to be a collection identifier, but it is not.",
					kind));
		}
		return result;
	}

	/**
	 * Removes oslc.orderBy from the map and turns each value into an entry. A leading '+' sets
	 * descending to FALSE, a leading '-' sets it to TRUE, and without a prefix descending stays
	 * null. The rest of the value is looked up as a PropertyName. An absent or empty value gives
	 * an empty list.
	 */
	private List<OslcScmService.OrderByEntry> computeOrderBy(
			Map<String, String[]> params) {
		String[] strings = params.remove("oslc.orderBy");
		if (strings == null || strings.length == 0) {
			return Collections.emptyList();
		}
		List<OslcScmService.OrderByEntry> results = new ArrayList<OslcScmService.OrderByEntry>(
				strings.length);
		for (String string : strings) {
			OslcScmService.OrderByEntry entry = new OslcScmService.OrderByEntry();
			if (string.startsWith(PLUS)) {
				string = string.substring(PLUS.length());
				entry.descending = Boolean.FALSE;
			} else if (string.startsWith(MINUS)) {
				string = string.substring(MINUS.length());
				entry.descending = Boolean.TRUE;
			}
			entry.propertyName = PropertyName.lookup(string);
			results.add(entry);
		}
		return results;
	}

	/**
	 * Builds a new map with every value passed through LocationUtil.decode; keys are copied as
	 * they are and the input map is left unchanged. An UnsupportedEncodingException stops the
	 * whole decode as a TeamRepositoryException.
	 */
	private static Map<String, String[]> decode(Map<String, String[]> parsed)
			throws TeamRepositoryException {
		Map<String, String[]> result = new HashMap<String, String[]>(
				parsed.size());
		for (String key : parsed.keySet()) {
			String[] encodedValues = parsed.get(key);
			String[] decodedValues = new String[encodedValues.length];
			int decodedIndex = 0;
			for (int i = 0; i < encodedValues.length; i++) {
				String encodedValue = encodedValues[i];
				try {
					decodedValues[decodedIndex] = LocationUtil
							.decode(encodedValue);
					decodedIndex++;
				} catch (UnsupportedEncodingException e) {
					throw new TeamRepositoryException(e.getMessage(), e);
				}
			}
			result.put(key, decodedValues);
		}
		return result;
	}

	/**
	 * Runs a baseline search limited to requestMaxSize with the client's locale, then turns the
	 * matches into a report without any order-by sorting.
	 */
	private PropertyResult performBaselineReportQuery(int requestMaxSize,
			Map<String, String[]> params, PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper ph, HttpServletResponse response)
			throws TeamRepositoryException {
		IBaselineSearchCriteria criteria = createBaselineSearchCriteria(params);
		GenericRestSearchOperation op = new RestBaselineSearchOperation(this,
				getClientLocale(), criteria, requestMaxSize);
		GenericRestSearchOperation.SearchResults seachResults = op
				.getMatches();
		PropertyResult result = createReportResult(null, criteria,
				propertyRequest, ph, null, seachResults);
		return result;
	}

	/**
	 * Name parameters are consumed first. A component id is mandatory and is removed before the
	 * loop, so the loop only sees the timestamp and owner keys, plus any unrelated keys, which are
	 * ignored.
	 */
	private IBaselineSearchCriteria createBaselineSearchCriteria(
			Map<String, String[]> params) throws TeamRepositoryException {
		IBaselineSearchCriteria criteria = IBaselineSearchCriteria.FACTORY
				.newInstance();
		setNameFilter(criteria, params);
		if (params.containsKey(PropertyName.JAZZ_SCM_COMPONENT_ID.getName())) {
			String[] values = params.remove(PropertyName.JAZZ_SCM_COMPONENT_ID.getName());
			if (values == null || values.length == 0) {
				throw new IllegalArgumentException(
						NLS.bind("value of {0} must be a non-null array with one string in it",
								PropertyName.JAZZ_SCM_COMPONENT_ID.getName()));
			}
			// Only the first component id is used, and it must parse as a UUID.
			String componentUuidValue = values[0];
			IComponentHandle componentHandle = (IComponentHandle) IComponent.ITEM_TYPE
					.createItemHandle(UUID.valueOf(componentUuidValue), null);
			criteria.setComponentRequired(componentHandle);
		} else {
			throw new IllegalArgumentException(
					"Must specify a component when searching for baselines");
		}
		String[] values;
		for (String key : params.keySet()) {
			values = params.get(key);
			// Only the first value of each key is read for the timestamps. They are milliseconds
			// since the epoch, so "5000" becomes a Timestamp five seconds after it.
			String singleValue = values[0];
			PropertyName name = PropertyName.lookup(key);
			switch (name) {
			case JAZZ_SCM_FIRST_TIMESTAMP:
				// Giving a first timestamp switches the search to oldest-first, which later
				// reverses the result list and swaps the reported first and last timestamps.
				criteria.setOldestFirst(true);
				criteria.setModifiedAfterOptional(new Timestamp(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_LAST_TIMESTAMP:
				criteria.setModifiedBeforeOptional(new Timestamp(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_OWNER_SPEC:
				setOwnerSpec(criteria, values);
				break;
			default:
				break;
			}
		}
		return criteria;
	}

	/**
	 * Parses each value as a URI and resolves it against the repository URL into an item handle.
	 * Only contributor handles are added to the creator filter, and other handles are skipped
	 * without error. A malformed URI aborts with a TeamRepositoryException.
	 */
	private void setOwnerSpec(IBaselineSearchCriteria criteria, String[] values)
			throws TeamRepositoryException {
		for (String value : values) {
			try {
				Location relativeLocation = Location.location(new URI(value));
				IItemHandle itemHandle = Location.location(relativeLocation,
						getRequestRepositoryURL(), null).getItemHandle();
				if (itemHandle instanceof IContributorHandle) {
					criteria.getFilterByCreatorOptional().add(
							(IContributorHandle) itemHandle);
				}
			} catch (URISyntaxException e) {
				throw new TeamRepositoryException(e.getMessage(), e);
			}
		}
	}

	/**
	 * For each match, computes its URI path, resolves it to a proxy, and collects that proxy's
	 * properties; a path that lookup cannot resolve raises IllegalStateException. The list is then
	 * ordered and returned under the results property together with the first and last timestamps.
	 */
	private <T extends IJazzProxy> PropertyResult createReportResult(
			T templateInstance, IOrderedSearchCriteria criteria,
			PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper ph,
			List<OslcScmService.OrderByEntry> orderByEntries,
			GenericRestSearchOperation.SearchResults seachResults)
			throws TeamRepositoryException {
		IScmRestService2 rest2 = getScmRestService2();
		PropertyResult result = new PropertyResult();

		List<IItem> matchingItems = seachResults.matchingItems;
		List<PropertyResult> results = new ArrayList<PropertyResult>(
				matchingItems.size());

		for (IItem item : matchingItems) {
			String path = pathHelper
					.computeUriPath(new IItemHandle[] { item });
			IJazzProxy genericProxy = rest2.lookup(path);
			if (genericProxy == null) {
				throw new IllegalStateException(NLS.bind(
						"Could not resolve {0}", path));
			}
			try {
				@SuppressWarnings("unchecked")
				T proxy = (T) genericProxy;
				results.add(proxy.getProperties(propertyRequest, ph));
			} catch (ClassCastException e) {
				throw new IllegalStateException(NLS.bind(
						"Could not resolve {0} to its intended class of object",
						path));
			}
		}

		// handle sorting of the list here
		if (orderByEntries != null && orderByEntries.size() > 0) {
			OslcScmService.OrderByEntry orderByEntry = orderByEntries.get(0);
			JazzProxy.sortByField(results, orderByEntry.propertyName,
					orderByEntry.descending, getClientLocale());
		} else if (criteria.isOldestFirst()) {
			// reverse the list
			Collections.reverse(results);
		}
		// For oldest-first searches the two timestamps are stored swapped, so "first" and "last"
		// describe the reversed list. This swap happens even when an order-by was applied.
		if (criteria.isOldestFirst()) {
			result.put(PropertyName.JAZZ_SCM_FIRST_TIMESTAMP.getName(),
					seachResults.lastTimestamp);
			result.put(PropertyName.JAZZ_SCM_LAST_TIMESTAMP.getName(),
					seachResults.firstTimestamp);
		} else {
			result.put(PropertyName.JAZZ_SCM_FIRST_TIMESTAMP.getName(),
					seachResults.firstTimestamp);
			result.put(PropertyName.JAZZ_SCM_LAST_TIMESTAMP.getName(),
					seachResults.lastTimestamp);
		}
		JazzProxy.addResult(result, PropertyName.JAZZ_SCM_RESULTS, results);
		return result;
	}

	/**
	 * Runs a change set search and builds the report like the other searches, then adds first and
	 * last timestamps taken from the matches' last change dates.
	 */
	private PropertyResult performChangeSetReportQuery(int requestMaxSize,
			Map<String, String[]> params, PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper ph, HttpServletResponse response)
			throws TeamRepositoryException {
		IChangeSetSearchCriteria criteria = createChangeSetSearchCriteria(params);
		GenericRestSearchOperation op = new RestChangeSetSearchOperation(this,
				getClientLocale(), criteria, requestMaxSize);
		GenericRestSearchOperation.SearchResults seachResults = op
				.getMatches();
		PropertyResult result = createReportResult(null, criteria,
				propertyRequest, ph, null, seachResults);

		// add result meta-data to the result
		List<IItem> matches = seachResults.matchingItems;
		{
			int count = matches.size();
			int lastIndex = count - 1;
			// The timestamps are added only with at least two matches and when the count reached
			// requestMaxSize. With a maximum of 50 and 50 matches they come from matches 0 and 49;
			// with 10 matches they are not added. When no maximum was given (-1), any two or more
			// matches satisfy the test.
			if ((count >= requestMaxSize) && (lastIndex > 0)) {
				IChangeSet firstChangeSet = (IChangeSet) matches.get(0);
				JazzProxy.addResult(result,
						PropertyName.JAZZ_SCM_FIRST_TIMESTAMP, firstChangeSet
								.getLastChangeDate().getTime());

				IChangeSet lastChangeSet = (IChangeSet) matches
						.get(lastIndex);
				JazzProxy.addResult(result, PropertyName.JAZZ_SCM_LAST_TIMESTAMP,
						lastChangeSet.getLastChangeDate().getTime());
			}
		}
		return result;
	}

	/**
	 * Uses the first locale from the client's locale enumeration.
	 */
	private Locale getClientLocale() {
		return (Locale) getClientLocales().nextElement();
	}

	/**
	 * Removes the max-results key from the raw, undecoded map and parses its first value. An
	 * absent key gives -1, and a non-numeric value throws NumberFormatException.
	 */
	private int computeRequestMaxSize(Map<String, String[]> params) {
		String maxSizeString = getSingleValue(params,
				PropertyName.JAZZ_SCM_MAX_RESULTS);
		int result = (maxSizeString == null) ? -1 : Integer
				.valueOf(maxSizeString);
		return result;
	}

	/**
	 * Maps each remaining parameter to a criteria setting using the first value of each key,
	 * except the change-type symbols, which read all values. Ids must parse as UUIDs, and
	 * unrecognised keys are ignored.
	 */
	private IChangeSetSearchCriteria createChangeSetSearchCriteria(
			Map<String, String[]> params) throws TeamRepositoryException {
		IChangeSetSearchCriteria criteria = IChangeSetSearchCriteria.FACTORY
				.newInstance();
		for (String key : params.keySet()) {

			String[] values = params.get(key);
			String singleValue = values[0];
			PropertyName name = PropertyName.lookup(key);
			switch (name) {
			case DC_NAME:
				criteria.setName(singleValue);
				break;
			case JAZZ_SCM_AUTHOR_ID:
				IContributorHandle contrib = (IContributorHandle) IContributor.ITEM_TYPE
						.createItemHandle(UUID.valueOf(singleValue), null);
				criteria.setAuthor(contrib);
				break;
			// JAZZ_SCM_CHANGE_KIND takes the raw bit value, while JAZZ_SCM_CHANGE_TYPE below
			// builds the same bit value from symbols. Whichever key the map iterates last decides
			// the value.
			case JAZZ_SCM_CHANGE_KIND:
				// This is the integer value as defined by SCM
				criteria.setChangeType(Integer.valueOf(singleValue));
				break;
			case JAZZ_SCM_CHANGE_TYPE:
				// This is a symbol defined by the OSLC Scm API
				setChangeKind(criteria, values);
				break;
			case JAZZ_SCM_COMPONENT_ID:
				IComponentHandle comp = (IComponentHandle) IComponent.ITEM_TYPE
						.createItemHandle(UUID.valueOf(singleValue), null);
				criteria.setComponent(comp);
				break;
			case JAZZ_SCM_FIRST_TIMESTAMP:
				criteria.setOldestFirst(true);
				criteria.setModifiedAfter(new Timestamp(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_ITEM_SPEC:
				setItemSpec(criteria, singleValue);
				break;
			case JAZZ_SCM_LAST_TIMESTAMP:
				criteria.setModifiedBefore(new Timestamp(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_SUSPENDED_BY_CONTRIBUTOR_ID:
				// The contrib variable declared under the author case is reused here, since all
				// cases share one switch scope.
				contrib = (IContributorHandle) IContributor.ITEM_TYPE
						.createItemHandle(UUID.valueOf(singleValue), null);
				criteria.setSuspendedBy(contrib);
				break;
			case JAZZ_SCM_WORKSPACE_ID:
				IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE
						.createItemHandle(UUID.valueOf(singleValue), null);
				criteria.setContext(ws);
				break;
			default:
				break;
			} // end switch(name)
		}
		return criteria;
	}

	/**
	 * The bit values are ADD=1, MODIFY=2, RENAME=4, MOVE=8 and DELETE=16, so "add" plus "delete"
	 * gives 17. A symbol meaning all, or an empty array, gives -1 instead, and unrecognised
	 * symbols add nothing.
	 */
	private void setChangeKind(IChangeSetSearchCriteria criteria,
			String[] values) {
		// combine the change type symbols into a bit map value as defined by SCM
		int valuesCount = values.length;
		int flags = 0;
		if (valuesCount != 0) {
			boolean seenAll = false;
			for (String value : values) {
				PropertyValue propertyValue = PropertyValue.lookup(value);
				switch (propertyValue) {
				case JAZZ_SCM_CHANGE_TYPE_ADD:
					flags += 1;
					break;
				case JAZZ_SCM_CHANGE_TYPE_ALL:
					seenAll = true;
					break;
				case JAZZ_SCM_CHANGE_TYPE_DELETE:
					flags += 16;
					break;
				case JAZZ_SCM_CHANGE_TYPE_MODIFY:
					flags += 2;
					break;
				case JAZZ_SCM_CHANGE_TYPE_RENAME:
					flags += 4;
					break;
				case JAZZ_SCM_CHANGE_TYPE_MOVE:
					flags += 8;
					break;
				default:
					break;
				}
			}
			if (seenAll) {
				flags = -1;
			}
		} else { // giving no explicit flags is the same as seen all
			flags = -1;
		}
		criteria.setChangeType(flags);
	}

	/**
	 * The value is decoded again (decode already decoded it once) and split on commas. Fields 2
	 * and 1 are passed to ItemUtil.itemTypeFor in that order to get the item type, and field 3 is
	 * parsed as the versionable's UUID. Fewer than four fields throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setItemSpec(IChangeSetSearchCriteria criteria,
			String singleValue) throws TeamRepositoryException {
		try {
			String decodedValue = LocationUtil.decode(singleValue);
			String[] entries = decodedValue.split(COMMA);
			IItemType itemType = ItemUtil.itemTypeFor(entries[2], entries[1]);
			IVersionableHandle h = (IVersionableHandle) itemType
					.createItemHandle(UUID.valueOf(entries[3]), null);
			criteria.setItem(h);
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Component searches are the only non-workspace kind that passes the order-by list through to
	 * createReportResult.
	 */
	private PropertyResult performComponentReportQuery(int requestMaxSize,
			List<OslcScmService.OrderByEntry> orderBy, Map<String, String[]> params,
			PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper ph, HttpServletResponse response)
			throws TeamRepositoryException {
		IComponentSearchCriteria criteria = createComponentSearchCriteria(params);
		GenericRestSearchOperation op = new RestComponentSearchOperation(this,
				getClientLocale(), criteria, requestMaxSize);
		GenericRestSearchOperation.SearchResults seachResults = op
				.getMatches();
		PropertyResult result = createReportResult(null, criteria,
				propertyRequest, ph, orderBy, seachResults);
		return result;
	}

	/**
	 * Same pattern as the baseline criteria, but no component is required and the timestamps are
	 * set as Date values.
	 */
	private IComponentSearchCriteria createComponentSearchCriteria(
			Map<String, String[]> params) throws TeamRepositoryException {
		IComponentSearchCriteria criteria = IComponentSearchCriteria.FACTORY
				.newInstance();
		setNameFilter(criteria, params);
		for (String key : params.keySet()) {
			String[] values = params.get(key);
			String singleValue = values[0];
			PropertyName name = PropertyName.lookup(key);
			switch (name) {
			case JAZZ_SCM_FIRST_TIMESTAMP:
				criteria.setOldestFirst(true);
				criteria.setModifiedAfterOptional(new Date(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_LAST_TIMESTAMP:
				criteria.setModifiedBeforeOptional(new Date(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_OWNER_SPEC:
				setOwnerSpec(criteria, values);
				break;
			default:
				break;
			}
		}
		return criteria;
	}

	/**
	 * Unlike the baseline overload, every resolved handle is cast to IAuditableHandle with no type
	 * check, so a handle of another kind throws ClassCastException.
	 */
	private void setOwnerSpec(IComponentSearchCriteria criteria,
			String[] values) throws TeamRepositoryException {
		for (String value : values) {
			try {
				Location relativeLocation = Location.location(new URI(value));
				IItemHandle itemHandle = Location.location(relativeLocation,
						getRequestRepositoryURL(), null).getItemHandle();
				criteria.getFilterByOwnerOptional().add(
						(IAuditableHandle) itemHandle);
			} catch (URISyntaxException e) {
				throw new TeamRepositoryException(e);
			}
		}
	}

	/**
	 * Builds workspace criteria for the given collection kind and runs the search; the order-by
	 * list is passed on for sorting.
	 */
	private PropertyResult performWorkspaceReportQuery(
			OslcScmService.CollectionKind kind,
			List<OslcScmService.OrderByEntry> orderBy, int requestMaxSize,
			Map<String, String[]> params, PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper ph, HttpServletResponse response)
			throws TeamRepositoryException {
		IWorkspaceSearchCriteria criteria = createWorkspaceSearchCriteria(kind,
				params);
		GenericRestSearchOperation op = new RestWorkspaceSearchOperation(this,
				getClientLocale(), criteria, requestMaxSize);
		GenericRestSearchOperation.SearchResults seachResults = op
				.getMatches();
		PropertyResult result = createReportResult(null, criteria,
				propertyRequest, ph, orderBy, seachResults);
		return result;
	}

	/**
	 * The collection sets the starting kind: STREAM gives 1, WS gives 2, and WORKSPACE gives 3,
	 * which covers both. A workspace-kind parameter can then narrow it to 1 or 2.
	 */
	private IWorkspaceSearchCriteria createWorkspaceSearchCriteria(
			OslcScmService.CollectionKind kind, Map<String, String[]> params)
			throws TeamRepositoryException {
		IWorkspaceSearchCriteria criteria = IWorkspaceSearchCriteria.FACTORY
				.newInstance();
		switch (kind) {
		case STREAM:
			criteria.setKind(1);
			break;
		case WS:
			criteria.setKind(2);
			break;
		default: // both
			criteria.setKind(3);
		}

		setNameFilter(criteria, params);
		for (String key : params.keySet()) {
			PropertyName name = PropertyName.lookup(key);
			String[] values = params.get(key);
			String singleValue = values[0];
			switch (name) {
			case JAZZ_SCM_FIRST_TIMESTAMP:
				criteria.setOldestFirst(true);
				criteria.setModifiedAfterOptional(new Date(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_LAST_TIMESTAMP:
				criteria.setModifiedBeforeOptional(new Date(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_OWNER_NAME:
				// the owner name kind decides how the owner name is matched
				String[] ownerNameKinds = params.get(PropertyName.JAZZ_SCM_OWNER_NAME_KIND.getName());
				// The owner-name-kind key is read here without being removed, so the loop also
				// visits it on its own and ignores it there.
				PropertyValue ownerNameKind = PropertyValue.lookup(
						ownerNameKinds != null && ownerNameKinds.length > 0 ? ownerNameKinds[0] : null);
				switch (ownerNameKind) {
				case JAZZ_SCM_NAME_KIND_VALUE_EXACT:
					criteria.setExactOwnerName(singleValue); // the values in
															// the array are
															// OR'd together
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL:
					criteria.setPartialOwnerName(singleValue); // the values in
																// the array are
																// OR'd together
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL_IGNORECASE:
					criteria.setPartialOwnerNameIgnoreCase(singleValue); // the
																			// values
																			// in
																			// the
																			// array
																			// are
																			// OR'd
																			// together
					break;
				default:
					// An owner name needs a recognised owner-name kind; any other kind rejects the
					// request.
					throw new IllegalArgumentException(
							NLS.bind("owner name set ({0}), but ownerNameKind is not set",
									singleValue));
				}
				break;
			case JAZZ_SCM_OWNER_SPEC:
				setOwnerSpec(criteria, values); // these are always OR'd
				break;
			case JAZZ_SCM_PROJECT_AREA:
				// the project area and all team areas under it become owners
				setOwnerSpecsToProjectAreaTreaMembers(criteria, singleValue);
				break;
			case JAZZ_SCM_UNION_OWNER_NAME:
				// Relaxes the normal constraint that multiple owner names are
				// ANDed together to OR'd together
				criteria.setRequireNameFilterUnion(true);
				break;
			case JAZZ_SCM_WORKSPACE_KIND:
				// Only the two recognised kinds override the kind taken from the collection; any
				// other value leaves it unchanged.
				PropertyValue v = PropertyValue.lookup(singleValue);
				switch (v) {
				case KIND_STREAM:
					criteria.setKind(1);
					break;
				case KIND_WORKSPACE:
					criteria.setKind(2);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
		return criteria;
	}

	/**
	 * Resolves the URI to an item handle, adds it as an owner, then fetches it as a project area
	 * and adds its team areas as owners too. A handle that is not a project area fails on the
	 * cast.
	 */
	@SuppressWarnings("unchecked")
	private void setOwnerSpecsToProjectAreaTreaMembers(
			IWorkspaceSearchCriteria criteria, String value)
			throws TeamRepositoryException {
		try {
			// Relative URIs are resolved against the request's repository URL.
			Location relativeLocation = Location.location(new URI(value));
			IItemHandle itemHandle = Location.location(relativeLocation,
					getRequestRepositoryURL(), null).getItemHandle();
			criteria.getFilterByOwnerOptional().add(
					(IAuditableHandle) itemHandle);
			IProjectArea projectArea = (IProjectArea) getRepositoryItemServiceForScm()
					.fetchItem(itemHandle, null);
			criteria.getFilterByOwnerOptional().addAll(
					projectArea.getTeamAreas());
		} catch (URISyntaxException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Each value is a URI resolved to a handle and added to the owner filter with no type check.
	 */
	private void setOwnerSpec(IWorkspaceSearchCriteria criteria,
			String[] values) throws TeamRepositoryException {
		for (String value : values) {
			try {
				Location relativeLocation = Location.location(new URI(value));
				IItemHandle itemHandle = Location.location(relativeLocation,
						getRequestRepositoryURL(), null).getItemHandle();
				criteria.getFilterByOwnerOptional().add(
						(IAuditableHandle) itemHandle);
			} catch (URISyntaxException e) {
				throw new TeamRepositoryException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Snapshots are found with baseline-set criteria and a snapshot search operation, without
	 * order-by sorting.
	 */
	private PropertyResult performSnapshotReportQuery(int requestMaxSize,
			Map<String, String[]> params, PropertyRequest propertyRequest,
			IScmRestService2.ProxyPropertyHelper ph, HttpServletResponse response)
			throws TeamRepositoryException {
		IBaselineSetSearchCriteria criteria = createBaselineSetSearchCriteria(params);
		GenericRestSearchOperation op = new RestSnapshotSearchOperation(this,
				getClientLocale(), criteria, requestMaxSize);
		GenericRestSearchOperation.SearchResults seachResults = op
				.getMatches();
		PropertyResult result = createReportResult(null, criteria,
				propertyRequest, ph, null, seachResults);
		return result;
	}

	/**
	 * Same pattern as the other builders. The process area id is turned into a handle of the team
	 * area item type, and the workspace id is set as the optional owner workspace.
	 */
	private IBaselineSetSearchCriteria createBaselineSetSearchCriteria(
			Map<String, String[]> params) {
		IBaselineSetSearchCriteria criteria = IBaselineSetSearchCriteria.FACTORY
				.newInstance();
		setNameFilter(criteria, params);
		for (String key : params.keySet()) {
			String[] values = params.get(key);
			String singleValue = values[0];
			PropertyName name = PropertyName.lookup(key);
			switch (name) {
			case JAZZ_SCM_FIRST_TIMESTAMP:
				criteria.setOldestFirst(true);
				criteria.setModifiedAfterOptional(new Timestamp(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_LAST_TIMESTAMP:
				criteria.setModifiedBeforeOptional(new Timestamp(Long
						.valueOf(singleValue)));
				break;
			case JAZZ_SCM_PROCESS_AREA_ID:
				IProcessAreaHandle pah = (IProcessAreaHandle) ITeamArea.ITEM_TYPE
						.createItemHandle(UUID.valueOf(singleValue), null);
				criteria.setProcessArea(pah);
				break;
			case JAZZ_SCM_WORKSPACE_ID:
				IWorkspaceHandle workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE
						.createItemHandle(UUID.valueOf(singleValue), null);
				criteria.setOwnerWorkspaceOptional(workspaceHandle);
				break;
			default:
				break;
			}
		}
		return criteria;
	}

	/**
	 * Removes the name and, when a name is present, the name kind, so the criteria loops never see
	 * them. The first name is applied only when a kind is also given, and a name without a kind is
	 * dropped. The three setNameFilter overloads that follow use the same logic for their criteria
	 * types.
	 */
	private void setNameFilter(IBaselineSearchCriteria criteria,
			Map<String, String[]> params) {
		String[] values = params.remove(PropertyName.DC_NAME.getName());
		if (values != null) {
			String[] nameKinds = params
					.remove(PropertyName.JAZZ_SCM_NAME_KIND.getName());
			PropertyValue nameKind = null;
			if (nameKinds != null && nameKinds.length > 0) {
				nameKind = PropertyValue.lookup(nameKinds[0]);
				String singleValue = values[0];
				switch (nameKind) {
				case JAZZ_SCM_NAME_KIND_VALUE_EXACT:
					criteria.setExactName(singleValue);
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL:
					criteria.setPartialName(singleValue);
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL_IGNORECASE:
					criteria.setPartialNameIgnoreCase(singleValue);
					break;
				default:
					break;
				}
			}
		}
	}

	private void setNameFilter(IBaselineSetSearchCriteria criteria,
			Map<String, String[]> params) {
		String[] values = params.remove(PropertyName.DC_NAME.getName());
		if (values != null) {
			String[] nameKinds = params
					.remove(PropertyName.JAZZ_SCM_NAME_KIND.getName());
			PropertyValue nameKind = null;
			if (nameKinds != null && nameKinds.length > 0) {
				nameKind = PropertyValue.lookup(nameKinds[0]);
				String singleValue = values[0];
				switch (nameKind) {
				case JAZZ_SCM_NAME_KIND_VALUE_EXACT:
					criteria.setExactName(singleValue);
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL:
					criteria.setPartialName(singleValue);
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL_IGNORECASE:
					criteria.setPartialNameIgnoreCase(singleValue);
					break;
				default:
					break;
				}
			}
		}
	}

	private void setNameFilter(IComponentSearchCriteria criteria,
			Map<String, String[]> params) {
		String[] values = params.remove(PropertyName.DC_NAME.getName());
		if (values != null) {
			String[] nameKinds = params
					.remove(PropertyName.JAZZ_SCM_NAME_KIND.getName());
			PropertyValue nameKind = null;
			if (nameKinds != null && nameKinds.length > 0) {
				nameKind = PropertyValue.lookup(nameKinds[0]);
				String singleValue = values[0];
				switch (nameKind) {
				case JAZZ_SCM_NAME_KIND_VALUE_EXACT:
					criteria.setExactName(singleValue);
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL:
					criteria.setPartialName(singleValue);
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL_IGNORECASE:
					criteria.setPartialNameIgnoreCase(singleValue);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Delegates using the property's wire name as the key.
	 */
	private String getSingleValue(Map<String, String[]> params, PropertyName key) {
		return getSingleValue(params, key.getName());
	}

	/**
	 * Removes the key and returns its first value, or null when the key is absent or its array is
	 * empty.
	 */
	private String getSingleValue(Map<String, String[]> params, String key) {
		String result = null;
		String[] values = params.remove(key);
		if (values != null && values.length > 0) {
			result = values[0];
		}
		return result;
	}

	private void setNameFilter(IWorkspaceSearchCriteria criteria,
			Map<String, String[]> params) {
		String[] values = params.remove(PropertyName.DC_NAME.getName());
		if (values != null) {
			String[] nameKinds = params
					.remove(PropertyName.JAZZ_SCM_NAME_KIND.getName());
			PropertyValue nameKind = null;
			if (nameKinds != null && nameKinds.length > 0) {
				nameKind = PropertyValue.lookup(nameKinds[0]);
				String singleValue = values[0];
				switch (nameKind) {
				case JAZZ_SCM_NAME_KIND_VALUE_EXACT:
					criteria.setExactName(singleValue);
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL:
					criteria.setPartialName(singleValue);
					break;
				case JAZZ_SCM_NAME_KIND_VALUE_PARTIAL_IGNORECASE:
					criteria.setPartialNameIgnoreCase(singleValue);
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The checks run in order: a _mediaType parameter always means the API response, even
	 * alongside _webUI. A _webUI parameter means the web UI. No Accept header also means the web
	 * UI. Otherwise only an Accept header containing the ANY media type string counts as a
	 * browser, so "application/json" alone returns false.
	 */
	private boolean preferWebUI(HttpServletRequest request) {
		if (request.getParameterValues("_mediaType") != null) {
			return false;
		}
		if (request.getParameterValues("_webUI") != null) {
			return true;
		}

		String acceptHeader = request.getHeader("Accept");

		if (acceptHeader == null) {
			return true;
		}
		if (!acceptHeader.contains(HttpUtil.MediaType.ANY.toString())) {
			return false;
		}
		return true;
	}

	/**
	 * Forward to the web UI through an HTML meta refresh page
	 * 
	 * @throws TeamRepositoryException
	 */
	private void metaForwardToWebUI(String webUiUrlString,
			HttpServletResponse response) throws TeamRepositoryException {
		if (webUiUrlString == null) {
			throw new IllegalArgumentException("webUiUrlString cannot be null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response cannot be null");
		}
		// encodeRedirectURL may add session information to the URL. Ampersands are then escaped
		// because the URL is placed inside HTML attributes.
		String targetUri = sgmlEscapeAmpersand(response
				.encodeRedirectURL(webUiUrlString));

		try {
			ServerHttpUtil.setContentType(HttpUtil.MediaType.HTML,
					HttpUtil.CharsetEncoding.UTF8, response);

			// The page is written as UTF-8 bytes straight to the output stream, matching the
			// declared charset. The writer is flushed but not closed.
			Writer writer = new OutputStreamWriter(response.getOutputStream(),
					HttpUtil.CharsetEncoding.UTF8.toCharset());
			final String nl = "\n";
			writer.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01//EN\" \"http://www.w3.org/TR/html4/strict.dtd\">"
					+ nl);

			writer.write("<html>" + nl);
			writer.write("<head>" + nl);
			writer.write("<title>");
			writer.write("Redirecting to Jazz");
			writer.write("</title>" + nl);
			writer.write("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" >"
					+ nl);
			// A refresh delay of 0 sends the browser on at once; the link below covers clients
			// that ignore meta refresh.
			writer.write(NLS.bind(
					"<meta http-equiv=\"refresh\" content=\"0;url={0}\">" + nl,
					targetUri));

			writer.write("</head>" + nl);
			writer.write("<body>" + nl);
			writer.write("<p>");
			String hereString = "here";
			String link = NLS.bind("<a href=\"{0}\">{1}</a>", targetUri,
					hereString);
			writer.write(NLS.bind(
					"Click {0} if you are not automatically redirected.",
					link));
			writer.write("</p>" + nl);
			writer.write("</body>" + nl);
			writer.write("</html>" + nl);
			writer.flush();
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Replaces each '&' with "&amp;" and leaves every other character as it is, so "a?x=1&y=2"
	 * becomes "a?x=1&amp;y=2".
	 */
	private String sgmlEscapeAmpersand(String string) {
		if (string == null) {
			throw new IllegalArgumentException("string cannot be null");
		}
		StringBuffer sb = new StringBuffer();
		for (char character : string.toCharArray()) {

			if (character != '&') {
				sb.append(character);
			} else {
				sb.append("&amp;");
			}
		}
		return sb.toString();
	}

	/**
	 * Adds each order-by property name to the request, so every per-item result carries the field
	 * that sortByField reads.
	 */
	public static void ensurePropertyRequestIncludesOrderBy(
			PropertyRequest propertyRequest,
			List<OslcScmService.OrderByEntry> orderBy) {
		for (OslcScmService.OrderByEntry orderByEntry : orderBy) {
			propertyRequest.addRequest(orderByEntry.propertyName.getName());
		}
		return;
	}

	private IServerSideVersionedContentService getContentService() {
		return (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
	}

	/**
	 * Header name and disposition type for file downloads, so browsers save the content instead of
	 * showing it.
	 */
	private static final String ATTACHMENT_CONTENT_DISPOSITION = "attachment"; //$NON-NLS-1$
	private static final String CONTENT_DISPOSITION = "Content-Disposition"; //$NON-NLS-1$

	/**
	 * Streams a file item's raw bytes for GET, or only the headers for HEAD. A proxy that is not a
	 * versionable, or a versionable that is not a file item, raises IllegalArgumentException,
	 * which service() reports.
	 */
	private void handleContentRequest(IJazzProxy p, boolean isGet,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		JazzProxy proxy = (JazzProxy) p;
		if (!(proxy instanceof VersionableProxy)) {
			throw new IllegalArgumentException(
					"Can only handle content requests for versionables");
		}
		VersionableProxy versionableProxy = (VersionableProxy) proxy;
		IVersionable versionable = versionableProxy.getVersionable();
		if (!IFileItem.ITEM_TYPE.equals(versionable.getItemType())) {
			throw new IllegalArgumentException(
					"Can only handle content requests for versionables that are file items");
		}
		IFileContent content = ((IFileItem) versionable).getContent();
		response.setContentType("application/octet-stream"); //$NON-NLS-1$

		long len = content.getRawLength();
		/*
		 * if the response content length is unknown it must be told that it is
		 * - otherwise HTTP 1.1 requires chunking at the HTTP layer.
		 */
		response.setContentLength((int) len);
		response.setHeader("Content-Length", Long.toString(len)); //$NON-NLS-1$
		try {
			StringBuilder disposition = new StringBuilder(
					ATTACHMENT_CONTENT_DISPOSITION);
			// The filename uses the extended filename* form with a UTF-8 charset and
			// percent-encoded bytes.
			disposition.append("; filename*=UTF-8''");
			String name = URLEncoder.encode(versionable.getName(), "UTF-8");
			// the name will probably have a plus (space) sign in there
			// replace it with %20 and leave the rest of the url-encoding in place
			name = name.replace("+", "%20");
			disposition.append(name);
			response.setHeader(CONTENT_DISPOSITION, disposition.toString()); 
			if (isGet) { // this is the only difference between get & 'head' here
				// The content is fetched by its hash and copied straight into the response stream.
				getContentService().fetchContentTrusted(versionable,
						content.getHash(), response.getOutputStream());
			}
		} catch (TeamRepositoryException e) {
			// A fetch failure is logged and answered with 400 carrying the exception text; the
			// headers set above have already been applied.
			String exceptionString = e.toString();
			getLog().error(Messages.getString("OslcScmService.ERROR"), e);
			ContentHttpUtil.sendError(response,
					HttpServletResponse.SC_BAD_REQUEST, exceptionString);
		}
	}

	/**
	 * Picks a response charset from the Accept-Charset headers. With no header, or when the best
	 * choice is ANY, UTF-8 is returned.
	 */
	public static HttpUtil.CharsetEncoding getCharset(HttpServletRequest request) {
		if (request == null) {
			throw new IllegalArgumentException("request must not be null");
		}
		@SuppressWarnings("unchecked")
		Enumeration headers = request
				.getHeaders("Accept-Charset");
		if (!headers.hasMoreElements()) {
			// No headers, default to UTF-8
			return HttpUtil.CharsetEncoding.UTF8;
		}

		HttpUtil.CharsetEncoding encoding = getBestEncoding(headers);
		if (encoding == HttpUtil.CharsetEncoding.ANY) {
			// "*" means any encoding at all, default to UTF-8
			encoding = HttpUtil.CharsetEncoding.UTF8;
		}
		return encoding;
	}

	/**
	 * Scans every token of every header and matches it case-insensitively against the start of the
	 * UTF8 and ANY encodings' string forms, so a trailing ";q=" parameter still matches. ANY beats
	 * UTF8, and with neither present ISO8859 is returned. Quality weights are not compared.
	 */
	private static HttpUtil.CharsetEncoding getBestEncoding(
			Enumeration<Object> headers) {
		boolean isUtf8 = false;
		boolean isAny = false;
		String utf8 = HttpUtil.CharsetEncoding.UTF8.toString();
		String any = HttpUtil.CharsetEncoding.ANY.toString();
		while (headers.hasMoreElements()) {
			String header = (String) headers.nextElement();
			List<String> values = HttpUtil.splitHashRuleHeader(header);
			for (String value : values) {
				if (value.regionMatches(true, 0, utf8, 0, utf8.length())) {
					isUtf8 = true;
				} else if (value.regionMatches(true, 0, any, 0, any.length())) {
					isAny = true;
				}
			}
		}

		if (isAny) {
			return HttpUtil.CharsetEncoding.ANY;
		}
		if (isUtf8) {
			return HttpUtil.CharsetEncoding.UTF8;
		}
		return HttpUtil.CharsetEncoding.ISO8859;
	}

	/**
	 * Collection names that REPORT accepts as paths. STREAM, WORKSPACE and WS all run the
	 * workspace search and differ only in the kind they start with.
	 */
	public enum CollectionKind {
		BASELINE("baseline"), CHANGE_SET("changeSet"), COMPONENT("component"), SNAPSHOT(
				"snapshot"), STREAM("stream"), WORKSPACE("workspace"), WS("ws");

		/**
		 * URL segment used as the key in collectionKinds.
		 */
		final String name;

		private CollectionKind(String name) {
			this.name = name;
		}
	}

	/**
	 * One parsed oslc.orderBy value. descending is TRUE for a '-' prefix, FALSE for '+', and null
	 * when no prefix was given.
	 */
	public static class OrderByEntry {
		ResourceProperties.PropertyName propertyName;
		Boolean descending;
	}

	/**
	 * service() matches against these names after upper-casing; GET, HEAD and REPORT are handled
	 * and the rest get 501.
	 */
	public enum HTTP_METHODS {
		OPTIONS, GET, HEAD, POST, PUT, REPORT, DELETE, TRACE
	}
	
	/**
	 * The two compact forms that respondCompactRendering can produce, chosen by
	 * getCompactRenderingKind.
	 */
	enum CompactRenderingKind {
		COMPACT_PREVIEW, COMPACT_RENDERING
	}
}
