/*
 * Serves a GET that returns one configuration data entry from a process area's project
 * configuration as XML. Both "context" and "configDataId" are required and are checked in that
 * order, so a request missing both reports only "context". Each missing value gets a 400
 * plain-text reply and ends the request. When both are present, the context resolves to a process
 * area, and that area's server process is asked for the entry by its decoded id.
 */
package com.ibm.team.process.internal.service.runtime;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.rest.representations.runtime.ConfigurationDataRepresentation;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.security.ProcessSecurityService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

public class ConfigurationDataResource extends AbstractResource {

  private final static String PARAM_SECURITY_CONTEXT = "context"; //$NON-NLS-1$
  private final static String PARAM_CONFIGURATION_DATA_ID = "configDataId"; //$NON-NLS-1$
  
  @Override
  public void get(final String relativeUri, final HttpServletRequest request, final HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
    
    String contextUri = request.getParameter(PARAM_SECURITY_CONTEXT);
    if(contextUri == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      writePlainTextResponse(response, NLS.bind("Request to retrieve configuration data missing required parameter \"{0}\"", PARAM_SECURITY_CONTEXT)); //$NON-NLS-1$
      return;
    } else {
      contextUri = decodeString(contextUri);
    }
    
    // This check runs only after the context parameter has passed, so the order of the two error
    // messages is fixed.
    String configDataId = request.getParameter(PARAM_CONFIGURATION_DATA_ID);
    if(configDataId == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      writePlainTextResponse(response, NLS.bind("Request to retrieve configuration data missing required parameter \"{0}\"", PARAM_CONFIGURATION_DATA_ID)); //$NON-NLS-1$
      return;
    } else {
      configDataId = decodeString(configDataId);
    }
    
    IProcessArea processArea = ProcessSecurityService.getProcessArea(contextUri, context);
    IProcessServerService processService = (IProcessServerService)context.getPeerService(IProcessServerService.class);
    IServerProcess serverProcess = processService.getServerProcess(processArea);
    
    // The representation is created before the lookup, so an unknown id still produces a 200
    // reply, only without the configuration XML or the inheritance flag filled in.
    ConfigurationDataRepresentation representation = new ConfigurationDataRepresentation();
    IProcessConfigurationData configData = serverProcess.getProjectConfigurationData(configDataId);
    if(configData != null) {
      // The two casts require the returned object to be both an AbstractElement and a
      // ConfigurationDataElement; any other IProcessConfigurationData implementation fails here
      // with a ClassCastException.
      representation.configurationXml = ((AbstractElement)configData).toXML(null, null);
      representation.isInheritedFromProcessProvider = ((ConfigurationDataElement)configData).isInheritedFromProcessProvider();
    }
    
    response.setStatus(HttpServletResponse.SC_OK);
    writeXmlResponse(response, representation.toXmlString());
  }
  
}
