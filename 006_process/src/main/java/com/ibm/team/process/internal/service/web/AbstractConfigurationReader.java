/*
 * Turns a stored process configuration into REST transfer objects describing which permissions and
 * which operation behaviors (preconditions and follow-up actions) apply to roles in a given
 * context. Each public entry point first calls getConfigModel, which asks the subclass for the
 * container and its configuration content, decodes it as UTF-8 and initializes a subclass-supplied
 * model. Subclasses then pick the matching role elements through the abstract getRoleElements.
 * Permissions are walked operation by operation and action by action, building slash-free paths on
 * a Stack and matching leaf paths against permission extensions. Behaviors are walked per
 * operation, and each precondition or follow-up gets a DTO whose scope is taken from the element
 * that owns its role.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IIterationConfiguration;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.internal.common.ITeamConfiguration;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.AbstractModel;
import com.ibm.team.process.internal.common.model.IIterationParent;
import com.ibm.team.process.internal.common.model.customization.IterationTypeConfiguration;
import com.ibm.team.process.internal.common.model.settings.BehaviorElement;
import com.ibm.team.process.internal.common.model.settings.BehaviorRoleElement;
import com.ibm.team.process.internal.common.model.settings.IterationConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationBehaviorConfiguration;
import com.ibm.team.process.internal.common.model.settings.OperationPermissionsConfiguration;
import com.ibm.team.process.internal.common.model.settings.PermissionActionElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsElement;
import com.ibm.team.process.internal.common.model.settings.PermissionsRoleElement;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.DevelopmentLineConfiguration;
import com.ibm.team.process.internal.common.model.specification.ProjectConfigurationElement;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.OperationBehaviorConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationDTO;
import com.ibm.team.process.internal.common.rest.PermissionConfigurationsForRoleDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopeDTO;
import com.ibm.team.process.internal.common.rest.PermissionsScopesForRoleDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.web.IProcessWebUIService.ParmsGetConfiguration;
import com.ibm.team.process.internal.service.web.IProcessWebUIService.ParmsGetConfiguredPermissionsScopes;
import com.ibm.team.process.service.IXMLConverter;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Reads permissions and operation behavior from a process configuration.
 */
public abstract class AbstractConfigurationReader {
	
	/**
	 * Selects which kind of configuration element a role lookup reads; the casts in
	 * getRoleElements and the message chosen in handleInvalidContext depend on it matching the
	 * model.
	 */
	protected enum ConfigurationType { PERMISSIONS, OPERATION_BEHAVIOR }
	
	/**
	 * Action id that, when present at a level, makes that whole level report as one enabled entry
	 * instead of one entry per child.
	 */
	private static final String ANY_ACTION = "any"; //$NON-NLS-1$
	/**
	 * Charset used to decode the retrieved configuration bytes into the string passed to the
	 * model.
	 */
	private static final String UTF8 = "UTF-8"; //$NON-NLS-1$
	/**
	 * Shared with subclasses; peer services (content and item services) are looked up through it
	 * on each call rather than cached.
	 */
	protected IServiceContext fContext;
	/**
	 * Only consulted when building permission extensions; behavior reading never uses it.
	 */
	private IProcessExtensionData fProcessExtensions;
	
	public AbstractConfigurationReader(IProcessExtensionData processExtensions, IServiceContext context) {
		fProcessExtensions = processExtensions;
		fContext = context;
	}
	
	/**
	 * A null operation id means every operation of the chosen role is reported.
	 */
	public PermissionConfigurationDTO[] getPermissions(ParmsGetConfiguration parms) throws TeamRepositoryException {
		return getPermissionsForOperation(parms, null);
	}
	
	/**
	 * Returns an empty array when there is no configuration content or no matching role; when
	 * several role elements match, only the first is used.
	 */
	public PermissionConfigurationDTO[] getPermissionsForOperation(ParmsGetConfiguration parms, String operationId) throws TeamRepositoryException {
		AbstractModel configModel = getConfigModel(parms.processAreaItemId, parms.processProviderUrl);
		if (configModel != null) {
			PermissionsRoleElement roleElement = getPermissionRoleElement(parms, configModel);
			if (roleElement != null) {
				return processPermissions(getPermissionExtensions(parms, fProcessExtensions), roleElement, operationId);
			}
		}
		return new PermissionConfigurationDTO[0];
	}
	
	/**
	 * Extensions are fetched once and reused for every role, and the result keeps one entry per
	 * role element in the order the subclass returned them.
	 */
	public PermissionConfigurationsForRoleDTO[] getPermissionsForAllRoles(ParmsGetConfiguration parms) throws TeamRepositoryException {
		AbstractModel configModel = getConfigModel(parms.processAreaItemId, parms.processProviderUrl);
		if (configModel != null) {
			List<PermissionsRoleElement> roleElements = (List<PermissionsRoleElement>)getRoleElements(parms.context, parms.contextId, parms.roleId, configModel, ConfigurationType.PERMISSIONS);
			ExtensionDTO[] permissionExtensions = getPermissionExtensions(parms, fProcessExtensions);
			PermissionConfigurationsForRoleDTO[] configurationsForRoleDTOs = new PermissionConfigurationsForRoleDTO[roleElements.size()];
			int i = 0;
			for (PermissionsRoleElement roleElement : roleElements) {
				PermissionConfigurationsForRoleDTO configurationsForRoleDTO = RestFactory.eINSTANCE.createPermissionConfigurationsForRoleDTO();
				configurationsForRoleDTO.setRoleId(roleElement.getId());
				for (PermissionConfigurationDTO permissionConfigurationDTO : processPermissions(permissionExtensions, roleElement, null)) {
					configurationsForRoleDTO.getPermissions().add(permissionConfigurationDTO);
				}
				configurationsForRoleDTOs[i++] = configurationsForRoleDTO;
			}
			return configurationsForRoleDTOs;
		}
		return new PermissionConfigurationsForRoleDTO[0];
	}
	
	/**
	 * Collects every DTO first and only then throws the first conversion error, so a failure in
	 * one behavior does not stop the others from being processed.
	 */
	public OperationBehaviorConfigurationDTO[] getOperationBehavior(ParmsGetConfiguration parms) throws TeamRepositoryException {
		AbstractModel model = getConfigModel(parms.processAreaItemId, parms.processProviderUrl);
		List<OperationBehaviorConfigurationDTO> result = new ArrayList<OperationBehaviorConfigurationDTO>();
		// Content is always converted here, so registered converters are applied to precondition
		// and follow-up XML.
		TeamRepositoryException e = getOperationBehavior(model, parms.context, parms.contextId, parms.roleId, result, true);
		if (e != null) {
			throw e;
		}
		return result.toArray(new OperationBehaviorConfigurationDTO[result.size()]);
	}
	
	/**
	 * Reports failure by returning the first exception rather than throwing, letting callers keep
	 * the partial result list; a null model yields no DTOs and a null return.
	 */
	protected TeamRepositoryException getOperationBehavior(AbstractModel model, int context, String contextId, String roleId, List<OperationBehaviorConfigurationDTO> result, boolean convertContent) {
		if (model != null) {
			List<BehaviorRoleElement> roleElements = (List<BehaviorRoleElement>)getRoleElements(context, contextId, roleId, model, ConfigurationType.OPERATION_BEHAVIOR);
			return processOperationBehavior(roleElements, result, convertContent);
		}
		return null;
	}
	
    /**
     * Results from several contexts are merged per role id, so one role configured in, say, both
     * the team and an iteration gets a single DTO with two scopes; the array order follows the
     * HashMap and is not defined.
     */
    public PermissionsScopesForRoleDTO[] getConfiguredPermissionsScopes(ParmsGetConfiguredPermissionsScopes parms) throws TeamRepositoryException {
    	Map<String, PermissionsScopesForRoleDTO> permissionsScopesMap = new HashMap<String, PermissionsScopesForRoleDTO>();
        // The provider URL is passed as null, so the subclass must locate the container from the
        // item id alone.
        AbstractModel configModel = getConfigModel(parms.processAreaItemId, null);
        if (configModel != null) {
			// Project and development-line scopes are only gathered for a project request; team,
			// iteration and iteration-type scopes are gathered for every request.
			if (parms.processAreaContext == Context.PROJECT) {
				addConfiguredPermissionsScopes(configModel, Context.PROJECT, permissionsScopesMap);
				addConfiguredPermissionsScopes(configModel, Context.DEV_LINE, permissionsScopesMap);
			}
			addConfiguredPermissionsScopes(configModel, Context.TEAM, permissionsScopesMap);
			addConfiguredPermissionsScopes(configModel, Context.ITERATION, permissionsScopesMap);
			addConfiguredPermissionsScopes(configModel, Context.ITERATION_TYPE, permissionsScopesMap);
        }
        return permissionsScopesMap.values().toArray(new PermissionsScopesForRoleDTO[permissionsScopesMap.size()]);
    }

	/**
	 * Null context id and role id ask the subclass for every role element of this context type.
	 */
	private void addConfiguredPermissionsScopes(AbstractModel configModel, int context, Map<String, PermissionsScopesForRoleDTO> permissionsScopesMap) {
		List<? extends AbstractElement> roleElements = getRoleElements(context, null, null, configModel, ConfigurationType.PERMISSIONS);
		for (AbstractElement roleElement : roleElements) {
			// Roles with no child elements grant nothing, so they contribute no scope.
			if (!roleElement.getChildElements().isEmpty()) {
				String roleId = roleElement.getAttribute("id"); //$NON-NLS-1$
				PermissionsScopesForRoleDTO permissionsScopesForRole = permissionsScopesMap.get(roleId);
	        	if (permissionsScopesForRole == null) {
	        		permissionsScopesForRole = RestFactory.eINSTANCE.createPermissionsScopesForRoleDTO();
	        		permissionsScopesForRole.setRoleId(roleId);
	        		permissionsScopesMap.put(roleId, permissionsScopesForRole);
	        	}
	        	PermissionsScopeDTO newScope = RestFactory.eINSTANCE.createPermissionsScopeDTO();
	        	newScope.setContext(context);
	    		// A role element sits inside a permissions element, whose parent is the owning
	    		// container; that container supplies the scope id.
	    		AbstractElement permissionsElement = roleElement.getParentElement();
	    		AbstractElement permissionsParent = permissionsElement.getParentElement();
	    		// Iterations need the composite id built from their ancestors, while other
	    		// containers use their own id attribute.
	    		newScope.setContextId(Context.ITERATION == context ? getIterationContextId(permissionsParent) : permissionsParent.getAttribute("id")); //$NON-NLS-1$
	        	permissionsScopesForRole.getPermissionScopes().add(newScope);
			}
		}
	}
	
	/**
	 * Returns null when the subclass finds no content, which callers treat as an empty
	 * configuration.
	 */
	protected AbstractModel getConfigModel(String processAreaItemId, String processProviderUrl) throws TeamRepositoryException {
		IContent configContent = getConfigurationContent(getProcessContainer(processAreaItemId, processProviderUrl));
		if (configContent != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();			
			// Content is read fully into memory before decoding, so the whole configuration is
			// held as bytes and then as a string.
			getContentService().retrieveContent(configContent, stream);
			try {
				String configuration = convertStreamToString(stream);
				AbstractModel configModel = getConfigurationModel();
				// Initialization reports failure by returning an exception instead of throwing, so
				// it is wrapped here into the checked repository exception.
				Exception exception = configModel.initialize(configuration);
				if (exception != null) {
					throw new TeamRepositoryException(Messages.getClientString("AbstractConfigurationReader.ConfiguratiomModelInitializationFailure"), exception); //$NON-NLS-1$
				}
				return configModel;
			} catch (UnsupportedEncodingException exception) {
				throw new TeamRepositoryException(Messages.getClientString("AbstractConfigurationReader.ConfiguratiomModelInitializationFailure"), exception); //$NON-NLS-1$
			}
		}
		return null;
	}
	
	/**
	 * Kept overridable so a subclass can decode with a different charset.
	 */
	protected String convertStreamToString(ByteArrayOutputStream stream) throws UnsupportedEncodingException {
		return stream.toString(UTF8);
	}
	
	protected abstract IContent getConfigurationContent(IProcessContainer container) throws TeamRepositoryException;

	protected abstract AbstractModel getConfigurationModel();
	
	private PermissionsRoleElement getPermissionRoleElement(ParmsGetConfiguration parms, AbstractModel configModel) {
		List<PermissionsRoleElement> elements = (List<PermissionsRoleElement>) getRoleElements(parms.context, parms.contextId, parms.roleId, configModel, ConfigurationType.PERMISSIONS);
		// Returns the first matching role, or null when the subclass found none, which makes the
		// caller return an empty array.
		return (elements.size() > 0 ? elements.get(0) : null);
	}
	
	protected IContentService getContentService() {
		return (IContentService)fContext.getPeerService(IContentService.class);
	}
	
	protected IRepositoryItemService getRepoItemService() {
		return (IRepositoryItemService)fContext.getPeerService(IRepositoryItemService.class);
	}
	
	/**
	 * Walks the path one segment per level: for segments r1 then s2 it finds the iteration with id
	 * r1 at the top level, then searches only its children for s2. An empty path or any segment
	 * without a match returns null.
	 */
	protected IIterationConfiguration findIteration(IIterationConfiguration[] iterations, ConfigurationPath path) {
		if (path.segmentCount() > 0) {
			String iterationId = path.segment(0);
			path = path.removeFirstSegments(1);
			for (int i=0; i<iterations.length; i++) {
				if (iterationId.equals(iterations[i].getId())) {
					if (path.segmentCount() > 0) {
						return findIteration(iterations[i].getChildIterations(), path);
					} else {
						return iterations[i];
					}
				}				
			}
		}
		return null;
	}

	/**
	 * Depth-first and pre-order: each iteration is added before all of its descendants, and then
	 * the next sibling follows, so a tree r1(s1,s2), r2 gives r1, s1, s2, r2.
	 */
	protected List<IterationConfiguration> findAllIterations(IIterationParent[] parents) {
		List<IterationConfiguration> iterationConfigurations = new ArrayList<IterationConfiguration>();
		for (final IIterationParent parent : parents) {
			for (final IterationConfiguration configuration : parent.getIterationConfigurations()) {
				iterationConfigurations.add(configuration);
				iterationConfigurations.addAll(findAllIterations(new IIterationParent[]{configuration}));
			}
		}
		return iterationConfigurations;
	}
	
	/**
	 * Never returns normally; the type only chooses which message is used.
	 */
	protected void handleInvalidContext(int context, ConfigurationType type) {
		if (type == ConfigurationType.PERMISSIONS)
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("AbstractConfigurationReader.FailureToRetrievePermissions"), context)); //$NON-NLS-1$
		else
			throw new IllegalArgumentException(NLS.bind(Messages.getClientString("AbstractConfigurationReader.0"), context)); //$NON-NLS-1$
	}
	
	protected abstract List<? extends AbstractElement> getRoleElements(int context, String contextId, String roleId, AbstractModel configModel, ConfigurationType type);

	/**
	 * Null entries in the list are skipped; a null or empty role id collects every role of each
	 * configuration, otherwise at most one role per configuration is added. The cast assumes every
	 * configuration is of the class that matches the type.
	 */
	protected List<AbstractElement> getRoleElements(String roleId, ConfigurationType type, List<AbstractElement> configurations) {
		List<AbstractElement> roleElements = new ArrayList<AbstractElement>();
		for (AbstractElement configuration : configurations) {
			if (configuration != null) {
				if (roleId != null && roleId.length() > 0) {
					AbstractElement roleElement = null;
					if (type == ConfigurationType.PERMISSIONS)
						roleElement = ((PermissionsElement)configuration).getRoleElement(roleId);
					else if (type == ConfigurationType.OPERATION_BEHAVIOR)
						roleElement = ((BehaviorElement)configuration).getRoleElement(roleId);
					if (roleElement != null) {
						roleElements.add(roleElement);
					}
				} else {
					if (type == ConfigurationType.PERMISSIONS) {
						for (AbstractElement roleElement : ((PermissionsElement)configuration).getRoleElements()) {
							roleElements.add(roleElement);
						}
					} else if (type == ConfigurationType.OPERATION_BEHAVIOR) {
						for (AbstractElement roleElement : ((BehaviorElement)configuration).getRoleElements()) {
							roleElements.add(roleElement);
						}
					}
				}
			}
		}
		return roleElements;
	}

	/**
	 * Project requests read project-level permission extensions, and team, development-line,
	 * iteration-type and iteration requests read team-level ones; any other code, including ALL,
	 * is rejected.
	 */
	private ExtensionDTO[] getPermissionExtensions(ParmsGetConfiguration parms, IProcessExtensionData processExtensionData) throws TeamRepositoryException {
		switch (parms.context) {
			case Context.PROJECT:
				return new ProcessExtensionDataReader(processExtensionData, getProcessContainer(parms.processAreaItemId, parms.processProviderUrl), fContext).getProjectPermissions();
			case Context.TEAM:
			case Context.DEV_LINE:
			case Context.ITERATION_TYPE:
			case Context.ITERATION:
				return new ProcessExtensionDataReader(processExtensionData, getProcessContainer(parms.processAreaItemId, parms.processProviderUrl), fContext).getTeamPermissions();
			default:
				throw new IllegalArgumentException(NLS.bind(Messages.getClientString("AbstractConfigurationReader.FailureToRetrievePermissionExtensions"), parms.context)); //$NON-NLS-1$
		}
	}

	protected abstract IProcessContainer getProcessContainer(String processAreaItemId, String processProviderUrl) throws TeamRepositoryException;

	/**
	 * Produces the permission DTOs for one role; a null role yields an empty array.
	 */
	private PermissionConfigurationDTO[] processPermissions(ExtensionDTO[] permissionExtensions, PermissionsRoleElement roleElement, String operationId) {
		LinkedList<PermissionConfigurationDTO> actions = new LinkedList<PermissionConfigurationDTO>();
		if (roleElement == null) {
			return actions.toArray(new PermissionConfigurationDTO[actions.size()]);
		}

		// map to look up permission extensions
		HashMap<String, ExtensionDTO> permissionDTOMap = new HashMap<String, ExtensionDTO>();
        // Indexes top-level extensions and all nested items by id, so a leaf action is matched
        // only when some extension's id equals the action's full path string. A repeated id keeps
        // the last one indexed.
        for (ExtensionDTO permissionDTO : permissionExtensions) {
        	permissionDTOMap.put(permissionDTO.getId(), permissionDTO);
        	createPermissionsMap(permissionDTO.getItems(), permissionDTOMap);
        }

		// process operations
        OperationPermissionsConfiguration[] operations = roleElement.getOperations();
        // Operation order follows the role element, and the result keeps that order.
        for (OperationPermissionsConfiguration operationPermissionsConfiguration : operations) {
        	if (operationId == null || operationId.equals(operationPermissionsConfiguration.getId())) {
        		// A fresh stack per operation keeps ids pushed for one operation out of the next
        		// operation's paths.
        		Stack<String> ids = new Stack<String>();
        		processOperation(operationPermissionsConfiguration, ids, actions, permissionDTOMap);
        	}
        }
        
		return actions.toArray(new PermissionConfigurationDTO[actions.size()]);
	}
	
	/**
	 * Emits one DTO per operation and then one per precondition or follow-up, in document order,
	 * so each operation's DTO directly precedes its children.
	 */
	private TeamRepositoryException processOperationBehavior(List<BehaviorRoleElement> roleElements, List<OperationBehaviorConfigurationDTO> behaviors, boolean convertContent) {
		TeamRepositoryException exception = null;
		for (BehaviorRoleElement roleElement : roleElements) {
			for (OperationBehaviorConfiguration behaviorConfiguration : roleElement.getOperations()) {
				behaviors.add(createOperationBehaviorConfigurationDTO(behaviorConfiguration));
				Stack<String> ids = new Stack<String>();
				// The stack builds ids shaped as operation id, section name, element id for each
				// precondition or follow-up.
				ids.push(behaviorConfiguration.getId());
				// Child sections other than preconditions and follow-up-actions are pushed and
				// popped but produce no DTOs.
				for (ProcessConfigurationElement parentElement : behaviorConfiguration.getChildElements()) {
					String parentName = parentElement.getName();
					ids.push(parentName);
					if (parentName.equals("preconditions")) { //$NON-NLS-1$
						for (ProcessConfigurationElement element : parentElement.getChildElements()) {
							ids.push(element.getAttribute("id")); //$NON-NLS-1$
							TeamRepositoryException e = createPreconditionConfigurationDTO(element, ids, behaviors, convertContent);
							// Only the first error is kept; later ones are dropped, but processing
							// continues for every element.
							exception = (exception != null ? exception : e);
							ids.pop();
						}
					} else if (parentName.equals("followup-actions")) { //$NON-NLS-1$
						for (ProcessConfigurationElement element : parentElement.getChildElements()) {
							ids.push(element.getAttribute("id")); //$NON-NLS-1$
							TeamRepositoryException e = createFollowupConfigurationDTO(element, ids, behaviors, convertContent);
							exception = (exception != null ? exception : e);
							ids.pop();
						}
					}
					ids.pop();
				}
			}
		}
		return exception;
	}

	/**
	 * Three outcomes: an operation with no actions gives a disabled entry; one containing the any
	 * action gives a single enabled entry; otherwise each action is walked, and an entry for the
	 * operation itself is added only when it is final or has a denial explanation.
	 */
	private void processOperation(OperationPermissionsConfiguration operationPermissionsConfiguration, Stack<String> ids, List<PermissionConfigurationDTO> actions, HashMap<String, ExtensionDTO> permissionsDTOMap) {
		if (operationPermissionsConfiguration.getActions().length > 0) {
			if (operationPermissionsConfiguration.getAction(ANY_ACTION) == null) {		
				// only add an entry if the operation is final or if there is a denial explanation
				if (operationPermissionsConfiguration.isFinal() || operationPermissionsConfiguration.getDescription() != null) { 
					actions.add(createPermissionConfigurationDTO(operationPermissionsConfiguration, false));
				}
				// The operation id forms the first segment of every action path produced below.
				ids.push(operationPermissionsConfiguration.getId());
				for (PermissionActionElement permissionActionElement : operationPermissionsConfiguration.getActions()) {
					ids.push(permissionActionElement.getId());
					processAction(permissionActionElement, ids, actions, permissionsDTOMap);
					ids.pop();
				}
			} else {
				actions.add(createPermissionConfigurationDTO(operationPermissionsConfiguration, true));
			}
		} else {
			actions.add(createPermissionConfigurationDTO(operationPermissionsConfiguration, false));
		}
	}

	/**
	 * Recurses through nested actions, pushing each child id so the stack always holds the path
	 * from the operation down to the current action.
	 */
	private void processAction(PermissionActionElement permissionActionElement, Stack<String> ids, List<PermissionConfigurationDTO> actions, HashMap<String, ExtensionDTO> permissionsDTOMap) {
		if (permissionActionElement.getChildren().length > 0) {
			// When the any action is among the children, the parent path is reported once as
			// enabled instead of descending into its children.
			if (permissionActionElement.getAction(ANY_ACTION) == null) {		
				for (PermissionActionElement actionElement : permissionActionElement.getChildren()) {
					ids.push(actionElement.getId());
					processAction(actionElement, ids, actions, permissionsDTOMap);
					ids.pop();
				}
			} else {
				PermissionConfigurationDTO permissionConfigurationDTO = RestFactory.eINSTANCE.createPermissionConfigurationDTO();
				permissionConfigurationDTO.setId(createPath(ids));
				permissionConfigurationDTO.setEnabled(true);
				actions.add(permissionConfigurationDTO);				
			}
		} else {
			// a leaf action is only added if a matching permission extension exists
			String actionPath = createPath(ids);
			PermissionConfigurationDTO permissionConfigurationDTO = RestFactory.eINSTANCE.createPermissionConfigurationDTO();
			permissionConfigurationDTO.setId(actionPath);
			ExtensionDTO permissionExtension = permissionsDTOMap.get(actionPath);
			if (permissionExtension != null) {
				// An extension with sub-items marks the leaf disabled; one without sub-items marks
				// it enabled. No matching extension means nothing is added.
				if (permissionExtension.getItems().size() > 0) {
					permissionConfigurationDTO.setEnabled(false);
				} else {
					permissionConfigurationDTO.setEnabled(true);
				}
				actions.add(permissionConfigurationDTO);				
			}
		}
	}


	/**
	 * Stack iteration runs from bottom to top, so the path lists the first pushed id first.
	 */
	private String createPath(Stack<String> path){
		ConfigurationPath aPath = new ConfigurationPath();
		Iterator<String> iterator = path.iterator();
		while (iterator.hasNext()){
			aPath = aPath.append(iterator.next());
		}
		return aPath.toString();
	}
	
	/**
	 * Recursively flattens nested extension items into the lookup map; a null item list ends that
	 * branch.
	 */
	private void createPermissionsMap(List permissionExtensions, HashMap<String, ExtensionDTO> permissionsDTOMap){
		if (permissionExtensions==null)
			return;
		Iterator iter = permissionExtensions.iterator();
		while (iter.hasNext()) {
			ExtensionDTO next = (ExtensionDTO)iter.next();
			permissionsDTOMap.put(next.getId(), next);
			createPermissionsMap(next.getItems(), permissionsDTOMap);
		}
	}
	
	/**
	 * The operation id is used directly, not a path; final flag and description are always copied.
	 */
	private PermissionConfigurationDTO createPermissionConfigurationDTO(OperationPermissionsConfiguration operationPermissionsConfiguration, boolean enabled) {
		PermissionConfigurationDTO permissionConfigurationDTO = RestFactory.eINSTANCE.createPermissionConfigurationDTO();
		permissionConfigurationDTO.setId(operationPermissionsConfiguration.getId());
		permissionConfigurationDTO.setEnabled(enabled);
		permissionConfigurationDTO.setFinalOp(operationPermissionsConfiguration.isFinal());
		permissionConfigurationDTO.setDenialExplanation(operationPermissionsConfiguration.getDescription());
		return permissionConfigurationDTO;
	}
	
	/**
	 * Operation-level behavior entries carry no name, description or content, only id, final flag,
	 * scope and role.
	 */
	private OperationBehaviorConfigurationDTO createOperationBehaviorConfigurationDTO(OperationBehaviorConfiguration behaviorConfiguration) {
		OperationBehaviorConfigurationDTO configurationDTO = RestFactory.eINSTANCE.createOperationBehaviorConfigurationDTO();
		configurationDTO.setId(behaviorConfiguration.getId());
		configurationDTO.setFinalOp(behaviorConfiguration.isFinal());
		// The operation's parent is expected to be a behavior role element; the cast fails
		// otherwise.
		BehaviorRoleElement roleElement = (BehaviorRoleElement)behaviorConfiguration.getParentElement();
		setScope(configurationDTO, roleElement);
		return configurationDTO;
	}

	/**
	 * The DTO is added to the list before its content is set, so it stays in the result even when
	 * conversion fails.
	 */
	private TeamRepositoryException createPreconditionConfigurationDTO(ProcessConfigurationElement element, Stack<String> ids, List<OperationBehaviorConfigurationDTO> addTo, boolean convertContent) {
		OperationBehaviorConfigurationDTO configurationDTO = RestFactory.eINSTANCE.createOperationBehaviorConfigurationDTO();
		configurationDTO.setId(createPath(ids));
		configurationDTO.setName(element.getAttribute("name")); //$NON-NLS-1$
		configurationDTO.setDescription(element.getAttribute("description")); //$NON-NLS-1$
		// An absent optional attribute leaves the flag unset; any value other than true, ignoring
		// case, is parsed as false and so marks the precondition as not optional.
		if (element.getAttribute("optional") != null) { //$NON-NLS-1$
			configurationDTO.setNotOptional(!Boolean.parseBoolean(element.getAttribute("optional"))); //$NON-NLS-1$
		}
		if (element.getAttribute("xmlns") != null) { //$NON-NLS-1$
			configurationDTO.setNamespace(element.getAttribute("xmlns")); //$NON-NLS-1$
		}
		addTo.add(configurationDTO);
		return setScopeAndContent(configurationDTO, element, convertContent);
	}

	/**
	 * Same mapping as for preconditions; the two differ only in the section name already on the id
	 * stack.
	 */
	private TeamRepositoryException createFollowupConfigurationDTO(ProcessConfigurationElement element, Stack<String> ids, List<OperationBehaviorConfigurationDTO> addTo, boolean convertContent) {
		OperationBehaviorConfigurationDTO configurationDTO = RestFactory.eINSTANCE.createOperationBehaviorConfigurationDTO();
		configurationDTO.setId(createPath(ids));
		configurationDTO.setName(element.getAttribute("name")); //$NON-NLS-1$
		configurationDTO.setDescription(element.getAttribute("description")); //$NON-NLS-1$
		if (element.getAttribute("optional") != null) { //$NON-NLS-1$
			configurationDTO.setNotOptional(!Boolean.parseBoolean(element.getAttribute("optional"))); //$NON-NLS-1$
		}
		if (element.getAttribute("xmlns") != null) { //$NON-NLS-1$
			configurationDTO.setNamespace(element.getAttribute("xmlns")); //$NON-NLS-1$
		}
		addTo.add(configurationDTO);
		return setScopeAndContent(configurationDTO, element, convertContent);
	}

	/**
	 * Conversion errors are caught and returned so the caller can record the first one and
	 * continue.
	 */
	private TeamRepositoryException setScopeAndContent(OperationBehaviorConfigurationDTO configurationDTO, ProcessConfigurationElement element, boolean convertContent) {
		TeamRepositoryException exception = null;
		if (convertContent) {
			try {
				setConvertedContent(configurationDTO, element);
			} catch (TeamRepositoryException e) {
				exception = e;
			}			
		} else {
			// Unconverted content is raw XML with no indent and newline separators.
			configurationDTO.setContent(element.toXML("", "\n")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Climbs from the element through its section and its operation to the owning role; this
		// fixed depth requires that nesting.
		BehaviorRoleElement roleElement = (BehaviorRoleElement)element.getParentElement().getParentElement().getParentElement();
		setScope(configurationDTO, roleElement);
		return exception;
	}

	private void setScope(OperationBehaviorConfigurationDTO configurationDTO, BehaviorRoleElement roleElement) {
		// The role's parent is the behavior element, and its parent is the container that decides
		// the scope.
		AbstractElement parent = (AbstractElement)roleElement.getParentElement().getParentElement();
		// Checks run in this order and the first match wins; only iteration types, development
		// lines and iterations also get a context id, and an unknown container leaves the context
		// unset.
		if (parent instanceof ProjectConfigurationElement) {
			configurationDTO.setContext(Context.PROJECT);
		} else if (parent instanceof ITeamConfiguration) {
			configurationDTO.setContext(Context.TEAM);
		} else if (parent instanceof IterationTypeConfiguration) {
			configurationDTO.setContext(Context.ITERATION_TYPE);
			configurationDTO.setContextId(((IterationTypeConfiguration)parent).getId());
		} else if (parent instanceof DevelopmentLineConfiguration) {
			configurationDTO.setContext(Context.DEV_LINE);
			configurationDTO.setContextId(((DevelopmentLineConfiguration)parent).getId());
		} else if (parent instanceof IterationConfiguration) {
			configurationDTO.setContext(Context.ITERATION);
			configurationDTO.setContextId(getIterationContextId(parent));
		}
		configurationDTO.setRoleId(roleElement.getId());
	}
	
	/**
	 * Prefixes the iteration id with each ancestor iteration id and then the development line id,
	 * joined by the separator shown. For line main, iteration r1 and child s2 the result is
	 * main~#_~#r1~#_~#s2.
	 */
	protected String getIterationContextId(AbstractElement parent) {
		String id = ((IterationConfiguration)parent).getId();
		parent = (AbstractElement)parent.getParentElement();
		while (parent instanceof IterationConfiguration) {
			id = ((IterationConfiguration)parent).getId() + "~#_~#" + id; //$NON-NLS-1$
			parent = (AbstractElement)parent.getParentElement();
		}
		if (parent instanceof DevelopmentLineConfiguration) {
			id = ((DevelopmentLineConfiguration)parent).getId() + "~#_~#" + id; //$NON-NLS-1$
		}
		return id;
	}
	
	private void setConvertedContent(OperationBehaviorConfigurationDTO configurationDTO, ProcessConfigurationElement element) throws TeamRepositoryException {
		// The last id segment is the precondition or follow-up id pushed by
		// processOperationBehavior, and it selects the registered converter.
		String id = new ConfigurationPath(configurationDTO.getId()).lastSegment();
		IXMLConverter converter = OperationBehaviorConverterRegistry.INSTANCE.getConverter(id);
		if (converter != null) {
			configurationDTO.setContent(converter.convertFromXml(element.toXML(null, null)));
		} else if (!element.getChildElements().isEmpty()) {
			configurationDTO.setContent(element.toXML(null, null));
		}
	}

	/**
	 * Integer codes shared by request parameters, scope DTOs and the switch in
	 * getPermissionExtensions; the values must stay in step with what callers send.
	 */
	public interface Context {
		
		public static final int PROJECT = 1;
		public static final int TEAM = 2;
		public static final int DEV_LINE = 3;
		public static final int ITERATION_TYPE = 4;
		public static final int ITERATION = 5;
		public static final int ALL = 6;

	}
}
