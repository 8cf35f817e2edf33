/*
 * Serves a GET that reports which permission configurations and which behavior (preconditions and
 * follow-up actions) apply to one operation in one process area, as XML. get validates and decodes
 * the request parameters, then hands them to getOperationReportRepresentation. That method
 * resolves the process area, asks the server process for permission configurations and a behavior
 * configuration, and copies both into the representation. populateSourceRepresentation fills the
 * shared source fields for each. The server process from the peer service is cast to
 * ServerProcess, so the lookups depend on that implementation.
 */
package com.ibm.team.process.internal.service.runtime;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.advice.IAdvisorDeclaration;
import com.ibm.team.process.common.advice.IParticipantDeclaration;
import com.ibm.team.process.internal.common.advice.ConfigurationSource;
import com.ibm.team.process.internal.common.advice.PermissionSource;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.rest.representations.runtime.BehaviorRepresentation;
import com.ibm.team.process.internal.common.rest.representations.runtime.ConfigurationSourceRepresentation;
import com.ibm.team.process.internal.common.rest.representations.runtime.PermissionRepresentation;
import com.ibm.team.process.internal.common.rest.representations.runtime.RuntimeOperationReportRepresentation;
import com.ibm.team.process.internal.service.ServerProcess;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.security.ProcessSecurityService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

public class RuntimeOperationReportsResource extends AbstractResource {

  /**
   * These public constants define the query parameter names this resource accepts, so renaming one
   * changes the request format.
   */
  public final static String OPERATION_ID_PARAMETER = "operationId"; //$NON-NLS-1$
  public final static String SECURITY_CONTEXT_PARAMETER = "context"; //$NON-NLS-1$
  public final static String ACTION_PARAMETER = "action"; //$NON-NLS-1$
  public final static String IS_PROJECT_OPERATION_PARAMETER = "isProjectOperation"; //$NON-NLS-1$
  
  /**
   * Operation id whose behavior comes from the initialization behavior configuration instead of
   * the project or process area lookups.
   */
  private final static String OP_CLIENT_INITIALIZE_PROJECT_AREA = "com.ibm.team.process.client.initializeProjectArea"; //$NON-NLS-1$
  
  @Override
  public void get(final String relativeUri, final HttpServletRequest request, final HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {
    
    // operationId is checked before context, so a request missing both gets a 400 that names only
    // operationId.
    String operationId = request.getParameter(OPERATION_ID_PARAMETER);
    if(operationId == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      writePlainTextResponse(response, NLS.bind("Request to retrieve runtime operation report missing parameter \"{0}\"", OPERATION_ID_PARAMETER)); //$NON-NLS-1$
      return;
    } else {
      operationId = decodeString(operationId);
    }
    
    String securityContext = request.getParameter(SECURITY_CONTEXT_PARAMETER);
    if(securityContext == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      writePlainTextResponse(response, NLS.bind("Request to retrieve runtime operation report missing parameter \"{0}\"", SECURITY_CONTEXT_PARAMETER)); //$NON-NLS-1$
      return;
    } else {
      securityContext = decodeString(securityContext);
    }
    
    // "action" may repeat. getParameterValues returns null when it is absent, and that is replaced
    // by an empty array so later code can use it without null checks. Each value is decoded in
    // place.
    String[] actions = request.getParameterValues(ACTION_PARAMETER);
    if(actions == null) {
      actions = new String[0];
    }
    for(int i = 0; i < actions.length; i++) {
      actions[i] = decodeString(actions[i]);
    }
    
    String isProjectOperationParam = request.getParameter(IS_PROJECT_OPERATION_PARAMETER);
    if(isProjectOperationParam != null) {
      isProjectOperationParam = decodeString(isProjectOperationParam);
    }
    // Boolean.parseBoolean is true only for "true" in any case, so an absent value, "yes" or "1"
    // all give false and select the process area lookups below.
    boolean isProjectOperation = Boolean.parseBoolean(isProjectOperationParam);

    RuntimeOperationReportRepresentation representation = getOperationReportRepresentation(operationId, securityContext, actions, isProjectOperation, context, response);
    
    response.setStatus(HttpServletResponse.SC_OK);
    writeXmlResponse(response, representation.toXmlString());
  }
  
  /**
   * Gathers the report from already decoded parameters. The permission lookup takes one of two
   * routes and the behavior lookup one of three, chosen by isProjectOperation and the operation
   * id.
   */
  protected RuntimeOperationReportRepresentation getOperationReportRepresentation(String operationId, String securityContext, String[] actions, boolean isProjectOperation,
      IRestServiceContext context, HttpServletResponse response) throws TeamRepositoryException {
    
    IProcessArea processArea = ProcessSecurityService.getProcessArea(securityContext, context);
    IProcessServerService processService = (IProcessServerService)context.getPeerService(IProcessServerService.class);
    ServerProcess serverProcess = (ServerProcess)processService.getServerProcess(processArea);
    
    RuntimeOperationReportRepresentation representation = new RuntimeOperationReportRepresentation();
    
    OperationPermissionsConfiguration[] permissionConfigurations;
    // With the project flag set, the area is cast to IProjectArea and the static permission
    // configurations are used; a context that is not a project area fails that cast. Otherwise the
    // lookup also takes the area's development line from the process service.
    if(isProjectOperation) {
      permissionConfigurations = serverProcess.getStaticPermissionConfigurations((IProjectArea)processArea, operationId, actions, null);
    } else {
      permissionConfigurations = ((ServerProcess)serverProcess).getPermissionConfigurations(processArea, processService.getDevelopmentLine(processArea), operationId, actions, null);
    }
    
    Set<String> permittedActions = new HashSet<>();
    if(permissionConfigurations != null) {
      for(int i = 0; i < permissionConfigurations.length && permittedActions.size() < actions.length; i++) {
        OperationPermissionsConfiguration configuration = permissionConfigurations[i];
        permittedActions.addAll(OperationAdviceManager.getPermittedActions(Arrays.asList(actions), configuration));
      }
    }
    
    // One PermissionRepresentation is built per configuration, in the order the server process
    // returned them.
    representation.permissions = new PermissionRepresentation[permissionConfigurations.length];
    for(int i = 0; i < permissionConfigurations.length; i++) {
      OperationPermissionsConfiguration permissionsConfiguration = permissionConfigurations[i];
      // The source is cast to PermissionSource to read its permitted actions. Its final flag is
      // copied onto the permission and, through populateSourceRepresentation, onto the nested
      // source.
      PermissionSource source = (PermissionSource)permissionsConfiguration.getSource();
      PermissionRepresentation permissionRepresentation = new PermissionRepresentation();
      permissionRepresentation.permissionSource = new ConfigurationSourceRepresentation();
      permissionRepresentation.isFinal = source.isFinal();
      populateSourceRepresentation(source, permissionRepresentation.permissionSource);
      // These are all actions the source permits, not only the requested ones. For example, a
      // source permitting "save" and "delete" gives two Action entries even if only "save" was
      // requested.
      String[] sourceActions = source.getPermittedActions();
      permissionRepresentation.permittedActions = new PermissionRepresentation.Action[sourceActions.length];
      for(int j = 0; j < sourceActions.length; j++) {
        PermissionRepresentation.Action actionRepresentation = new PermissionRepresentation.Action();
        actionRepresentation.actionId = sourceActions[j];
        permissionRepresentation.permittedActions[j] = actionRepresentation;
      }
      representation.permissions[i] = permissionRepresentation;
    }
    
    // The behavior element is always present. When no behavior configuration is found, its
    // preconditions, follow-up actions and source stay unset.
    representation.behavior = new BehaviorRepresentation();
    
    OperationBehaviorConfiguration behaviorConfiguration;
    // The initialization operation is checked first, so it wins over the project flag. For
    // example, com.ibm.team.process.client.initializeProjectArea with isProjectOperation true
    // still takes this branch.
    if(OP_CLIENT_INITIALIZE_PROJECT_AREA.equals(operationId)) {
      behaviorConfiguration = serverProcess.getInitializationBehaviorConfiguration(operationId, null);
    } else if(isProjectOperation) {
      behaviorConfiguration = serverProcess.getStaticBehaviorConfiguration((IProjectArea)processArea, operationId, null);
    } else {
      behaviorConfiguration = serverProcess.getBehaviorConfiguration(processArea, processService.getDevelopmentLine(processArea), operationId, null);
    } 
    
    if(behaviorConfiguration != null) {
      
      // Advisor declarations become preconditions in array order. Each one's configuration element
      // is cast to AbstractElement and serialized to XML.
      IAdvisorDeclaration[] advisors = serverProcess.getAdvisorDeclarations(behaviorConfiguration);
      representation.behavior.preconditions = new BehaviorRepresentation.PreconditionRepresentation[advisors.length];
      for(int i = 0; i < advisors.length; i++) {
        IAdvisorDeclaration advisor = advisors[i];
        BehaviorRepresentation.PreconditionRepresentation preconditionRepresentation = new BehaviorRepresentation.PreconditionRepresentation();
        preconditionRepresentation.id = advisor.getIdentifier();
        preconditionRepresentation.name = advisor.getName();
        preconditionRepresentation.description = advisor.getDescription();
        preconditionRepresentation.overrulable =  advisor.isOverrulable();
        preconditionRepresentation.optional = advisor.isOptional();
        preconditionRepresentation.configurationXML = ((AbstractElement)advisor.getConfigurationElement()).toXML(null, null);
        representation.behavior.preconditions[i] = preconditionRepresentation;
      }
      
      // Participant declarations become follow-up actions the same way, but unlike preconditions
      // they carry no overrulable flag.
      IParticipantDeclaration[] participants = serverProcess.getParticipantDeclarations(behaviorConfiguration);
      representation.behavior.followupActions = new BehaviorRepresentation.FollowupActionRepresentation[participants.length];
      for(int i = 0; i < participants.length; i++) {
        IParticipantDeclaration participant = participants[i];
        BehaviorRepresentation.FollowupActionRepresentation followupAction = new BehaviorRepresentation.FollowupActionRepresentation();
        followupAction.id = participant.getIdentifier();
        followupAction.name = participant.getName();
        followupAction.description = participant.getDescription();
        followupAction.optional = participant.isOptional();
        followupAction.configurationXML = ((AbstractElement)participant.getConfigurationElement()).toXML(null, null);
        representation.behavior.followupActions[i] = followupAction;
      }
      
      // The behavior source is serialized only when present, while the final flag below is copied
      // in every case.
      ConfigurationSource behaviorSource = behaviorConfiguration.getSource();
      if(behaviorSource != null) {
        ConfigurationSourceRepresentation behaviourSourceRepresentation = new ConfigurationSourceRepresentation();
        populateSourceRepresentation(behaviorSource, behaviourSourceRepresentation);
        representation.behavior.behaviorSource = behaviourSourceRepresentation;
      }
      
      representation.behavior.isFinal = behaviorConfiguration.isFinal();
    }
    
    return representation;
  }
  
  /**
   * Copies a configuration source's identity fields and final flag into a representation. Both
   * permission sources and the behavior source use it, so all sources appear in one form.
   */
  private void populateSourceRepresentation(ConfigurationSource source, ConfigurationSourceRepresentation sourceRepresentation) {
    sourceRepresentation.contentKey = source.getContentKey();
    sourceRepresentation.contentUuid = source.getContentUuid();
    sourceRepresentation.roleId = source.getRoleId();
    sourceRepresentation.sourceAreaItemUuid = source.getSourceAreaItemUuid();
    sourceRepresentation.isTeamArea = source.isAreaIsTeamArea();
    sourceRepresentation.isFinal = source.isFinal();
  }

}
