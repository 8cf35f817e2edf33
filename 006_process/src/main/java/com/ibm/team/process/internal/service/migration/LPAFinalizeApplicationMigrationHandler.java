/*
 * Rewrites links to project areas inside stored LPA documents after an application has moved to a
 * new public URL. The hybrid method finds the project areas owned by the migrated application,
 * then lists storage areas through a local collector that sorts names ending in ".projects" and
 * ".configs". It walks every resource in those areas, parses it as XML, and rewrites each link
 * that points to this server and to one of those project areas. A document is saved back only if
 * at least one link changed. Errors on a link, resource or storage area are logged and the work
 * goes on; only a failure to list storage areas ends the run early.
 */
package com.ibm.team.process.internal.service.migration;

import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IResourceCollector;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.jfs.sdk.storage.ResourceFilter;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The implementation to update project links inside LPA project and config resource files.
 * All project links refer to migrated JTS application must be updated. 
 */
public class LPAFinalizeApplicationMigrationHandler extends AbstractService
		implements IFinalizeApplicationMigrationHandler {

	protected static final Log logger = LogFactory.getLog(LPAFinalizeApplicationMigrationHandler.class);

	/**
	 * This path segment is placed between the new public URL and a project area's item id when a
	 * rewritten link is built.
	 */
	private static final String PROJECT_AREAS_URI_SEGEMENTS = "/process/project-areas/";

	/**
	 * The type URI marks project documents, and the two namespaces and tag names locate the link
	 * elements and attributes.
	 */
	private static final String LPA_PROJECT_RESOURCE_TYPE_URI = "http://galbenia.net/xmlns/foundation/lpa/1.0/Project";
	private static final String LPA_NAMESPACE_URI = "http://galbenia.net/xmlns/foundation/lpa/1.0/";
	private static final String RDF_NAMESPACE_URI = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

	private static final String RDF_TAG_RESOURCE = "resource";
	private static final String RDF_TAG_TYPE = "type";
	private static final String LPA_TAG_CONTEXT = "context";
	private static final String LPA_TAG_CONTAINER = "container";



 

	/**
	 * Returned by getHandlerId as this handler's identity.
	 */
	public static final String HANDLER_ID = "com.ibm.team.process.migration.handler.lpa";

	/**
	 * The method is empty, so only the hybrid method below changes any data.
	 */
	@Override
	public void finalizeApplicationMigration(String migratedApplicationId) throws TeamRepositoryException {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.team.process.internal.service.migration.
	 * IFinalizeApplicationMigrationHandler
	 * #finalizeHybridApplicationMigrationOnJTS(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	public void finalizeHybridApplicationMigrationOnJTS(String migratedApplicationId, String newPublicUrl)
			throws TeamRepositoryException {
		logger.debug("Begin updating project area links in LPA projects");
		logger.debug(new StringBuilder("the passed in application id is ").append(migratedApplicationId).toString());
		logger.debug(new StringBuilder("the passed in new public url is ").append(newPublicUrl).toString());

		logger.debug("searching project areas that belong to this application");
		BaseProjectAreaQueryModel.ProjectAreaQueryModel paModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		// The predicate matches project areas whose owning application key equals the migrated
		// application id.
		IPredicate queryTerms = paModel.owningApplicationKey()._eq(migratedApplicationId);

		// These handles define which item ids get rewritten. A link to a project area outside this
		// list is left as it is.
		List projectAreaHandles = MigrationUtils.fetchAllItemHandles((IQueryService) this
				.getService(IQueryService.class), paModel, queryTerms);
		logger.debug(new StringBuilder(String.valueOf(projectAreaHandles.size())).append(
				" project areas were found in this application").toString());

		logger.debug("searching the name of the storage areas that are used in LPA");

		// Both live and archived storage areas are included, so archived LPA data is updated as
		// well.
		ResourceFilter filter = new ResourceFilter();
		filter.setLiveResourceIncluded(true);
		filter.setArchivedResourceIncluded(true);

		IStorageService storageService = (IStorageService) getService(IStorageService.class);

		// The collector returns true for every name it is offered. It keeps project-area names and
		// config-area names in two separate lists by suffix and ignores all other names.
		class StorageCollector implements IResourceCollector {

			private ArrayList<String> lpaProjectStorageAreas = new ArrayList<String>();
			private ArrayList<String> lpaConfigsStorageAreas = new ArrayList<String>();			
			
			public boolean acceptResource(String resourceName) {
				if(resourceName.endsWith(".projects")){
					logger.debug(new StringBuilder("found LPA Projects storage area ").append(resourceName).toString());
					lpaProjectStorageAreas.add(resourceName);
				}
				else if(resourceName.endsWith(".configs")){
					logger.debug(new StringBuilder("found LPA Configs storage area ").append(resourceName).toString());
					lpaConfigsStorageAreas.add(resourceName);
				}
				return true;
			}
			
			public ArrayList<String> getLPAProjectStorageAreas() {
				return lpaProjectStorageAreas;
			}
			
			public ArrayList<String> getLPAConfigsStorageAreas() {
				return lpaConfigsStorageAreas;
			}
		}
		
		StorageCollector storageCollector = new StorageCollector();
		// If listing fails, the method logs the error and returns before any resource is changed.
		try {
			storageService.findStorageAreas(filter, storageCollector);
		} catch (JfsException e) {
			logger.error(e.getMessage(), e);
			return;
		}
		
		logger.debug("updating LPA projects storage area");
		List<String> lpaProjectStorageAreas = storageCollector.getLPAProjectStorageAreas();		
		for(String storageAreaName : lpaProjectStorageAreas ){
			try{
				
				ArrayList<String> resources = MigrationUtils.getAllResourcesInStorageArea(
																(IStorageService) this.getService(IStorageService.class),
																storageAreaName);
				logger.debug( new StringBuilder("found ").append(resources.size()).append(" resources in storage area ")
						.append(storageAreaName).toString() );
				
				for( String resourceName: resources ){
					
					// The flag is reset for each resource and is set only when a link is
					// rewritten, so unchanged documents are never saved.
					boolean isChanged = false;
					
					try{
						
						IResource resource = storageService.fetch(storageAreaName, resourceName);
						logger.debug( new StringBuilder("processing the resource ").append(resourceName).toString() );
						
						String xmlString = MigrationUtils.getStringFromInputStream(resource.getContent(), resource.getCharacterEncoding());
						logger.debug(new StringBuilder("the resource content is \n").append(xmlString).toString());
						
						Document document = XMLUtil.constructDocument(xmlString);
						// Only the first rdf:type element is checked. The document is edited only
						// when that element's rdf:resource equals the project type URI.
						NodeList projectTypeNodeList = document.getElementsByTagNameNS(RDF_NAMESPACE_URI, RDF_TAG_TYPE);
						if(projectTypeNodeList != null && projectTypeNodeList.getLength() > 0){
							Node projectTypeNode = projectTypeNodeList.item(0);
							if(projectTypeNode instanceof Element){
								Element projectTypeElement = (Element)projectTypeNode;
								String projectTypeValue = projectTypeElement.getAttributeNS(RDF_NAMESPACE_URI, RDF_TAG_RESOURCE);
								if(LPA_PROJECT_RESOURCE_TYPE_URI.equals(projectTypeValue)){
									NodeList projectAreaLinksNodeList = document.getElementsByTagNameNS(LPA_NAMESPACE_URI, LPA_TAG_CONTEXT);
									if (projectAreaLinksNodeList != null && projectAreaLinksNodeList.getLength() > 0) {										
										
										for (int jApplicationLink = 0; jApplicationLink < projectAreaLinksNodeList.getLength(); ++jApplicationLink) {
											// Each link has its own try block, so a bad link is
											// logged and the other links in the same document are
											// still processed.
											try{
												Element projectAreaLinkElement = (Element) projectAreaLinksNodeList.item(jApplicationLink);
												Attr linkedProjectAreaUrlAttr = projectAreaLinkElement.getAttributeNodeNS(RDF_NAMESPACE_URI, RDF_TAG_RESOURCE);
												if (linkedProjectAreaUrlAttr != null) {
													String linkedProjectAreaUrlValue = linkedProjectAreaUrlAttr.getValue();
													// When JPI mappings exist, the stored value is
													// turned into a URL before the server check, and the
													// new link is turned back at the matching step
													// below, so the stored form stays in the same style.
													IJPIMappingService mappingService = (IJPIMappingService) getService(IJPIMappingService.class);
													if (mappingService.hasMappings()) {
														linkedProjectAreaUrlValue = mappingService.jpiToUrl(linkedProjectAreaUrlValue);
													}
													if( MigrationUtils.isThisServerUrl( (IServerDescriptionService)getService(IServerDescriptionService.class), linkedProjectAreaUrlValue ) ){
														// The item id is the last path segment. For example,
														// a link ending in "/process/project-areas/_X1"
														// gives "_X1", and the new link becomes newPublicUrl
														// + "/process/project-areas/_X1".
														String segements[] = linkedProjectAreaUrlValue.split("/");
														String projectAreaItemId = segements[segements.length - 1];
														if( MigrationUtils.isIncludedInList(projectAreaItemId, projectAreaHandles) ){
															isChanged = true;
															// String.valueOf turns a null newPublicUrl into the
															// text "null".
															String newLinkedProjectAreaUrl = new StringBuilder(String.valueOf(newPublicUrl)).append(PROJECT_AREAS_URI_SEGEMENTS).append(projectAreaItemId).toString();
															if( mappingService.hasMappings() ){
																newLinkedProjectAreaUrl = mappingService.urlToJpi(newLinkedProjectAreaUrl);
															}
															linkedProjectAreaUrlAttr.setValue(newLinkedProjectAreaUrl);
														}
													}
												}
											}
											catch( Exception exp ){
												logger.error(exp.getMessage(), exp);
											}
										}										 
									 }
								}
							}
						}
						
						if(isChanged){
							// The document is always written as UTF-8. The content length is the
							// byte count, not the character count, so a non-ASCII character adds
							// more than one to the length.
							String newXmlString = MigrationUtils.xmlDocToString(document);
							logger.debug(new StringBuilder("the resource content will be updated to \n").append(newXmlString).toString());
							byte[] bytes = newXmlString.getBytes("UTF-8"); //$NON-NLS-1$							
							resource.setContent(new ByteArrayInputStream(bytes));
							resource.setContentLength(bytes.length);
							storageService.save(resource);							
						}
						else{
							logger.debug("no need to update this resource");
						}
					}
					catch(ResourceGoneException e){
						//skip a resource that is gone; the other resources are still processed
					}
					catch (Exception e) {
						// Any other failure on this resource is logged. The resource is left
						// unsaved and the loop moves on to the next resource.
						logger.error(e.getMessage(), e);
					}
				}
			}
			catch(ResourceGoneException e){
				//skip a storage area that is gone; the other storage areas are still processed
			}
			catch (Exception e) {
				// A failure to list this area's resources is logged, and the next storage area is
				// still processed.
				logger.error(e.getMessage(), e);
			}
		}
		
		logger.debug("updating LPA configs storage area");
		List<String> lpaConfigsStorageAreas = storageCollector.getLPAConfigsStorageAreas();
		for(String storageAreaName : lpaConfigsStorageAreas ){
			try{
				
				ArrayList<String> resources = MigrationUtils.getAllResourcesInStorageArea(
																(IStorageService) this.getService(IStorageService.class),
																storageAreaName);		
				logger.debug( new StringBuilder("found ").append(resources.size()).append(" resources in storage area ")
						.append(storageAreaName).toString() );
				
				for( String resourceName: resources ){
					
					boolean isChanged = false;
					
					try{
						logger.debug( new StringBuilder("processing the resource ").append(resourceName).toString() );
						IResource resource = storageService.fetch(storageAreaName, resourceName);
						String xmlString = MigrationUtils.getStringFromInputStream(resource.getContent(), resource.getCharacterEncoding());
						logger.debug(new StringBuilder("the resource content is \n").append(xmlString).toString());
						
						// A config document is recognized by the namespace of its root element,
						// not by an rdf:type element.
						Document document = XMLUtil.constructDocument(xmlString);
						Element documentElement = document.getDocumentElement();
						String documentRoot = documentElement.getNamespaceURI();
						
						if(LPA_NAMESPACE_URI.equals(documentRoot)){
							// The tag name is matched as it is written in the document, and the
							// link is read from the unqualified container attribute. A prefixed
							// element name would not match here.
							NodeList projectAreaLinksNodeList = documentElement.getElementsByTagName(LPA_TAG_CONTEXT);
							if (projectAreaLinksNodeList != null && projectAreaLinksNodeList.getLength() > 0) {
								// This loop has no try block for each link. An element without a
								// container attribute throws at the value read, which ends this
								// resource's processing, and none of its changes are saved.
								for (int jApplicationLink = 0; jApplicationLink < projectAreaLinksNodeList.getLength(); ++jApplicationLink) {
									Element projectAreaLinkElement = (Element) projectAreaLinksNodeList.item(jApplicationLink);
									Attr linkedProjectAreaUrlAttr = projectAreaLinkElement.getAttributeNode(LPA_TAG_CONTAINER);																		
									String linkedProjectAreaUrlValue = linkedProjectAreaUrlAttr.getValue();
									IJPIMappingService mappingService = (IJPIMappingService) getService(IJPIMappingService.class);
									if (mappingService.hasMappings()) {
										linkedProjectAreaUrlValue = mappingService.jpiToUrl(linkedProjectAreaUrlValue);
									}									
									// The server check, item id extraction and rewrite follow the
									// same steps as the project-document loop above.
									if( MigrationUtils.isThisServerUrl( (IServerDescriptionService)getService(IServerDescriptionService.class), linkedProjectAreaUrlValue ) ){
										String segements[] = linkedProjectAreaUrlValue.split("/");
										String projectAreaItemId = segements[segements.length - 1];
										if( MigrationUtils.isIncludedInList(projectAreaItemId, projectAreaHandles) ){
											isChanged = true;
											String newLinkedProjectAreaUrl = new StringBuilder(String.valueOf(newPublicUrl)).append(PROJECT_AREAS_URI_SEGEMENTS).append(projectAreaItemId).toString();
											if( mappingService.hasMappings() ){
												newLinkedProjectAreaUrl = mappingService.urlToJpi(newLinkedProjectAreaUrl);
											}
											linkedProjectAreaUrlAttr.setValue(newLinkedProjectAreaUrl);
										}
									}
								}
							}							
						}
						
						// As with project documents, the content is re-serialized and saved as
						// UTF-8 only when a link changed.
						if(isChanged){
							String newXmlString = MigrationUtils.xmlDocToString(document);
							logger.debug(new StringBuilder("the resource content will be updated to \n").append(newXmlString).toString());
							byte[] bytes = newXmlString.getBytes("UTF-8"); //$NON-NLS-1$							
							resource.setContent(new ByteArrayInputStream(bytes));
							resource.setContentLength(bytes.length);
							storageService.save(resource);							
						}
						else{
							logger.debug("no need to update this resource");
						}
					}
					catch(ResourceGoneException e){
						//skip a resource that is gone; the other resources are still processed
					}
					catch (Exception e) {
						// The error is logged and the next resource in this config area is
						// processed.
						logger.error(e.getMessage(), e);
					}
				}
			}
			catch(ResourceGoneException e){
				//skip a storage area that is gone; the other storage areas are still processed
			}
			catch (Exception e) {
				// A failure in this config area is logged, and the remaining config areas are
				// still processed.
				logger.error(e.getMessage(), e);
			}
		}
		
		logger.debug("End updating project area links in LPA projects");
	}

	/**
	 * The registry and callers can tell this handler apart from others by this fixed id.
	 */
	@Override
	public String getHandlerId() {
		return HANDLER_ID;
	}

}
