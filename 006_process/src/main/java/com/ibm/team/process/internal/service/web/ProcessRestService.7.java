package com.ibm.team.process.internal.service.web;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.ElementBuilderDirectives;
import com.ibm.team.process.internal.common.model.ModelGenerator;
import com.ibm.team.process.internal.common.model.ProcessModelChange;
import com.ibm.team.process.internal.common.model.customization.TeamCustomizationModel;
import com.ibm.team.process.internal.common.model.customization.WriteableTeamCustomizationModel;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.WriteableProcessSpecificationModel;
import com.ibm.team.process.internal.common.rest.PermissionDTO;
import com.ibm.team.process.internal.common.rest.ProcessDefinitionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessDefinitionTranslationService;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.PermissionPath;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * REST entry points for process operations, together with helpers that edit process specification
 * and customization XML.
 */
@SuppressWarnings("restriction")
public class ProcessRestService extends AbstractService implements IProcessRestService {
        
    public void postGenerateTeamInvitations(ParmsGenerateTeamInvitations parms) throws TeamRepositoryException {
		
		if (parms.jsonInvitees == null || parms.jsonInvitees.length() == 0)
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "jsonInvitees")); //$NON-NLS-1$ //$NON-NLS-2$
		// At least one of the two area ids is required. When both are given, the project area is
		// used and the team area id is ignored.
		if ((parms.projectAreaUuid == null || parms.projectAreaUuid.length() == 0) && (parms.teamAreaUuid == null || parms.teamAreaUuid.length() == 0))
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameterTwo"), "projectAreaUuid", "teamAreaUuid")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		
		IContributorHandle[] recipients = null;
		try
		{
            JSONArray userArray = JSONArray.parse(new StringReader(parms.jsonInvitees));
            recipients = new IContributorHandle[userArray.size()];
            for (int i = 0; i < recipients.length; i++) {
            	// Each array entry's string form must parse as a UUID. An empty JSON array is
            	// accepted and yields no recipients.
            	recipients[i] = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(userArray.get(i).toString()), null);
            }
		} catch (IOException e) {
            // Parsing errors in the invitee JSON reach the caller as a TeamRepositoryException.
            throw new TeamRepositoryException(e);
		}
		
		IProcessAreaHandle processHandle = null;
		if ((parms.projectAreaUuid != null) && (parms.projectAreaUuid.length() != 0)) {
			processHandle = (IProcessAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.projectAreaUuid), null);
		} else {
			processHandle = (IProcessAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.teamAreaUuid), null);
		}
		
		this.generateTeamInvitation(parms.subject, parms.message, parms.cc, recipients, processHandle);
	}
    
    /**
     * This only delegates to the process service. Because it is protected, a subclass can override
     * it to redirect the call.
     */
    protected void generateTeamInvitation(String subject, String message, String cc, IContributorHandle[] recipients, IProcessAreaHandle processHandle) throws TeamRepositoryException {
    	getProcessService().generateTeamInvitation(subject, message, cc, recipients, processHandle);
    }

	/**
	 * Delete a process definition.
	 */
	public ProcessDefinitionDTO postDeleteProcessDefinition(ParmsUUID parms) throws TeamRepositoryException {
    	
    	if ((parms.uuid == null) || (parms.uuid.length() == 0))
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("ProcessRestService.MissingRequiredParameter"), "itemId")); //$NON-NLS-1$ //$NON-NLS-2$
    	
    	try {
			IProcessDefinitionHandle processHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.uuid), null);
			IItemChangeReport report = getProcessService().deleteProcessItem(processHandle, true);
			// Only the first deleted item is reported back, and it is treated as the process
			// definition.
			IProcessDefinition definition = (IProcessDefinition) report.getDeletedProcessItems()[0];
			
			ProcessDefinitionDTO processDTO = RestFactory.eINSTANCE.createProcessDefinitionDTO();
			processDTO.setItemId(definition.getItemId().getUuidValue());
			processDTO.setName(definition.getName());
			
			return processDTO;
			
    	} catch (PermissionDeniedException exception) {
    		// A denied permission is reported as a canceled operation carrying the same message.
    		throw new TeamOperationCanceledException(exception.getMessage());
    	}
	}
		
	private IContentService getContentService()
	{
		return (IContentService) this.getService(IContentService.class);
	}
	
	private IContributorService getContributorService() {
		return (IContributorService) this.getService(IContributorService.class);
	}
	
	private IRepositoryItemService getRepoItemService() {
	    	return (IRepositoryItemService) this.getService(IRepositoryItemService.class);
	}
	
	private IQueryService getQueryService() {
		return (IQueryService) this.getService(IQueryService.class);
	}
	
	private IServerQueryService getServerQueryService() {
		return (IServerQueryService) this.getService(IServerQueryService.class);
	}
	
	private IProcessService getProcessService() {
		return (IProcessService) this.getService(IProcessService.class);
	}
	private IProcessDefinitionTranslationService getProcessDefinitionTranslationService() {
		return (IProcessDefinitionTranslationService) this.getService(IProcessDefinitionTranslationService.class);
	}
	private IProcessServerService getProcessServerService() {
		return (IProcessServerService) this.getService(IProcessServerService.class);
	}   
	private ILicenseService getLicenseService() {
		return (ILicenseService) this.getService(ILicenseService.class);
	}

	private String processPermissionChanges(PermissionDTO[] extensionPermissions, boolean grant, boolean processSpecificationChange, int changeType, String itemId, String roleId,
			PermissionPath iterationPath, String operationId, String[] actionPaths, String xmlSource)
			throws TeamRepositoryException {
		StringBuffer changedSpec = new StringBuffer(xmlSource);
		AbstractModel model = null;
		for (int i=0; i < actionPaths.length; i++) {
			// The model is rebuilt from the current text on every pass because each change carries
			// start and end offsets into the text the model was parsed from. Once an earlier
			// action path has been spliced in, offsets from an older model would point at the
			// wrong characters. An empty actionPaths array returns xmlSource unchanged.
			if (processSpecificationChange) {
    			model = createProcessSpecificationModel(changedSpec.toString());
    		} else {
				model = createTeamCustomizationModel(changedSpec.toString());
			}
			ProcessModelChange[] changes = new ProcessModelChange[0];
			// Each path is the operation id and the action path joined by "~#_~#". For example,
			// operation "a" and action "b" give "a~#_~#b". Each pass holds exactly one path.
			PermissionPath[] paths = new PermissionPath[] {new PermissionPath(operationId + "~#_~#" + actionPaths[i])};
			if (grant) {
				switch (changeType) {
				case 0: // Project configuration
					model.setProjectPermissions(extensionPermissions);
					// The cast requires processSpecificationChange to be true. A team
					// customization model here would throw ClassCastException.
					changes = ((WriteableProcessSpecificationModel) model).grantProjectConfigurationPermissions(roleId, paths);
					break;
				case 1: // Team configuration
					model.setTeamPermissions(extensionPermissions);
					changes = model.grantTeamConfigurationPermissions(roleId, paths);
					break;
				case 2: // Permissions per development line 
					model.setTeamPermissions(extensionPermissions);
					changes = model.grantDevelopmentLinePermissions(itemId, roleId, paths);
					break;
				case 3: // Permissions per iteration type
					model.setTeamPermissions(extensionPermissions);
					changes = model.grantIterationTypePermissions(itemId, roleId, paths);
					break;
				case 4: // Permissions per iteration
					model.setTeamPermissions(extensionPermissions);
					changes = model.grantIterationPermissions(itemId, iterationPath, roleId, paths);
					break;
				}
	    	} else {
				// Revoke accepts codes 0 to 8. Codes 5 to 8 reuse the handling of 1 to 4 and pass
				// true as the extra flag. Grant only handles 0 to 4, so any other code leaves
				// changes empty and the text unchanged.
				switch (changeType) {
				case 0: // Project configuration
					model.setProjectPermissions(extensionPermissions);
					changes = ((WriteableProcessSpecificationModel) model).revokeProjectConfigurationPermissions(roleId, paths);
					break;
				case 1: // Team configuration
				case 5:
					model.setTeamPermissions(extensionPermissions);
					changes = model.revokeTeamConfigurationPermissions(roleId, paths, changeType == 5);
					break;
				case 2: // Permissions per development line 
				case 6:
					model.setTeamPermissions(extensionPermissions);
					changes = model.revokeDevelopmentLinePermissions(itemId, roleId, paths, changeType == 6);
					break;
				case 3: // Permissions per iteration type
				case 7:
					model.setTeamPermissions(extensionPermissions);
					changes = model.revokeIterationTypePermissions(itemId, roleId, paths, changeType == 7);
					break;
				case 4: // Permissions per iteration
				case 8:
					model.setTeamPermissions(extensionPermissions);
					changes = model.revokeIterationPermissions(itemId, iterationPath, roleId, paths, changeType == 8);
					break;
				}
			}
			for (int j = 0; j < changes.length; j++) {
				ProcessModelChange change = changes[j];
				// Null entries in the change array are skipped and leave the text untouched.
				if (change == null) {
					continue;
				}
				String changedXML = change.getXMLSourceChange();
				// update blank customization document
				if (model instanceof WriteableTeamCustomizationModel) {
					WriteableTeamCustomizationModel teamCustomizationModel = (WriteableTeamCustomizationModel) model;
					// A customization that started blank was parsed from the default XML, so the
					// first change is applied relative to that default. Clearing the flag makes
					// later changes in this pass splice into changedSpec as usual. The next pass
					// reparses non-empty text, so it is never new again.
					if (teamCustomizationModel.isNewCustomization()) {
						// For team configuration, the change's XML becomes the whole document.
						// Every other type splices it into a fresh copy of the default XML.
						if (changeType == 1) {
							changedSpec = new StringBuffer(change.getXMLSourceChange());
						} else {
							changedSpec = new StringBuffer(WriteableTeamCustomizationModel.getDefaultXML());
							changedSpec.replace(change.getStartOffset(), change.getEndOffset(), changedXML);
						}
						teamCustomizationModel.setNewCustomization(false);
					}
					else {
						changedSpec.replace(change.getStartOffset(), change.getEndOffset(),	changedXML);
					}
				}
				else {
					changedSpec.replace(change.getStartOffset(), change.getEndOffset(),	changedXML);
				}
			}
		}
		return changedSpec.toString();
	}

	// The generated model records element offsets so that changes can be spliced into the source XML.
	private ProcessSpecificationModel createProcessSpecificationModel(
			String specificationXML) throws TeamRepositoryException {

		ProcessSpecificationModel model = new WriteableProcessSpecificationModel() {
			protected ModelGenerator createModelGenerator() {
				ModelGenerator generator = new ModelGenerator(this);
				// Offsets must be computed, or the ProcessModelChange start and end positions
				// could not be used to splice into the source string.
				generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
				return generator;
			}
		};
		// A null specification skips initialization, and the model is returned without any parsed
		// content.
		if (specificationXML != null) {
			Exception initializeException = model.initialize(specificationXML);
			if (initializeException != null) {
				throw new TeamRepositoryException(initializeException);
			}
		}
		return model;
	}
	
	private TeamCustomizationModel createTeamCustomizationModel(
			String customizationXML) throws TeamRepositoryException {

		WriteableTeamCustomizationModel model = new WriteableTeamCustomizationModel() {
			protected ModelGenerator createModelGenerator() {
				ModelGenerator generator = new ModelGenerator(this);
				generator.setDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS, Boolean.TRUE);
				return generator;
			}
		};
		if (customizationXML != null) {
			// initialize blank customization document
			if (customizationXML.length() == 0) {
				customizationXML = WriteableTeamCustomizationModel.getDefaultXML();
				model.setNewCustomization(true);
			}
			Exception initializeException = model.initialize(customizationXML);
			if (initializeException != null) {
				throw new TeamRepositoryException(initializeException);
			}
		}
		return model;
	}
	
	private String createStringFromContent(IContent content) throws TeamRepositoryException {
		// A null content yields an empty string rather than an error.
		if (content == null)
			return ""; //$NON-NLS-1$
		IContentService service = getContentService();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		service.retrieveContent(content, stream);
		try {
			// The bytes are decoded with the content's own character encoding. An encoding the JVM
			// does not support is wrapped in a TeamRepositoryException.
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private String changePermissions(ParmsPostProjectArea projectAreaParms, IProjectArea projectArea, String specificationXML) throws TeamRepositoryException {
		String contentKey = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
		// Each category is applied in a fixed order, and each step edits the XML returned by the
		// step before. A null JSON field skips only its own category.
		IProcessExtensionData processExtensions = getProcessService().getProcessExtensions(projectArea.getOwningApplicationKey());
		PermissionExtensionDataReader reader = new PermissionExtensionDataReader(processExtensions, getRepoItemService(), getContentService(), getQueryService(), getProcessService(), projectArea);
		// configuration
		if (projectAreaParms.jsonProjectConfigurationPermissions != null) {
			String errorMessageBinding = "projectAreaParms.jsonProjectConfigurationPermissions";
			// Code 0 selects project configuration permissions and code 1 selects team
			// configuration permissions, matching the switch in processPermissionChanges.
			specificationXML = changeConfigurationPermissions(projectAreaParms.jsonProjectConfigurationPermissions, projectArea, reader.getProjectPermissions(), errorMessageBinding, 0, contentKey, specificationXML);
		}
		if (projectAreaParms.jsonTeamConfigurationPermissions != null) {
			String errorMessageBinding = "projectAreaParms.jsonTeamConfigurationPermissions";
			specificationXML = changeConfigurationPermissions(projectAreaParms.jsonTeamConfigurationPermissions, projectArea, reader.getTeamPermissions(), errorMessageBinding, 1, contentKey, specificationXML);
		}
		if (projectAreaParms.jsonDevelopmentLinePermissions != null) {
			specificationXML = changeDevelopmentLinePermissions(projectAreaParms, projectArea, reader.getTeamPermissions(), specificationXML);
		}
		if (projectAreaParms.jsonIterationTypePermissions != null) {
			String errorMessageBinding = "projectAreaParms.jsonIterationTypePermissions";
			specificationXML = changeIterationTypePermissions(projectAreaParms.jsonIterationTypePermissions, projectArea, reader.getTeamPermissions(), contentKey, errorMessageBinding, specificationXML);
		}
		if (projectAreaParms.jsonIterationPermissions != null) {
			String errorMessageBinding = "projectAreaParms.jsonIterationPermissions";
			specificationXML = changeIterationPermissions(projectAreaParms.jsonIterationPermissions, projectArea, reader.getTeamPermissions(), contentKey, errorMessageBinding, specificationXML);
		}
		return specificationXML;
	}
	
	private String changeConfigurationDataInstances(ParmsPostProjectArea projectAreaParams, IProjectArea projectArea, String specificationXML) throws TeamRepositoryException {
		String contentKey = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$
		try {
			specificationXML = doChangeConfigurationDataInstances(projectAreaParams, contentKey, specificationXML,projectArea);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
		return specificationXML;
	}

	private String doChangeConfigurationDataInstances(ParmsPostProjectArea projectAreaParams, String contentKey, String specificationXML, IProjectArea projectArea) throws Exception {
		// With no instances requested, the input is returned as is, even when it is null.
		if (projectAreaParams.jsonConfigurationDataTypeInstances == null || projectAreaParams.jsonConfigurationDataTypeInstances.length <= 0)
			return specificationXML;
		
		if (contentKey == null || contentKey.trim().length() <= 0)
			contentKey = "com.ibm.team.internal.process.compiled.xml"; //$NON-NLS-1$

		// With no XML given, the text is loaded from the project area's process data under
		// contentKey. If that content is absent, the empty string fails to parse and surfaces as a
		// TeamRepositoryException.
		if (specificationXML == null) {
			IContent content = (IContent) projectArea.getProcessData().get(contentKey);
			specificationXML = createStringFromContent(content);
		}

		// The string is encoded as UTF-8 before parsing, so the parser reads bytes rather than the
		// original string.
		Document document = this.getXmlDocument(new ByteArrayInputStream(specificationXML.getBytes("UTF-8")));
		String namespace = document.getDocumentElement().getNamespaceURI();
		
		// Each entry is read as an array of configuration point id, instance URL and final flag,
		// in that order.
		List<String[]> configurationPointInstanceList = getConfigurationPointInstanceList(projectAreaParams.jsonConfigurationDataTypeInstances);
		
		Node projectConfigNode = null;
		Node dataNode = null;
		
		NodeList projectNodeList = document.getElementsByTagNameNS(namespace, "project-configuration"); //$NON-NLS-1$
		if (projectNodeList == null || projectNodeList.getLength() == 0 ){
				// A missing project-configuration element is created with an empty data child, to
				// hold the configuration-data entries added below.
				projectConfigNode = document.createElement("project-configuration"); //$NON-NLS-1$
				NodeList teamNodeList = document.getElementsByTagNameNS(namespace, "team-configuration"); //$NON-NLS-1$
				if (teamNodeList == null && teamNodeList.getLength() <=0)
					document.getFirstChild().appendChild(projectConfigNode);
				else 
					document.getFirstChild().insertBefore(projectConfigNode,teamNodeList.item(0));
		
				dataNode = document.createElement("data"); //$NON-NLS-1$
				projectConfigNode.appendChild(dataNode);
		}
		else{
			projectConfigNode = projectNodeList.item(0);
			
			NodeList dataNodelist = document.getElementsByTagNameNS(namespace,"data"); //$NON-NLS-1$
			if (dataNodelist == null || dataNodelist.getLength() == 0){
				dataNode = document.createElement("data"); //$NON-NLS-1$
				projectConfigNode.appendChild(dataNode);
			}
			else
				dataNode = dataNodelist.item(0);
		}
		
		NodeList configDataNodeList = ((Element)dataNode).getElementsByTagNameNS(namespace,"configuration-data"); //$NON-NLS-1$

		// add or update each configuration point
		for (int k = 0; k < configurationPointInstanceList.size();  k++) {
			String[] configurationPointInstance = (String[]) configurationPointInstanceList.get(k);
			String configurationPointId = configurationPointInstance[0];
			String instanceUrl = configurationPointInstance[1];
			String isFinal	= configurationPointInstance[2];
			
			Element configurationPointNode = null;
			// An existing entry is matched by its id attribute, and the first match wins. Without
			// a match, a new element is appended under the data node.
			if (configDataNodeList != null && configDataNodeList.getLength() > 0){
				for (int i=0;i<configDataNodeList.getLength();i++){
					Element configData =(Element) configDataNodeList.item(i);
					if (configurationPointId.equals(configData.getAttribute("id"))){ //$NON-NLS-1$
						configurationPointNode = configData;
						break;
					}
				}
			}

			// if not found, create a new node.
			if (configurationPointNode == null) {
				configurationPointNode = document.createElement("configuration-data"); //$NON-NLS-1$
								
				configurationPointNode.setAttribute("id", configurationPointId); //$NON-NLS-1$
				dataNode.appendChild(configurationPointNode);
			}
			
			// now update the attributes.
			configurationPointNode.setAttribute("final", isFinal); //$NON-NLS-1$
			configurationPointNode.setAttribute("url", instanceUrl); //$NON-NLS-1$
		}
		XMLMemento rootMemento = new XMLMemento(document, document.getDocumentElement());
		specificationXML = asXMLString(rootMemento, null);
		return specificationXML;
	}

	/**
	 * Serialize the XMLMemento to a String.
	 * 
	 * @param memento
	 *            the XMLMemento to write
	 * @param delimiter
	 *            the delimiter to use. e.g. "\n" or "\r\n". If null, the line
	 *            delimiters are left as serialized.
	 * 
	 * @return the String
	 * @throws Exception
	 *             if there's a problem
	 * 
	 */
	private String asXMLString(XMLMemento memento, String delimiter) throws Exception {
		String xml = AbstractModel.serializeDocument(memento.getDocument());
		// Drop the XML declaration and everything up to the next tag
		int i = xml.indexOf("<?xml"); //$NON-NLS-1$
		int j = xml.indexOf("<", i + 5); //$NON-NLS-1$
		if (j >= 0) {
			xml = xml.substring(j);
		}
		// Replace the line delimiters with a passed in delimiter
		if (delimiter != null) {
			String platformDelimiter = System.getProperty("line.separator"); //$NON-NLS-1$
			// Delimiters are replaced only when the requested one differs from the platform
			// line.separator.
			if (platformDelimiter != null
					&& !platformDelimiter.equals(delimiter)) {
				xml = xml.replace(platformDelimiter, delimiter);
			}
		}
		return xml;
	}
	
	private Document getXmlDocument(InputStream inputStream) throws TeamRepositoryException {
		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		docBuilderFactory.setNamespaceAware(true);
		try {
			// do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			docBuilderFactory.setXIncludeAware(false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			// Warnings abort the parse just like errors, so any parser diagnostic ends in a
			// TeamRepositoryException.
			docBuilder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException exception) throws SAXException {
					throw exception;
				}
				public void fatalError(SAXParseException exception) throws SAXException {
					throw exception;
				}
				public void error(SAXParseException exception) throws SAXException {
					throw exception;
				}
			});
			return docBuilder.parse(inputStream);
		} catch (ParserConfigurationException exception) {
			throw new TeamRepositoryException(exception);
		} catch (SAXException exception) {
			throw new TeamRepositoryException(exception);
		} catch (IOException exception) {
			throw new TeamRepositoryException(exception);
		}
	}
	
}
