/*
 * Builds trees of ExtensionDTO objects (categories, then operations, then actions or advisor and
 * participant entries) from the process extension data, for project or team areas and for
 * permission or operation-behavior editing. Each of the four synchronized getters lazily calls
 * initialize, caches the resulting array and returns that same array afterwards. initialize resets
 * the shared fCategories map and fExtensionContext, adds the fallback category and the declared
 * categories, attaches operations, then prunes empty categories and rewrites descendant ids into
 * paths. The permission branch nests static and provider-computed actions recursively; the
 * behavior branch attaches advisors and participants from a per-reader cache keyed by operation
 * id.
 */
package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProvider;
import com.ibm.team.process.internal.common.advice.runtime.IDynamicActionProviderInitializer;
import com.ibm.team.process.internal.common.rest.ExtensionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.util.ConfigurationPath;
import com.ibm.team.process.internal.service.DynamicActionProviderRegistry;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.AbstractDynamicActionProvider;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SafeRunner;

/*
 * Returns data describing the process extension points to be displayed in the UI for the given project and/or team area.
 * 
 */
public class ProcessExtensionDataReader {
	
	/*
	 * Type of processing.
	 */
	public enum ConfigurationType {
		/**
		 * PERMISSIONS selects the allowsPermissionSpecification flag and action trees;
		 * OPERATION_BEHAVIOR selects the allowsBehaviorSpecification flag, advisor and participant
		 * nodes, and category icons.
		 */
		PERMISSIONS,
		OPERATION_BEHAVIOR
	};
	
	/**
	 * Id of the fallback category that collects operations whose categoryId is missing or names no
	 * declared category; it is dropped again if nothing lands in it.
	 */
	public static final String UNDEFINED_CATEGORY_ID= "com.ibm.team.process.category.undefined"; //$NON-NLS-1$

	// extension point elements
	public static final String ELEMENT_CATEGORY = "category"; //$NON-NLS-1$
	public static final String ELEMENT_OPERATION = "operation"; //$NON-NLS-1$
	public static final String ELEMENT_PROJECT_OPERATION = "projectOperation"; //$NON-NLS-1$
	public static final String ELEMENT_DESCRIPTION = "description"; //$NON-NLS-1$
	public static final String ELEMENT_ACTION = "action"; //$NON-NLS-1$
	private static final String TAG_DYNAMIC_ACTIONS = "dynamicActions"; //$NON-NLS-1$
	
	// extension point attributes
	public static final String ATTR_ID = "id"; //$NON-NLS-1$
	public static final String ATTR_CATEGORY_ID = "categoryId"; //$NON-NLS-1$
	public static final String ATTR_LABEL = "label"; //$NON-NLS-1$
	public static final String ATTR_NAME = "name"; //$NON-NLS-1$
	public static final String ATTR_ALLOWS_PERMISSION_SPECIFICATION = "allowsPermissionSpecification"; //$NON-NLS-1$
	public static final String ATTR_ALLOWS_BEHAVIOR_SPECIFICATION = "allowsBehaviorSpecification"; //$NON-NLS-1$
	public static final String ATTR_OPERATION_ID = "operationId"; //$NON-NLS-1$
	public static final String ATTR_ICON = "icon"; //$NON-NLS-1$

	public static final String ATTR_DEPRECATED = "deprecated"; //$NON-NLS-1$

	/**
	 * Shared by all four getters and cleared by every initialize call, so each getter must copy
	 * its values out before another build starts; HashMap order means the returned category order
	 * is unspecified.
	 */
	private Map<String,ExtensionDTO> fCategories = new HashMap<String,ExtensionDTO>();
	private IProcessExtensionData fExtensionData;
	private ExtensionDTO[] fProjectPermissions;
	private ExtensionDTO[] fTeamPermissions;
	private ExtensionDTO[] fProjectOperationBehavior;
	private ExtensionDTO[] fTeamOperationBehavior;
	/**
	 * Keyed first by extension point id, then by operationId; unlike fCategories it is never
	 * cleared, so it is built at most once per extension point and reused by later builds.
	 */
	private Map<String,Map<String,List<IConfigurationElement>>> operationBehaviorExtensionMaps = new HashMap<String,Map<String,List<IConfigurationElement>>>();
	private final IServiceContext fContext;

	private final IRepositoryItemService fRepositoryItemService;

	private final IContentService fContentService;

	private final IQueryService fQueryService;

	private final IProcessServerService fProcessServerService;

	private final IProcessContainer fProcessContainer;

	/**
	 * Set by initialize to 1 for project builds and 2 for team builds, then stamped onto every
	 * operation DTO created during that build.
	 */
	private int fExtensionContext;
	
	/**
	 * Peer services are looked up once here and later handed to dynamic action providers during
	 * permission builds.
	 */
	public ProcessExtensionDataReader(IProcessExtensionData extensionData, IProcessContainer processContainer, IServiceContext context) {
		fExtensionData= extensionData;
		fProcessContainer = processContainer;
		this.fContext = context;
		this.fRepositoryItemService = (IRepositoryItemService) fContext.getPeerService(IRepositoryItemService.class);
		this.fContentService = (IContentService) fContext.getPeerService(IContentService.class);
		this.fProcessServerService = (IProcessServerService) fContext.getPeerService(IProcessServerService.class);
		this.fQueryService = (IQueryService) fContext.getPeerService(IQueryService.class);
	}
	
	/**
	 * Synchronized because initialize mutates the shared fCategories; the snapshot array is
	 * cached, so an empty result (no configuration points) is also cached and never rebuilt.
	 */
	public synchronized ExtensionDTO[] getProjectPermissions() {
		if (fProjectPermissions == null) {
			initialize(ELEMENT_PROJECT_OPERATION, ConfigurationType.PERMISSIONS, 1);
			fProjectPermissions = fCategories.values().toArray(new ExtensionDTO[fCategories.size()]);
		}
		return fProjectPermissions;
	}

	public synchronized ExtensionDTO[] getTeamPermissions() {
		if (fTeamPermissions == null) {
			initialize(ELEMENT_OPERATION, ConfigurationType.PERMISSIONS, 2);
			fTeamPermissions = fCategories.values().toArray(new ExtensionDTO[fCategories.size()]);
		}
		return fTeamPermissions;
	}

	public synchronized ExtensionDTO[] getProjectOperationBehavior() {
		if (fProjectOperationBehavior == null) {
			initialize(ELEMENT_PROJECT_OPERATION, ConfigurationType.OPERATION_BEHAVIOR, 1);
			fProjectOperationBehavior = fCategories.values().toArray(new ExtensionDTO[fCategories.size()]);
		}
		return fProjectOperationBehavior;
	}

	public synchronized ExtensionDTO[] getTeamOperationBehavior() {
		if (fTeamOperationBehavior == null) {
			initialize(ELEMENT_OPERATION, ConfigurationType.OPERATION_BEHAVIOR, 2);
			fTeamOperationBehavior = fCategories.values().toArray(new ExtensionDTO[fCategories.size()]);
		}
		return fTeamOperationBehavior;
	}

	/**
	 * Categories are added in a first full pass so that every operation in the second pass finds
	 * its category regardless of the order in which elements appear.
	 */
	private void initialize(String operationType, ConfigurationType type, int extensionContext) {
		fCategories.clear();
		fExtensionContext = extensionContext;
		List /* IConfigurationElement */ configPoints = fExtensionData.getConfigurationElements("configurationPoints"); //$NON-NLS-1$
		if (configPoints != null) {
			// Added before the declared categories so that, since addCategory skips existing ids,
			// a declared category with the same id cannot replace it.
			addUndefinedCategory();
			Iterator /* IConfigurationElement */ iter = configPoints.iterator();
			while (iter.hasNext()) {
				IConfigurationElement configElement = (IConfigurationElement) iter.next();
				String configurationPointType= configElement.getName();
				if (configurationPointType.equals(ELEMENT_CATEGORY)) {
					addCategory(configElement, type);
				}
			}
			iter = configPoints.iterator();
			while (iter.hasNext()) {
				IConfigurationElement configElement = (IConfigurationElement) iter.next();
				String configurationPointType= configElement.getName();
				if (configurationPointType.equals(operationType)) {
					addOperation(configElement, type);
				}
			}
			removeEmptyCategories();
		}
	}

	private void addCategory(IConfigurationElement configElement, ConfigurationType type) {
		String id = getId(configElement);
		if (!fCategories.containsKey(id)) {
			ExtensionDTO categoryDTO = RestFactory.eINSTANCE.createExtensionDTO();
			categoryDTO.setId(id);
			setName(configElement,categoryDTO);
			categoryDTO.setDescription(getDescription(configElement));
			if (type == ConfigurationType.OPERATION_BEHAVIOR) {
				// Icons are resolved only for operation-behavior builds; permission categories
				// never get an image URL.
				setImageUrl(configElement, categoryDTO);
			}
			fCategories.put(id, categoryDTO);
		}
	}

	/**
	 * Operations whose allow flag is false are skipped entirely, not added with empty content; the
	 * category lookup cannot fail because the fallback category was added first.
	 */
	private void addOperation(IConfigurationElement configElement, ConfigurationType type) {
		if (allowsConfiguration(configElement, type)) {
			ExtensionDTO category = getCategory(configElement.getAttribute(ATTR_CATEGORY_ID));
			ExtensionDTO operationDTO = RestFactory.eINSTANCE.createExtensionDTO();
			operationDTO.setId(getId(configElement));
			setName(configElement,operationDTO);
			operationDTO.setDescription(getDescription(configElement));
			// Ids set here are the raw attribute values; removeEmptyCategories later rewrites
			// operation and action ids into paths.
			operationDTO.setContext(fExtensionContext);
			category.getItems().add(operationDTO);
			if (type == ConfigurationType.PERMISSIONS) {
				// The walk starts with an empty path, and the operation id is passed down
				// unchanged so that providers are looked up for this operation at every depth.
				addActions(configElement, operationDTO, new ConfigurationPath(), operationDTO.getId());
			} else if (type == ConfigurationType.OPERATION_BEHAVIOR) {
				// Each of the two extension points adds its own intermediate node under the
				// operation, and only when it has entries for this operation id.
				addOperationBehaviorElements(configElement, operationDTO, "operationAdvisors"); //$NON-NLS-1$
				addOperationBehaviorElements(configElement, operationDTO, "operationParticipants"); //$NON-NLS-1$
			}
		}
	}
	
	private ExtensionDTO getCategory(String categoryId) {
		if (categoryId == null)
			categoryId = UNDEFINED_CATEGORY_ID;
		ExtensionDTO category = fCategories.get(categoryId);
		if (category == null)
			category = fCategories.get(UNDEFINED_CATEGORY_ID);
		return category;
	}

	/**
	 * Recurses over both sources of actions: dynamic ones when the element is null (a child of a
	 * dynamic action) or has a dynamicActions child, and static action children otherwise. A
	 * dynamic action recurses with a null element, so providers are asked again with the longer
	 * path; that chain ends only when providers return nothing for a path. For action a with child
	 * b, b's children are requested with a path of a then b, which excludes the operation id.
	 */
	private void addActions(IConfigurationElement configElement, ExtensionDTO parentElement, ConfigurationPath path, String operationId) {
		boolean dynamic = configElement == null || configElement.getChildren(TAG_DYNAMIC_ACTIONS).length > 0;
		if (dynamic) {
			IDynamicActionProvider.IDynamicAction[] dynamicActions = getDynamicActions(operationId, parentElement, path);
			for (int i = 0; i < dynamicActions.length; i++) {
				IDynamicActionProvider.IDynamicAction dynamicAction= dynamicActions[i];
				ExtensionDTO actionDTO = RestFactory.eINSTANCE.createExtensionDTO();
				actionDTO.setId(dynamicAction.getId());
				String label = dynamicAction.getLabel();
				// A missing or blank label falls back to the id, so the UI never shows an empty
				// name.
				if (label == null || label.trim().length() == 0) {
					label = actionDTO.getId();
				}
				actionDTO.setName(label);
				actionDTO.setDescription(dynamicAction.getDescription());
				parentElement.getItems().add(actionDTO);
				ConfigurationPath newPath = path.append(actionDTO.getId());
				addActions(null, actionDTO, newPath, operationId);
			}
		}
		if (configElement == null) {
			return;
		}
		IConfigurationElement[] actions = configElement.getChildren(ELEMENT_ACTION);
		for (IConfigurationElement action : actions) {
			ExtensionDTO actionDTO = RestFactory.eINSTANCE.createExtensionDTO();
			actionDTO.setId(getId(action));
			String label = action.getAttribute(ATTR_LABEL);
			if (label == null || label.trim().length() == 0) {
				label = getId(action);
			}
			actionDTO.setName(label);
			actionDTO.setDescription(getDescription(action));
			parentElement.getItems().add(actionDTO);
			ConfigurationPath newPath = path.append(actionDTO.getId());
			addActions(action, actionDTO, newPath, operationId);
		}
	}
	
	/**
	 * Providers are fetched from the registry on every call, so each recursion level triggers a
	 * new lookup and initialization.
	 */
	private IDynamicActionProvider.IDynamicAction[] getDynamicActions(String operationId, ExtensionDTO parentElement, ConfigurationPath path) {
		IDynamicActionProvider[] actionProviders = getActionProviders(fProcessContainer, operationId, fProcessServerService, fRepositoryItemService, fContentService, fQueryService);
		if (actionProviders.length > 0) {
			return createDynamicActions(path, actionProviders);
		}
		return new IDynamicActionProvider.IDynamicAction[0];
	}

	/**
	 * Results of all providers are concatenated in provider order; a provider that throws or
	 * returns null adds nothing and does not stop the others.
	 */
	private IDynamicActionProvider.IDynamicAction[] createDynamicActions(final ConfigurationPath parentPermissionPath, IDynamicActionProvider[] actionProviders) {
		List actionElements = new ArrayList();
		for (int i = 0; i < actionProviders.length; i++) {
			final IDynamicActionProvider actionProvider= actionProviders[i];
			// The one-element array carries the result out of the anonymous runnable, which cannot
			// assign a local variable.
			final Object[] result = new Object[1];
			SafeRunner.run(new ISafeRunnable() {
				public void run() throws Exception {
					// Converts the ConfigurationPath segment by segment into an IPath, starting
					// from an empty path, for the provider API.
					IPath parentPath = new Path(""); //$NON-NLS-1$
					for (int i = 0; i < parentPermissionPath.segmentCount(); i++) {
						parentPath = parentPath.append(parentPermissionPath.segment(i));
					}
					result[0] = actionProvider.computeActions(fProcessContainer, parentPath, null);
				}
				
				public void handleException(Throwable exception) {
					// a failing provider contributes no actions
				}
			});
			IDynamicActionProvider.IDynamicAction[] actions = (IDynamicActionProvider.IDynamicAction[]) result[0];
			if (actions != null) {
				for (int j = 0; j < actions.length; j++) {
					IDynamicActionProvider.IDynamicAction dynamicAction = actions[j];
					actionElements.add(dynamicAction);
				}
			}
		}
		return (IDynamicActionProvider.IDynamicAction[]) actionElements.toArray(new IDynamicActionProvider.IDynamicAction[actionElements.size()]);
	}
	
	/**
	 * The initializer injects the container and the four services only into
	 * AbstractDynamicActionProvider instances; other provider types are returned without this
	 * setup.
	 */
	private IDynamicActionProvider[] getActionProviders(final IProcessContainer processContainer, String operationId, final IProcessServerService processServerService, final IRepositoryItemService repositoryItemService, 
			final IContentService contentService, final IQueryService queryService) {
		return DynamicActionProviderRegistry.getInstance().getDynamicActionProviders(operationId, new IDynamicActionProviderInitializer() {
			public void initialize(IDynamicActionProvider provider) {
				if (provider instanceof AbstractDynamicActionProvider)
					((AbstractDynamicActionProvider)provider).initialize(processContainer, processServerService, repositoryItemService, contentService, queryService);
			}
		});
	}

	/**
	 * Removal goes through the iterator so the map can be changed while it is walked without a
	 * ConcurrentModificationException.
	 */
	private void removeEmptyCategories() {
		Iterator keyIter= fCategories.keySet().iterator();
		while (keyIter.hasNext()) {
			String id= (String) keyIter.next();
			ExtensionDTO categoryDTO = (ExtensionDTO) fCategories.get(id);
			if (categoryDTO.getItems().size() == 0)
				keyIter.remove();
			else {
				// Starts with an empty stack, so the category's own id is left as it is while all
				// its descendants get path ids.
				Stack pathId = new Stack();
				makeUniqueIds(pathId, categoryDTO);
			}
		}
	}
	
	/**
	 * Only the first description child is used; null is returned when there is none.
	 */
	private String getDescription(IConfigurationElement configElement) {
		IConfigurationElement[] descriptions = configElement.getChildren(ELEMENT_DESCRIPTION);
		if (descriptions.length > 0)	
			return descriptions[0].getValue();
		return null;
	}
	
	/**
	 * A missing or blank name attribute falls back to the id.
	 */
	private void setName(IConfigurationElement configElement, ExtensionDTO extensionDTO) {
		String name = getName(configElement);
		if (name == null || name.trim().length() == 0)
			name = getId(configElement);
		extensionDTO.setName(name);
	}
	
	private String getName(IConfigurationElement configElement) {
		return configElement.getAttribute(ATTR_NAME);
	}

	private String getId(IConfigurationElement configElement) {
		return configElement.getAttribute(ATTR_ID);
	}
	
	/**
	 * A missing attribute means the operation is allowed; Boolean.valueOf treats only a
	 * case-insensitive "true" as true, so any other present value disallows it.
	 */
	private boolean allowsConfiguration(IConfigurationElement configElement, ConfigurationType type) {
		if (type == ConfigurationType.PERMISSIONS) {
			String allowsPermissionSpecification= configElement.getAttribute(ATTR_ALLOWS_PERMISSION_SPECIFICATION);
			if (allowsPermissionSpecification != null)
				return Boolean.valueOf(allowsPermissionSpecification).booleanValue();
		} else if (type == ConfigurationType.OPERATION_BEHAVIOR) {
			String allowsBehaviorSpecification= configElement.getAttribute(ATTR_ALLOWS_BEHAVIOR_SPECIFICATION);
			if (allowsBehaviorSpecification != null)
				return Boolean.valueOf(allowsBehaviorSpecification).booleanValue();
		}
		return true;
	}
	
	/**
	 * Post-order walk: each child's original id is pushed before recursing, and a node's id is
	 * rewritten only after all its children, so the stack always holds original ids. For operation
	 * op with action a and sub-action b, b gets the path of op, a, b; a gets the path of op, a;
	 * and op gets the path of op alone.
	 */
	private void makeUniqueIds(Stack path, ExtensionDTO extensionDTO) {
		for (Iterator iterator = extensionDTO.getItems().iterator(); iterator.hasNext();) {
			ExtensionDTO next = (ExtensionDTO) iterator.next();
			path.push(next.getId());
			makeUniqueIds(path, next);
		}
		if (path.size() > 0) {
			// make unique
			extensionDTO.setId(createPath(path));
			path.pop();
		}
	}

	/**
	 * Stack iteration runs from bottom to top, so segments are appended root first.
	 */
	private String createPath(Stack path) {
		ConfigurationPath aPath = new ConfigurationPath();
		for (Iterator iterator = path.iterator(); iterator.hasNext();) {
			String next = (String) iterator.next();
			aPath = aPath.append(next);
		}
		return aPath.toString();
	}

	/**
	 * Carries only an id and a localized name; it has no description or icon.
	 */
	private void addUndefinedCategory() {
		ExtensionDTO categoryDTO = RestFactory.eINSTANCE.createExtensionDTO();
		categoryDTO.setId(UNDEFINED_CATEGORY_ID);
		categoryDTO.setName(Messages.getClientString("ProcessExtensionDataReader.1")); //$NON-NLS-1$
		fCategories.put(UNDEFINED_CATEGORY_ID, categoryDTO);
	}
	
	/**
	 * Each element's id, name and description are copied without the id fallback used for
	 * operations, so a missing name stays null. The XML-converter flag is set when the registry
	 * has a converter for the element id.
	 */
	private void addOperationBehaviorElements(IConfigurationElement configElement, ExtensionDTO operationDTO, String extensionPointId) {
		Map<String,List<IConfigurationElement>> map = getOperationBehaviorExtensionMap(extensionPointId);
		List<IConfigurationElement> elements = map.get(operationDTO.getId());
		if (elements != null) {
			if (!elements.isEmpty()) {
				ExtensionDTO parent = RestFactory.eINSTANCE.createExtensionDTO();
				parent.setId(extensionPointId);
				parent.setName(extensionPointId);
				operationDTO.getItems().add(parent);
				for (IConfigurationElement element : elements) {
					ExtensionDTO elementDTO = RestFactory.eINSTANCE.createExtensionDTO();
					elementDTO.setId(getId(element));
					elementDTO.setName(getName(element));
					elementDTO.setDescription(getDescription(element));
					if (OperationBehaviorConverterRegistry.INSTANCE.getConverter(element.getAttribute(ATTR_ID)) != null) {
						elementDTO.setHasXMLConverter(true);
					}
					// Boolean.parseBoolean returns false for a missing attribute, so only an
					// explicit true marks the entry deprecated.
					if (Boolean.parseBoolean(element.getAttribute(ATTR_DEPRECATED))) {
						elementDTO.setDeprecated(true);
					}
					parent.getItems().add(elementDTO);
				}
			}
		}
	}

	/**
	 * Lazily creates and stores the grouping, so project and team behavior builds share it.
	 */
	private Map<String,List<IConfigurationElement>> getOperationBehaviorExtensionMap(String extension) {
		Map<String,List<IConfigurationElement>> map = operationBehaviorExtensionMaps.get(extension);
		if (map == null) {
			map = createOperationBehaviorExtensionMap(extension);
			operationBehaviorExtensionMaps.put(extension, map);
		}
		return map;
	}

	/**
	 * Groups elements by their operationId attribute in document order; elements without that
	 * attribute are grouped under a null key.
	 */
	private Map<String,List<IConfigurationElement>> createOperationBehaviorExtensionMap(String extension) {
		Map<String,List<IConfigurationElement>> map = new HashMap();
		List elements = fExtensionData.getConfigurationElements(extension);
		for (IConfigurationElement element : (List<IConfigurationElement>) elements) {
			String operationId = element.getAttribute(ATTR_OPERATION_ID);
			if (map.get(operationId) == null) {
				map.put(operationId, new ArrayList());
			}
			map.get(operationId).add(element);
		}
		return map;
	}

	/**
	 * Only non-blank icon attributes produce a URL: the repository URL followed by process/images,
	 * with the element's namespace as bundleId and the icon attribute as bundlePath, both appended
	 * as they stand.
	 */
	private void setImageUrl(IConfigurationElement configElement, ExtensionDTO extensionDTO) {
		String imagePath = configElement.getAttribute(ATTR_ICON);
		if (imagePath != null && imagePath.trim().length() > 0) {
			String serviceUrl = fContext.getTeamRepositoryURL() + "process" + '/' + "images"; //$NON-NLS-1$ //$NON-NLS-2$
			String bundleId = configElement.getNamespaceIdentifier();
			String imageUrl = serviceUrl
					+ '?' + "bundleId" + '=' + bundleId //$NON-NLS-1$
					+ '&' + "bundlePath" + '=' + imagePath; //$NON-NLS-1$
			extensionDTO.setImageUrl(imageUrl);
		}
	}
}
