/*
 * Lists the configuration data instances of a project area or process template as XML, for the URI
 * instances with a context parameter that holds the item's UUID. get resolves the UUID first as a
 * project area and then as a process definition. It reads the compiled process specification
 * stored in that container's process data, parses it into a ProcessSpecificationModel and walks
 * the configuration data of the project configuration. Each element with both an id and an
 * instance URL becomes one representation, and the collected list is written as one XML document.
 */
package com.ibm.team.process.internal.service.configdata.resources;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.common.rest.representations.configdata.ConfigurationDataInstanceRepresentation;
import com.ibm.team.process.internal.common.rest.representations.configdata.ConfigurationDataInstancesRepresentation;
import com.ibm.team.process.internal.service.jfs.BaseJfsResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ConfigurationDataInstancesResource extends BaseJfsResource
{
    
    private static final String PROCESS_CONFIGURATION_DATA_INSTANCE_SEGMENT = "instances"; //$NON-NLS-1$
    
    private static final int EXPECTED_SEGMENTS = 1;
    

    @Override
    public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext serviceContext) throws TeamRepositoryException
    {
        // Here context is the bare UUID of the container, not a URL. A missing or empty value gets
        // a 400 reply.
        String elementId = request.getParameter("context"); //$NON-NLS-1$
        if (elementId == null || elementId.equals("")) //$NON-NLS-1$
        {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            String errorMessage =  Messages.getClientString("ConfigurationDataInstancesResource.0"); //$NON-NLS-1$
            writePlainTextResponse(response, errorMessage);
            return;
        }
        
        try
        {
            IProcessContainer processContainer = getProcessElement(response, serviceContext, elementId);
            // getProcessElement has already written the 404 reply when neither lookup found the
            // item.
            if (processContainer == null) {
            	return;
            }
    		List<ConfigurationDataInstanceRepresentation> configurationDataInstanceRepresentationList = new ArrayList<ConfigurationDataInstanceRepresentation>();
            ConfigurationDataElement[] dataElements = getConfigurationDataElements(processContainer, serviceContext);
            for (int i = 0; i < dataElements.length; i++) {
                ConfigurationDataElement configData = dataElements[i];
                String configurationDataTypeId = configData.getId();
                String instanceUrl = configData.getInstanceUrl();
                boolean isFinal = configData.isFinal();
                // Elements lacking an id or an instance URL, such as data held inline, are left
                // out. Example: of three elements where one has no URL, two entries are listed.
                if ((configurationDataTypeId != null) && (instanceUrl != null)) {
    		        ConfigurationDataInstanceRepresentation configurationDataInstanceRepresentation = new ConfigurationDataInstanceRepresentation();
    		        configurationDataInstanceRepresentation.configurationDataTypeId = configurationDataTypeId;
    		        // context repeats the id from the request, so each entry names the container
    		        // it came from.
    		        configurationDataInstanceRepresentation.context = elementId;
    		        configurationDataInstanceRepresentation.configurationDataInstanceUrl = instanceUrl;
					configurationDataInstanceRepresentation.configurationDataInstanceIsFinal = isFinal;
    		        configurationDataInstanceRepresentationList.add(configurationDataInstanceRepresentation);	
                }
            }
            
            // Write response
            ConfigurationDataInstancesRepresentation configurationDataInstancesRepresentation = new ConfigurationDataInstancesRepresentation();
            // A container with no listed elements still gets a 200 reply with an empty instances
            // collection.
            configurationDataInstancesRepresentation.configurationDataInstances = configurationDataInstanceRepresentationList.toArray(new ConfigurationDataInstanceRepresentation[0]);

            response.setStatus(HttpServletResponse.SC_OK);
            writeXmlResponse(response, configurationDataInstancesRepresentation.toXmlString());
            
        }
        catch (Exception ex)
        {
            // Any exception from the lookup, parsing or writing is wrapped, including the
            // IllegalArgumentException raised for an unparseable specification.
            throw new TeamRepositoryException(ex);
        }
    }

    private ConfigurationDataElement[] getConfigurationDataElements(IProcessContainer processContainer, IRestServiceContext serviceContext) throws TeamRepositoryException {
        // The compiled specification is read from the process data map under a fixed key and
        // decoded in full into a string.
        IContent content = (IContent)processContainer.getProcessData().get("com.ibm.team.internal.process.40.compiled.xml"); //$NON-NLS-1$
        String specString = createStringFromContent(content, serviceContext);
        ProcessSpecificationModel model = new ProcessSpecificationModel();
        // initialize reports a parse problem by returning the exception instead of throwing it, so
        // it is rethrown here with its message.
        Exception exception = model.initialize(specString);
        if (exception != null) {
            throw new IllegalArgumentException(exception.getMessage());
        }
        ProjectConfigurationElement projectConfiguration = model.getProjectConfiguration();
        // A specification with no project configuration or no data section yields an empty array,
        // not null.
        if (projectConfiguration != null) {
        	DataElement data = projectConfiguration.getData();
        	if (data != null) {
                return data.getConfigurationData();
        	}
        }
        return new ConfigurationDataElement[0];
    }
    
    public static boolean isResource(String[] uriSegments)
    {
        // Matches only the single segment instances.
        if (uriSegments.length == EXPECTED_SEGMENTS && uriSegments[0].equals(PROCESS_CONFIGURATION_DATA_INSTANCE_SEGMENT))
            return true;
        return false;
    }

    private static String createStringFromContent(IContent content, IServiceContext serviceContext) throws TeamRepositoryException
    {
        IContentService contentService = (IContentService) serviceContext.getPeerService(IContentService.class);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The whole content is buffered in memory and decoded with the character encoding recorded
        // on the content item. An encoding the JVM does not support becomes
        // TeamRepositoryException.
        contentService.retrieveContent(content, buffer);
        try
        {
            return new String(buffer.toByteArray(), content.getCharacterEncoding());
        }
        catch (UnsupportedEncodingException e)
        {
            throw new TeamRepositoryException(e);
        }
    }
    
    private IProcessContainer getProcessElement(HttpServletResponse response, IServiceContext serviceContext, String elementId)
            throws TeamRepositoryException
    {
        IProcessContainer processContainer = null;
        boolean bad = false;
        try
        {
            // The id is tried first as a project area. Only ItemNotFoundException falls through to
            // the process definition lookup; other failures propagate to get.
            IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(elementId), null);
            IRepositoryItemService itemSvc = (IRepositoryItemService) serviceContext.getPeerService(IRepositoryItemService.class);
            processContainer = (IProcessContainer) itemSvc.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        }
        catch (ItemNotFoundException ex)
        {
            // Not a project area, try a process template instead
            try
            {
                IProcessDefinitionHandle templateHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE.createItemHandle(UUID.valueOf(elementId), null);
                IRepositoryItemService itemSvc = (IRepositoryItemService) serviceContext.getPeerService(IRepositoryItemService.class);
                processContainer = (IProcessContainer) itemSvc.fetchItem(templateHandle, IRepositoryItemService.COMPLETE);
            }
            catch (ItemNotFoundException consumedEx)
            {
                // Set only when neither a project area nor a process definition with this id
                // exists.
                bad = true;
            }
        }
        if (bad)
        {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            String errorMessage = NLS.bind(Messages.getClientString("ConfigurationDataInstancesResource.1"), elementId); //$NON-NLS-1$
            // The not-found message is written with writeXmlResponse, and null is returned so get
            // stops.
            writeXmlResponse(response, errorMessage);           
        }
        return processContainer;
    }

}
