package com.ibm.team.process.internal.service.web;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.internal.common.rest.PermissionDTO;
import com.ibm.team.process.internal.common.rest.RestFactory;
import com.ibm.team.process.internal.common.service.IProcessExtensionData;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.PermissionPath;
import com.ibm.team.process.internal.service.ProcessServicePlugin;
import com.ibm.team.process.service.AbstractDynamicActionProvider;
import com.ibm.team.process.service.AbstractDynamicActionProvider.DynamicAction;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.ISafeRunnable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SafeRunner;
import org.eclipse.core.runtime.Status;
import com.ibm.team.process.service.IProcessServerService;

/**
 * Permission extension data reader.  Reads permission data from configuration points,
 * derived operation ID's from operations, and dynamic actions from action providors to
 * produce permission data in a form suitable for the REST service to return.
 */
public class PermissionExtensionDataReader {

    public static final String UNDEFINED_CATEGORY_ID= "com.ibm.team.process.category.undefined"; //$NON-NLS-1$

    public static final String ELEMENT_CATEGORY= "category"; //$NON-NLS-1$
    public static final String ELEMENT_OPERATION= "operation"; //$NON-NLS-1$
    public static final String ELEMENT_PROJECT_OPERATION= "projectOperation"; //$NON-NLS-1$
    public static final String ELEMENT_DESCRIPTION= "description"; //$NON-NLS-1$
    public static final String ELEMENT_ACTION= "action"; //$NON-NLS-1$
    private static final String TAG_DYNAMIC_ACTIONS = "dynamicActions"; //$NON-NLS-1$

    public static final String ATTR_ID= "id"; //$NON-NLS-1$
    public static final String ATTR_CATEGORY_ID= "categoryId"; //$NON-NLS-1$
    public static final String ATTR_LABEL= "label"; //$NON-NLS-1$
    public static final String ATTR_NAME= "name"; //$NON-NLS-1$
    public static final String ATTR_ALLOWS_PERMISSION_SPECIFICATION= "allowsPermissionSpecification"; //$NON-NLS-1$


    /** ID of action provider operation attribute */
    private static final String ATTR_ACTION_PROVIDER_OPERATION_ID= "operationId"; //$NON-NLS-1$

    private Map<String, PermissionDTO> fCategories= new HashMap<String, PermissionDTO>();
    private IProcessExtensionData fExtensionData;
    private PermissionDTO[] fProjectPermissions;
    private PermissionDTO[] fTeamPermissions;

    private static Map fgActionProviderExtensions;

    private final IRepositoryItemService fRepositoryItemService;
    private final IContentService fContentService;
    private final IQueryService fQueryService;
    private final IProcessService fProcessService;
    private final IProcessArea fProcessArea;


    /**
     * Constructs a permission extension data reader for the specified extension.
     *
     * @param extensionData the process extension data.  Cannot be <code>null</code>.
     * @param repositoryItemService The repository item service.  Cannot be <code>null</code>.
     * @param contentService The content service.  Cannot be <code>null</code>.
     * @param queryService The query service.  Cannot be <code>null</code>.
     * @param processService The process service.  Cannot be <code>null</code>.
     * @param processArea The process area.  Can be <code>null</code> if not available.
     */
    public PermissionExtensionDataReader(IProcessExtensionData extensionData,
            IRepositoryItemService repositoryItemService, IContentService contentService,
            IQueryService queryService, IProcessService processService,
            IProcessArea processArea)
    {
        super();
        fExtensionData= extensionData;
        fRepositoryItemService= repositoryItemService;
        fContentService= contentService;
        fProcessArea= processArea;
        fProcessService= processService;
        fQueryService= queryService;
    }


    /**
     * Returns the project permissions from the extension data.
     *
     * @return the project permissions.  The permissions will be
     * in an unspecified order.
     */
    public synchronized PermissionDTO[] getProjectPermissions() {
        // Results are cached per reader, and both getters share fCategories, which initialize
        // clears, so the array is copied out before the other getter can reset the map.
        if (fProjectPermissions == null) {
            initialize(ELEMENT_PROJECT_OPERATION);
            fProjectPermissions= fCategories.values().toArray(
                    new PermissionDTO[fCategories.size()]);
        }

        return fProjectPermissions;
    }


    /**
     * Returns the team permissions from the extension data.
     *
     * @return the team permissions.  The permissions will be
     * in an unspecified order.
     */
    public synchronized PermissionDTO[] getTeamPermissions() {
        // Calling this after getProjectPermissions rebuilds fCategories for team operations; the
        // cached project array is unaffected because it was already copied.
        if (fTeamPermissions == null) {
            initialize(ELEMENT_OPERATION);
            fTeamPermissions= fCategories.values().toArray(
                    new PermissionDTO[fCategories.size()]);
        }

        return fTeamPermissions;
    }


    /**
     * Initializes the reader using the specified operation type of
     * {@link #ELEMENT_OPERATION} or {@link #ELEMENT_PROJECT_OPERATION}.
     *
     * @param operationType the operation type.  Cannot be <code>null</code>.
     */
    private void initialize(String operationType) {

        // The map is shared between project and team reads, so it must start empty or categories
        // from the other operation type would leak in.
        fCategories.clear();

        List configPoints= fExtensionData.getConfigurationElements(
                "configurationPoints"); //$NON-NLS-1$

        // With no configuration points even the undefined category is skipped, so the resulting
        // permission array is empty.
        if (configPoints == null) {
            return;
        }

        // ensure there is always an "undefined" category to put
        // undefined categorized operations in
        addUndefinedCategory();

        // first add all the categories
        for (Iterator iter= configPoints.iterator();
                iter.hasNext();) {

            IConfigurationElement configElement=
                (IConfigurationElement) iter.next();

            String configurationPointType= configElement.getName();
            if (configurationPointType.equals(ELEMENT_CATEGORY)) {
                addCategory(configElement);
            }
        }

        // now add all the operations
        for (Iterator iter= configPoints.iterator();
                iter.hasNext();) {

            IConfigurationElement configElement=
                (IConfigurationElement) iter.next();

            String configurationPointType= configElement.getName();
            if (configurationPointType.equals(operationType)) {
                addOperation(configElement);
            }
        }

        // remove any empty categories
        removeEmptyCategories();
    }


    /**
     * Adds a category to this reader's permission set.
     *
     * @param configElement the category's configuration element.  Cannot be <code>null</code>.
     * @see #addOperation(IConfigurationElement)
     * @see #getName(IConfigurationElement)
     * @see #getId(IConfigurationElement)
     * @see #getDescription(IConfigurationElement)
     */
    private void addCategory(IConfigurationElement configElement) {

        // get ID from attribute
        String id= getId(configElement);

        // ignore duplicates - first one processed always wins
        if (!fCategories.containsKey(id)) {

            PermissionDTO permissionDTO= RestFactory.eINSTANCE.createPermissionDTO();
            permissionDTO.setId(id);

            // set the name from the name attribute
            setName(configElement, permissionDTO);

            // add any description
            permissionDTO.setDescription(getDescription(configElement));

            // add category to set
            fCategories.put(id, permissionDTO);
        }
    }


    /**
     * Adds an operation to this reader's permission set.
     *
     * @param configElement the operation's configuration element.  Cannot be <code>null</code>.
     * @see #addCategory(IConfigurationElement)
     * @see #getName(IConfigurationElement)
     * @see #getId(IConfigurationElement)
     * @see #getCategory(String)
     * @see #getDescription(IConfigurationElement)
     * @see #addActions(IConfigurationElement, PermissionDTO, PermissionPath, String)
     */
    private void addOperation(IConfigurationElement configElement) {

        // ignore if undisplayable
        if (!allowsPermissionSpecification(configElement)) {
            return;
        }

        // look up the category for this operation
        String categoryId= configElement.getAttribute(ATTR_CATEGORY_ID);
        // An unknown or missing category ID lands the operation in the undefined category rather
        // than being dropped.
        PermissionDTO category= getCategory(categoryId);

        PermissionDTO permissionDTO= RestFactory.eINSTANCE.createPermissionDTO();

        // get ID from attribute
        permissionDTO.setId(getId(configElement));

        // set the name from the name attribute
        setName(configElement, permissionDTO);

        // add any description
        permissionDTO.setDescription(getDescription(configElement));

        // add permission as child of corresponding category
        category.getItems().add(permissionDTO);

        // The operation's own ID is passed as operationId so dynamic action providers registered
        // for it are found at every depth.
        addActions(configElement, permissionDTO, new PermissionPath(), permissionDTO.getId());
    }


    /**
     * Returns the category for the specified category ID.  If it does not
     * exist in the set of categories, default to {@link #UNDEFINED_CATEGORY_ID}.
     *
     * @param categoryId the category ID.  Can be <code>null</code>.
     * @return the category.  Never <code>null</code>.
     */
    private PermissionDTO getCategory(String categoryId) {

        if (categoryId == null) {
        	categoryId= UNDEFINED_CATEGORY_ID;
        }

        PermissionDTO category=
        	fCategories.get(categoryId);

        // default to undefined category if not defined
        if (category == null) {
        	category= fCategories.get(UNDEFINED_CATEGORY_ID);
        }

        return category;
    }


    /**
     * Adds the dynamic actions and static actions for the specified configuration element.
     *
     * If the parent element is flaged as having dynamic actions, then dynamic actions will
     * be added.  Otherwise this will just result in static actions being added.
     *
     * Dynamic actions are added based on the available action providers for the specified
     * operation ID.
     *
     * @param configElement the configuration element.  Can be <code>null</code>, in which
     * case only dynamic action providers are queried and added, not static actions.
     * @param parentElement the parent category or operation.  Cannot be <code>null</code>.
     * @param path the permission path of the parent element.  Cannot be <code>null</code>.
     * @param operationId the operation ID.  Can be <code>null</code>.
     */
    private void addActions(IConfigurationElement configElement, PermissionDTO parentElement,
            PermissionPath path, String operationId)
    {
        // A null element means we are below a dynamic action, where there is no static XML; such
        // children are always treated as dynamic so providers can nest further.
        boolean dynamic= (configElement == null) ||
            (configElement.getChildren(TAG_DYNAMIC_ACTIONS).length > 0);
        if (dynamic) {

            // add dynamic actions to the permissions structure
            DynamicAction[] dynamicActions= getDynamicActions(
                    operationId, parentElement, path);

            for (int i= 0; i < dynamicActions.length; i++) {
                DynamicAction dynamicAction= dynamicActions[i];

                PermissionDTO actionDTO=
                    RestFactory.eINSTANCE.createPermissionDTO();

                // ID is the dynamic action ID
                actionDTO.setId(dynamicAction.getId());

                // label is the dynamic action label or ID if label is null
                String label= dynamicAction.getLabel();
                if ((label == null) || (label.trim().length() == 0)) {
                    label= actionDTO.getId();
                }
                actionDTO.setName(label);

                // set description from the dynamic action
                actionDTO.setDescription(dynamicAction.getDescription());

                // add action permission as child of current permission
                parentElement.getItems().add(actionDTO);

                // add child actions permissions recursively
                PermissionPath newPath= path.append(actionDTO.getId());
                // Recursion ends only when providers return no actions for the deeper path; a
                // provider that always returns children would recurse without bound.
                addActions(null, actionDTO, newPath, operationId);
            }
        }

        // don't do anything with static actions if there is no static element
        // (maybe only dynamic action providers were queried)
        if (configElement == null) {
            // Dynamic actions, when present, are added before static ones, so they come first
            // among the parent's items.
            return;
        }

        IConfigurationElement[] actions= configElement.getChildren(ELEMENT_ACTION);
        for (IConfigurationElement action : actions) {

            PermissionDTO actionDTO=
                RestFactory.eINSTANCE.createPermissionDTO();

            // get ID from attribute
            actionDTO.setId(getId(action));

            // get label attribute (will default to ID if label is not set)
            String label= action.getAttribute(ATTR_LABEL);
            if ((label == null) || (label.trim().length() == 0)) {
                label= getId(action);
            }
            actionDTO.setName(label);
            actionDTO.setDescription(getDescription(action));

            // add action permission as child of current permission
            parentElement.getItems().add(actionDTO);

            // add child actions permissions recursively
            PermissionPath newPath= path.append(actionDTO.getId());
            addActions(action, actionDTO, newPath, operationId);
        }
    }


    /**
     * Returns all dynamic actions for the specified operation ID.
     *
     * @param operationId the operation ID.  Must not be <code>null</code>.
     * @param operationElement the permission element for the operation.
     * Must not be <code>null</code>.
     * @param path the permission path for the operation.  Must not be <code>null</code>.
     * @return the dynamic actions.  Never <code>null</code>.
     */
    private DynamicAction[] getDynamicActions(String operationId,
            PermissionDTO operationElement, PermissionPath path)
    {
        AbstractDynamicActionProvider[] actionProviders=
            getActionProviders(fProcessArea, operationId,
                    fProcessService, fRepositoryItemService,
                    fContentService, fQueryService);


        // Providers are created afresh on every call, so each level of recursion instantiates and
        // initializes them again.
        if (actionProviders.length > 0) {

            DynamicAction[] dynamicActions=
                createDynamicActions(path, actionProviders);

            return dynamicActions;
        } else {
            return new DynamicAction[0];
        }
    }


    /**
     * Creates and returns the dynamic actions returned by the specified action providers.
     *
     * @param parentPermissionPath the permission path of the parent element.  Must not be <code>null</code>.
     * @param actionProviders the action providers.  Must not be <code>null</code>.
     * @return the actions.  Never <code>null</code>.
     */
    private DynamicAction[] createDynamicActions(final PermissionPath parentPermissionPath,
            final AbstractDynamicActionProvider[] actionProviders)
    {
        final List actionElements= new ArrayList();
        for (int i= 0; i < actionProviders.length; i++) {
            final AbstractDynamicActionProvider actionProvider= actionProviders[i];

            // A one-slot array lets the anonymous runnable hand its result back, since it can only
            // capture final locals.
            final Object result[]= new Object[1];

            ISafeRunnable runnable= new ISafeRunnable() {
                // Exceptions from a provider are swallowed here, leaving result[0] null, so a
                // failing provider just contributes no actions.
                public void handleException(Throwable exception) {
                }

                public void run() throws Exception {

                    // The PermissionPath is copied segment by segment into an Eclipse IPath
                    // because that is the type computeActions takes; an empty path yields the
                    // root.
                    IPath parentPath= new Path(""); //$NON-NLS-1$
                    for (int i= 0; i < parentPermissionPath.segmentCount(); i++) {
                        parentPath= parentPath.append(parentPermissionPath.segment(i));
                    }

                    result[0]= actionProvider.computeActions(parentPath);
                }
            };

            SafeRunner.run(runnable);

            DynamicAction[] actions= (DynamicAction[]) result[0];
            if (actions != null) {
                for (int j= 0; j < actions.length; j++) {
                    DynamicAction dynamicAction= actions[j];
                    actionElements.add(dynamicAction);
                }
            }
        }

        return (DynamicAction[]) actionElements.toArray(
                new DynamicAction[actionElements.size()]);
    }


    private AbstractDynamicActionProvider[] getActionProviders(
            IProcessContainer processContainer, String operationId,
            IProcessService processService, IRepositoryItemService repositoryItemService,
            IContentService contentService, IQueryService queryService)
    {
        List actionProviders= new ArrayList();
        List extensionElements= getActionProviderExtensions(operationId);
        if (extensionElements != null) {
            for (Iterator iterator= extensionElements.iterator(); iterator.hasNext();) {
                IConfigurationElement element= (IConfigurationElement) iterator.next();
                try {
                    AbstractDynamicActionProvider actionProvider=
                        (AbstractDynamicActionProvider) element.createExecutableExtension(
                                "class"); //$NON-NLS-1$

                    // Only CoreException is caught; a ClassCastException or a runtime error from
                    // initialize would propagate out of the reader.
                    actionProvider.initialize(processContainer,
                            (IProcessServerService) processService, repositoryItemService,
                            contentService, queryService);
                    actionProviders.add(actionProvider);
                } catch (CoreException e) {
                    // ignore - and log failure status
                    ProcessServicePlugin.getDefault().getLog().log(e.getStatus());
                }
            }
        }
        return (AbstractDynamicActionProvider[]) actionProviders.toArray(
                new AbstractDynamicActionProvider[actionProviders.size()]);
    }


    private List getActionProviderExtensions(String operationId) {

        // The registry scan runs once per JVM and the static map is guarded by the class lock,
        // since the callers' synchronized methods lock only their own instance.
        synchronized (PermissionExtensionDataReader.class) {
        if (fgActionProviderExtensions == null) {
            fgActionProviderExtensions= new HashMap();
            IConfigurationElement[] configurationElements=
                Platform.getExtensionRegistry().getConfigurationElementsFor(
                        "com.ibm.team.process.service", "dynamicActionProviders"); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i= 0; i < configurationElements.length; i++) {

                IConfigurationElement element= configurationElements[i];

                String actionProviderOperationId=
                    element.getAttribute(ATTR_ACTION_PROVIDER_OPERATION_ID);
                // Providers without an operationId are logged and never used, since there is no
                // key to file them under.
                if (actionProviderOperationId == null) {

                    IStatus status= new Status(IStatus.ERROR, "com.ibm.team.process.service", //$NON-NLS-1$
                            NLS.bind(Messages.getClientString("PermissionExtensionDataReader.0"), //$NON-NLS-1$
                                    new Object[] {element.getDeclaringExtension().getExtensionPointUniqueIdentifier(),
                                        element.getNamespaceIdentifier(),
                                        ATTR_ACTION_PROVIDER_OPERATION_ID}));

                    ProcessServicePlugin.getDefault().getLog().log(status);
                } else {
                    List elements= (List) fgActionProviderExtensions.get(actionProviderOperationId);
                    if (elements == null) {
                        elements= new ArrayList();
                        fgActionProviderExtensions.put(actionProviderOperationId, elements);
                    }
                    elements.add(element);
                }
            }
        }

        // Returns null when no provider is registered for the operation, including a null
        // operationId.
        return (List) fgActionProviderExtensions.get(operationId);
        }
    }


    /**
     * Removes any empty categories from the permission set.
     * By "empty" we mean the permission contains no child
     * permissions.
     */
    private void removeEmptyCategories() {
        Iterator<String> keyIter= fCategories.keySet().iterator();
        while (keyIter.hasNext()) {
            String id= keyIter.next();
            PermissionDTO permissionDTO= fCategories.get(id);
            // Removal goes through the key iterator so the map can be changed during iteration
            // without a ConcurrentModificationException.
            if (permissionDTO.getItems().size() == 0) {
                // remove entry - no items
                keyIter.remove();
            } else {
                // construct stack of IDs
                Stack<String> pathId= new Stack<String>();
                // Categories keep their own IDs; the empty stack means only descendants are
                // renamed, each to the path of IDs below the category, e.g. an action "save" under
                // operation "op" becomes the path of "op" then "save".
                makeUniqueIds(pathId, permissionDTO);
            }
        }
    }


    /**
     * Returns the configured description for this configuration element.
     *
     * @param configElement the object from which to retrieve the value.
     * Cannot be <code>null</code>.
     * @return the description.  <code>null</code> if there
     * is none.
     */
    private String getDescription(
            IConfigurationElement configElement)
    {
        // if there is a description element, use it
        // else the description is null
        String description= null;
        IConfigurationElement[] descriptions=
            configElement.getChildren(ELEMENT_DESCRIPTION);
        if (descriptions.length > 0) {
            // Only the first description child is used; further ones are ignored.
            description= descriptions[0].getValue();
        }
        return description;
    }


    /**
     * Sets the name for the specified object using the name attribute
     * of the specified configuration element.  If the name is <code>null</code>
     * or an empty string, then the ID is used instead.
     *
     * @param configElement the configuration element to retrieve the name from.
     * Cannot be <code>null</code>.
     * @param object the object to set the name for.  Cannot be <code>null</code>.
     */
    private void setName(IConfigurationElement configElement, PermissionDTO object) {
        String name= getName(configElement);
        if ((name == null) || (name.trim().length() == 0)) {
            name= getId(configElement);
        }

        object.setName(name);
    }


    /**
     * Returns the name from the name attribute of the specified configuration element.
     *
     * @param configElement the configuration element to retrieve the name from.
     * Cannot be <code>null</code>.
     * @return the name.  Can be <code>null</code>.
     */
    private String getName(IConfigurationElement configElement) {
        return configElement.getAttribute(ATTR_NAME);
    }


    /**
     * Returns the ID from the ID attribute of the specified configuration element.
     *
     * @param configElement the configuration element to retrieve the ID from.
     * Cannot be <code>null</code>.
     * @return the ID.  Can be <code>null</code>.
     */
    private String getId(IConfigurationElement configElement) {
        return configElement.getAttribute(ATTR_ID);
    }


    /**
     * Checks if the specified operation allows permission specification.
     *
     * @param configElement the operation to check.  Cannot be <code>null</code>.
     * @return <code>true</code> if the operation allows permission specification;
     * <code>false</code> otherwise.
     */
    private boolean allowsPermissionSpecification(IConfigurationElement configElement) {
        String allowsPermissionSpecification= configElement.getAttribute(ATTR_ALLOWS_PERMISSION_SPECIFICATION);
        if (allowsPermissionSpecification != null) {
            // Any value other than a case-insensitive "true" disables the operation.
            return Boolean.valueOf(allowsPermissionSpecification).booleanValue();
        }

        // if not set, default to display
        return true;
    }


    /**
     * Makes the ID of the specified permission DTO and all its sub-permissions
     * globally unique by changing the ID into a path from the topmost parent.
     *
     * @param path the path to this point in the tree.
     * @param permissionDTO the permission DTO.
     */
    private void makeUniqueIds(Stack<String> path, PermissionDTO permissionDTO) {

        for (Iterator iterator= permissionDTO.getItems().iterator(); iterator.hasNext();) {
            PermissionDTO next= (PermissionDTO) iterator.next();
            path.push(next.getId());
            makeUniqueIds(path, next);
        }

        // Children are renamed before the parent, so each child still reads its parent's original
        // ID from the stack; the top-level call has an empty stack and is left alone.
        if (path.size() > 0) {
            // change ID to a path
            permissionDTO.setId(createPath(path));
            path.pop();
        }
    }


    /**
     * Constructs a permission path from the specified segments in the stack.
     * Generates a unique ID for the permission that is globally unique for
     * the entire permission set.
     *
     * @param path the stack of segments.
     * @return the path's ID.  Will not be <code>null</code>.
     */
    private String createPath(Stack<String> path) {
        PermissionPath aPath= new PermissionPath();
        for (Iterator<String> iterator= path.iterator(); iterator.hasNext();) {
			// Stack iteration goes from bottom to top, giving the path from the outermost ancestor
			// down.
			aPath= aPath.append(iterator.next());
		}

        return aPath.toString();
    }


    /**
     * Adds an undefined category to the categories set.
     */
    private void addUndefinedCategory() {

    	// add category for undefined permissions
		PermissionDTO permissionDTO= RestFactory.eINSTANCE.createPermissionDTO();
		permissionDTO.setId(UNDEFINED_CATEGORY_ID);
		permissionDTO.setName(Messages.getClientString("PermissionExtensionDataReader.1")); //$NON-NLS-1$

		// add category to set
		fCategories.put(UNDEFINED_CATEGORY_ID, permissionDTO);
	}
}
