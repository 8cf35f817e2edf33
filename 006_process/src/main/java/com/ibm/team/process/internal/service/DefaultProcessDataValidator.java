/*
 * Checks process data before it is stored: a process definition, a project area's process
 * specification, and a team area's customization. Each public check takes the relevant XML content
 * from the item's process data map. It reads that content fully into a string through the
 * context's content service and passes it to ProcessValidationUtil along with the allowed roles.
 * When a specification is present, it is parsed into a ProcessSpecificationModel. Each
 * configuration data delta it declares must have at least one registered delta validator and must
 * pass a duplicate-edit check before those validators run. Any broken rule surfaces as a
 * ProcessDataValidationException.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IModifyElement;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRemoveAttribute;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ISetAttribute;
import com.ibm.team.process.common.ISetText;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataDeltaElement;
import com.ibm.team.process.internal.common.model.specification.DataElement;
import com.ibm.team.process.internal.common.model.specification.ModifyElement;
import com.ibm.team.process.internal.common.model.specification.ProcessSpecificationModel;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.common.util.AbstractProcess;
import com.ibm.team.process.internal.common.util.ProcessValidationUtil;
import com.ibm.team.process.internal.service.delta.config.registry.ConfigurationDataDeltaValidatorRegistry;
import com.ibm.team.process.internal.service.delta.config.registry.IConfigurationDataDeltaValidatorDescriptor;
import com.ibm.team.process.internal.service.jfs.utils.ServiceLogger;
import com.ibm.team.process.service.IConfigurationDataDeltaValidator;
import com.ibm.team.process.service.IProcessDataValidator;
import com.ibm.team.process.service.IServerProcessContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.osgi.util.NLS;

/**
 * Provides a common validation service which insures various parts of the process are valid. This
 * validator is in charge of enforcing the correctness of project area process data, a process
 * definition and its particular process data, and team area customization.
 */
public class DefaultProcessDataValidator implements IProcessDataValidator {

  /**
   * Service context from client
   */
  private final IServerProcessContext fContext;

  /**
   * Shared by all instances; used here only for a debug message when a consumed process source is
   * not a provider.
   */
  protected static final ServiceLogger fgLogger = new ServiceLogger(LogFactory
      .getLog(DefaultProcessDataValidator.class));

  /**
   * Instantiates the process data validator with the given base service context.
   * 
   * @param context
   *          service context from the client side
   */
  public DefaultProcessDataValidator(IServerProcessContext context) {
    fContext = context;
  }

  /**
   * Subclasses reach the content and repository item services through this context.
   */
  protected IServerProcessContext getContext() {
    return fContext;
  }

  /**
   * @see com.ibm.team.process.service.IProcessDataValidator#validateProcessDefinition(com.ibm.team.process.common.IProcessDefinition,
   *      com.ibm.team.process.common.IProcessDefinition)
   */
  @Override
public void validateProcessDefinition(IProcessDefinition previousDefinition,
      IProcessDefinition newDefinition) throws ProcessDataValidationException,
      TeamRepositoryException {
    Map data = newDefinition.getProcessData();
    IContent specification = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml");
    IContent state = (IContent) data.get("com.ibm.team.internal.process.state.xml");
    // A definition without the state entry is rejected before anything is parsed, even when a
    // specification is present.
    if (state == null)
      throw new ProcessDataValidationException("Process template must contain timelines source");
    // getRoles parses the specification itself, so when one is present it is read and parsed
    // twice: once here for its roles and once below for validation.
    IRole[] roles = getRoles(newDefinition);
    if (specification != null) {
      ProcessSpecificationModel model = createProcessSpecificationModel(createStringFromContent(specification));
      ProcessValidationUtil.validateProcessDefinitionData(model, createStringFromContent(state),
          roles);
      validateConfigurationDataDeltas(model);
    } else {
      // Without a specification, only the state content is validated and no configuration deltas
      // are checked.
      ProcessValidationUtil.validateProcessState(createStringFromContent(state));
    }
  }

  protected IRole[] getRoles(IProcessDefinition definition) throws TeamRepositoryException {
    // Starts empty so that a definition without a specification yields only the default role. For
    // example, a specification declaring two roles yields a three-element array with
    // AbstractProcess.fgDefaultRole last.
    IRole[] roles = new IRole[0];
    Map data = definition.getProcessData();
    IContent content = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml");
    if (content != null) {
      ProcessSpecificationModel model = new ProcessSpecificationModel();
      Exception exception = model.initialize(createStringFromContent(content));
      // A parse failure here is thrown as an IllegalArgumentException carrying the parser's
      // message.
      if (exception != null)
        throw new IllegalArgumentException(exception.getMessage());
      roles = model.getRoleDefinitions();
    }
    ArrayList roleList = new ArrayList<IRole>(Arrays.asList(roles));
    roleList.add(AbstractProcess.fgDefaultRole);
    return (IRole[]) roleList.toArray(new IRole[roleList.size()]);
  }

  /**
   * @see com.ibm.team.process.service.IProcessDataValidator#validateProcessData(com.ibm.team.process.common.IProjectArea,
   *      com.ibm.team.process.common.IProjectArea)
   */
  @Override
public void validateProcessData(IProjectArea previousArea, IProjectArea newArea, IRole[] roles)
      throws ProcessDataValidationException, TeamRepositoryException {
    Map data = newArea.getProcessData();
    IContent specification = (IContent) data.get("com.ibm.team.internal.process.40.compiled.xml");
    // A project area may omit its own specification only when it takes its process from another
    // area, local or remote. newArea must be a ProjectArea implementation, as the casts here and
    // below require.
    if (specification == null && //
        ((ProjectArea) newArea).getProcessProvider() == null && //
        ((ProjectArea) newArea).getRemoteProcessProvider() == null)
      throw new ProcessDataValidationException("Project area must contain a process specification");
    if (specification != null) {
      String specificationString = createStringFromContent(specification);
      ProcessSpecificationModel model = createProcessSpecificationModel(specificationString);
      ProcessValidationUtil.validateProcessSpecification(model, roles);
      validateConfigurationDataDeltas(model);
      // A provider's specification gets extra provider checks. isNewProvider is true for a newly
      // created area (no previous area) or for one that was not a provider before: previous false
      // and new true gives true, previous true gives false.
      if (((ProjectArea) newArea).isProcessProvider()) {
        boolean isNewProvider;
        if (previousArea == null)
          isNewProvider = true;
        else
          isNewProvider = !((ProjectArea) previousArea).isProcessProvider();
        ProcessValidationUtil.validateProcessProvider(newArea, specificationString, isNewProvider);
      }
      // This runs only when the area carries its own specification, since it sits inside that
      // branch. The consumed provider is fetched in full and must itself be marked as a provider.
      // Item ids go only to the debug log, while the exception message names just this area.
      if (((ProjectArea) newArea).getProcessProvider() != null) {
        IProjectAreaHandle handle = ((ProjectArea) newArea).getProcessProvider();
        ProjectArea processProvider = (ProjectArea) fContext.getRepositoryItemService()
            .fetchItem(handle, IRepositoryItemService.COMPLETE);
        if (!processProvider.isProcessProvider()) {
          fgLogger.debug(NLS
              .bind(
                  "Project area \"{0}(itemId: {1})\" consumes process from \"{2} (itemId: {3})\" which is not a process provider!", //$NON-NLS-1$
                  new Object[] {
                      newArea.getName(),
                      newArea.getItemId(),
                      processProvider.getName(),
                      processProvider.getItemId()
                  }));
          throw new ProcessDataValidationException(NLS.bind(Messages
              .getClientString("DefaultProcessDataValidator.2"), newArea.getName())); //$NON-NLS-1$
        }
      }
    }
  }

  /**
   * @see com.ibm.team.process.service.IProcessDataValidator#validateProcessCustomization(com.ibm.team.process.common.IProcessArea,
   *      com.ibm.team.process.common.IProcessArea)
   */
  @Override
public void validateProcessCustomization(IProcessArea previousArea, IProcessArea newArea,
      IRole[] roles) throws ProcessDataValidationException, TeamRepositoryException {
    IContent customizationContent = (IContent) newArea.getProcessData().get(
        "com.ibm.team.internal.process.settings.xml");
    // Team customization lives under the settings entry; an area without it passes with no checks.
    if (customizationContent != null) {
      ProcessValidationUtil.validateTeamCustomization(createStringFromContent(customizationContent),
          roles);
    }
  }

  // Warning: likely to be big (note: would need to employ streaming to avoid
  // this)
  private String createStringFromContent(IContent content) throws TeamRepositoryException {
    // Buffers the whole content in memory, then decodes it with the content's declared character
    // encoding; an encoding the JVM does not support is rethrown as TeamRepositoryException.
    IContentService service = getContext().getContentService();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    service.retrieveContent(content, stream);
    try {
      return new String(stream.toByteArray(), content.getCharacterEncoding());
    } catch (UnsupportedEncodingException e) {
      throw new TeamRepositoryException(e);
    }
  }

  private ProcessSpecificationModel createProcessSpecificationModel(String specification)
      throws ProcessDataValidationException {
    ProcessSpecificationModel model = new ProcessSpecificationModel();
    // initialize reports parse errors by returning them rather than throwing, so they are wrapped
    // here into a ProcessDataValidationException.
    Exception exception = model.initialize(specification);
    if (exception != null)
      throw new ProcessDataValidationException(exception);
    return model;
  }

  private void validateConfigurationDataDeltas(ProcessSpecificationModel model)
      throws TeamRepositoryException, ProcessDataValidationException {
    // A model lacking a project configuration or its data element has no deltas to check and
    // passes.
    ProjectConfigurationElement projectConfigurationElement = model.getProjectConfiguration();
    if (projectConfigurationElement != null) {
      DataElement dataElement = projectConfigurationElement.getData();
      if (dataElement != null) {
        ConfigurationDataDeltaElement[] deltas = dataElement.getConfigurationDataDeltas();
        validateConfigurationDataDeltas(deltas);
      }
    }
  }

  private void validateConfigurationDataDeltas(
      ConfigurationDataDeltaElement[] configurationDataDeltas) throws TeamRepositoryException,
      ProcessDataValidationException {
    // For each delta, in order: its configuration data id must have at least one registered
    // validator, otherwise validation fails naming that id; then validateDelta checks its
    // structure; then each registered validator sees it. The first failing delta ends the loop.
    for (int i = 0; i < configurationDataDeltas.length; i++) {
      ConfigurationDataDeltaElement delta = configurationDataDeltas[i];

      String dataId = delta.getConfigurationDataId();
      List<IConfigurationDataDeltaValidatorDescriptor> validators = ConfigurationDataDeltaValidatorRegistry.INSTANCE
          .getValidatorsForId(dataId);
      if (validators == null || validators.size() <= 0) {
        throw new ProcessDataValidationException(NLS.bind(Messages
            .getClientString("DefaultProcessDataValidator.4"), dataId));
      }

      validateDelta(delta);

      Iterator<IConfigurationDataDeltaValidatorDescriptor> validatorIterator = validators
          .iterator();
      while (validatorIterator.hasNext()) {
        IConfigurationDataDeltaValidatorDescriptor validator = validatorIterator.next();
        // Only CoreException is caught, so a validator whose implementation cannot be created is
        // traced and skipped. A validation failure thrown by an implementation propagates and ends
        // the whole check.
        try {
          IConfigurationDataDeltaValidator implementation = validator.getImplementation();
          implementation.validateDelta(delta);
        } catch (CoreException exception) {
          // failed to instantiate validator
          ServiceLogger logger = new ServiceLogger(LogFactory
              .getLog(DefaultProcessDataValidator.class));
          logger.trace(NLS.bind("Error instantiating validator for {0}", dataId, exception)); //$NON-NLS-1$          
        }
      }
    }
  }

  private void validateDelta(ConfigurationDataDeltaElement delta)
      throws ProcessDataValidationException {
    // Validate that any modify element does not set text more than once,
    // or set and remove an attribute more than once
    IModifyElement[] modifyElements = delta.getModifyElements();
    // Counters are reset for each modify element, so the same attribute may be touched once in
    // each of two different modify elements.
    for (IModifyElement nextIModifyElement : modifyElements) {
      ModifyElement modifyElement = (ModifyElement) nextIModifyElement;
      int setTextCount = 0;
      Set<String> affectedAttributes = new HashSet<String>();

      Collection childElements = modifyElement.getChildElements();
      for (Object childElement : childElements) {
        String attributeName = null;
        if (childElement instanceof ISetText) {
          // The second ISetText child of one modify element fails: two set-text children push the
          // count to 2.
          if (++setTextCount > 1) {
            throw new ProcessDataValidationException(NLS.bind(Messages
                .getClientString("DefaultProcessDataValidator.5"), delta
                .getConfigurationDataId()));
          }
        }

        if (childElement instanceof ISetAttribute) {
          attributeName = ((ISetAttribute) childElement).getAttributeName();
        }
        // Set and remove share one name set, so setting attribute a and then removing a in the
        // same modify element fails just like setting it twice. A child implementing both
        // interfaces is counted under its remove name, since that assignment comes last.
        if (childElement instanceof IRemoveAttribute) {
          attributeName = ((IRemoveAttribute) childElement).getAttributeName();
        }
        if (attributeName != null) {
          if (affectedAttributes.contains(attributeName)) {
            throw new ProcessDataValidationException(NLS.bind(Messages
                .getClientString("DefaultProcessDataValidator.6"), delta
                .getConfigurationDataId(), attributeName));
          } else {
            affectedAttributes.add(attributeName);
          }
        }
      }
    }
  }
}
