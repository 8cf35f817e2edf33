/*
 * Decides, for a deliver or an SCM delta operation that targets a stream, whether the
 * authenticated contributor may change the components involved, and reports one problem naming
 * every component that fails. run turns the operation data into a DataProvider (destination
 * workspace plus affected component handles) and builds a Model from the advisor configuration: a
 * stream name and, per component name, a PersistedPermissions. addProblems then fetches the
 * components and their owners and asks checkPermissions about each configured component.
 * checkPermissions combines an ownership rule and a role-in-process-area rule. The Model is
 * rebuilt from the configuration on every run, and the static getChild/getChildren helpers do all
 * navigation of configuration elements by child name.
 */
package com.ibm.team.filesystem.service.internal.process;

import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IRole;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IAdvisorInfo;
import com.ibm.team.process.common.advice.IAdvisorInfoCollector;
import com.ibm.team.process.common.advice.runtime.IOperationAdvisor;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.process.DeliverOperationData;
import com.ibm.team.scm.common.process.IChangeHistoryOperandDelta;
import com.ibm.team.scm.common.process.IScmDeltaSource;
import com.ibm.team.scm.common.providers.ItemProvider;
import com.ibm.team.scm.common.providers.ProcessProvider;
import com.ibm.team.scm.common.providers.ProviderFactory;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.utils.ServerProviderFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Implementation of IOperationAdvisor that reports a problem when the
 * current user lacks the permissions configured for components of the
 * configured stream (component ownership or roles in process areas).
 */
public class StreamComponentsPermissionAdvisor extends AbstractScmService
    implements IOperationAdvisor
{
  // element names used to parse process configuration element memento
  private static final String TAG_COMPONENTS = "components";
  /**
   * Used twice: as the child of a component element that marks it as configured, and again inside
   * PersistedPermissions.readFrom to locate the rule details.
   */
  private static final String TAG_PERMISSIONS = "permissions";
  private static final String TAG_COMPONENT = "component";
  private static final String ATTR_NAME = "name";
  private static final String TAG_STREAM = "stream";
  private static final String TAG_ROLEASSIGNMENT = "roleAssignment";
  private static final String TAG_ROLE = "role";
  private static final String TAG_COMPONENTOWNER = "componentOwner";
  private static final String ATTR_ID = "id";
  private static final String ATTR_USER_ID = "userId";

  /**
   * Problem type id attached to the single problem info raised when any component is denied.
   */
  public static final String ID_COMPONENT_PERMISSIONS_PROBLEM = "com.ibm.team.process.internal.definitions.componentPermissionsProblem"; 

  /**
   * Attribute of each roleAssignment element; its string value becomes the key of the process area
   * path to role ids map.
   */
  private static final String ATTR_PROCESSAREA = "processarea";
  
  /**
   * A fresh Model per call; readFrom also clears its state, so no configuration carries over
   * between runs.
   */
  private Model initialize(IProcessConfigurationElement advisorConfiguration)
  {
    Model model = new Model();
    model.readFrom(advisorConfiguration);
    return model;
  }
  
  /**
   * Progress is split 10 units for fetching the process area and 90 for addProblems. Operation
   * data of any type other than DeliverOperationData or IScmDeltaSource produces no report at all.
   */
  public void run(AdvisableOperation operation, 
      IProcessConfigurationElement advisorConfiguration,
      IAdvisorInfoCollector collector, 
      IProgressMonitor monitor) throws TeamRepositoryException
  {
    monitor.beginTask(Messages.getString("StreamComponentsPermissionAdvisor.4"), 100);
    try {
      Object operationData = operation.getOperationData();
      DataProvider source = null;
      IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);

      if (operationData instanceof DeliverOperationData) {
        DeliverOperationData data = (DeliverOperationData) operationData;
        // For a deliver, only components touched by the delivered baselines and change sets are
        // checked, not every component of the stream.
        List<IComponent> components = getScopedComponents(data.getBaselines(),
            data.getChangeSetHandles(), itemService);
        source = new DataProvider(data.getDestWorkspace(), components);
      } else if (operationData instanceof IScmDeltaSource) {
        IScmDeltaSource deltaSrc = (IScmDeltaSource) operationData;
        IWorkspace ws = null;
        // Keyed by item id so a component named by several deltas is checked once.
        Map<UUID, IComponentHandle> components = new HashMap<UUID, IComponentHandle>();
        for (IChangeHistoryOperandDelta d : deltaSrc.getDeltas(IChangeHistoryOperandDelta.class)) {
          // The destination is taken from the first delta only. With no deltas ws stays null, and
          // addProblems then returns without reporting.
          if (ws == null) {
            ws = (IWorkspace) itemService.fetchItem(d.getTargetWorkspace(), null);
          }
          for (IComponentHandle ch : d.getComponents()) {
            components.put(ch.getItemId(), ch);
          }
        }
        source = new DataProvider(ws, components.values());
      }
      
      // Reached only when the operation data matched neither branch above.
      if (source == null) {
        return;
      }
      
      IProcessArea processArea = operation.getProcessArea();
      ProviderFactory provider = new ServerProviderFactory(this, (IRepositoryItemService) getService(IRepositoryItemService.class));
      ItemProvider itemProvider = provider.getItemProvider();
      ProcessProvider processProvider = provider.getProcessProvider();
  
      // The fetched process area is used later only to find its project area, against which
      // configured process area paths are resolved.
      IProcessArea fetchedProcessArea = 
          (IProcessArea) itemProvider.fetchItem(processArea, new SubProgressMonitor(monitor, 10));
  
      Model model = initialize(advisorConfiguration);
      try {
        addProblems(model, source, advisorConfiguration, collector,
            itemProvider, processProvider, fetchedProcessArea, new SubProgressMonitor(monitor, 90));
      } catch (TeamRepositoryException e) {        
        collector.addInfo(collector.createExceptionInfo(Messages.getString("OldRequiredContentAdvisor.8"), e)); //$NON-NLS-1$
      }
    } finally {
      monitor.done();
    }
  }
  
  /**
   * Common shape for both operation kinds. The constructor copies the collection into a new list,
   * so it does not share the map's values view.
   */
  private class DataProvider {
    private IWorkspace fDestWorkspace;
    private List<? extends IComponentHandle> components;
    
    public DataProvider(IWorkspace ws,Collection<? extends IComponentHandle> components) {
      fDestWorkspace = ws;
      this.components = new ArrayList<IComponentHandle>(components);
    }
    
    public IWorkspace getDestWorkspace() {
      return fDestWorkspace;
    }
    public List<? extends IComponentHandle> getComponents() {
      return components;
    }
  }
  
  /**
   * Returns without a report when the destination is missing or not a stream, when its name
   * differs from the configured stream, or when no components are affected; otherwise one owner
   * lookup covers all components before the per-component loop.
   */
  private void addProblems(Model model,
      DataProvider dataProvider,
      IProcessConfigurationElement advisorConfiguration,
      IAdvisorInfoCollector collector, 
      ItemProvider itemProvider, 
      ProcessProvider processProvider, 
      IProcessArea processArea,
      IProgressMonitor monitor) throws TeamRepositoryException
  {
    SubMonitor progress = SubMonitor.convert(monitor,  "StreamComponentsPermissionAdvisor.4", 100);
    try {
      IWorkspace stream = dataProvider.getDestWorkspace();
      if (stream == null || !stream.isStream()) {
        return;
      }
      // One configuration names one stream; operations on any other stream pass unchecked.
      if (!model.hasPermissions(stream)) {
        return;
      }
      IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
      List<? extends IComponentHandle> componentHandles = dataProvider.getComponents();
      if (componentHandles.isEmpty()) {
        return;
      }
      IItem[] fetchItems = itemService.fetchItems(
        componentHandles.toArray(new IComponentHandle[componentHandles.size()]), null);
      List<IComponent> components = new ArrayList<IComponent>(fetchItems.length);
      for (IItem  item : fetchItems) {
        components.add((IComponent) item);
      }
      IScmQueryService scmQueryService = (IScmQueryService) getService(IScmQueryService.class);
      // The owners array is read by position, so index i in the loop below must advance for every
      // component, including ones that are skipped.
      IAuditableHandle[] componentOwners = scmQueryService.findComponentOwners(
                components.toArray(new IComponentHandle[components.size()]), IRepositoryProgressMonitor.ITEM_FACTORY.createItem(progress.newChild(10)));
      // One unit of remaining work per component, consumed by progress.newChild(1) in each
      // checkPermissions call.
      progress.setWorkRemaining(components.size());
      getAuthenticatedContributor();
      IProjectArea projectArea = getProjectArea(processArea, itemService);
      
      int i = 0; 
      List<IComponent> componentDenied = new ArrayList<IComponent>();
      for (IComponent component : components) {
        // Lookup is by component name, so every component with a configured name gets that rule,
        // whatever its item id.
        PersistedPermissions permissions = model.getPermissions(component);
        if (permissions == null) {
          // Advancing i before continue keeps it aligned with componentOwners.
          i++;
          continue;
        }
        IAuditableHandle componentOwner = componentOwners[i];
        if (!checkPermissions(permissions, component, componentOwner, itemService, processProvider, 
          projectArea, progress.newChild(1)))
        {
          componentDenied.add(component);
        }
        i++;
      }
  
      // All denied components are reported together in one problem that names the stream.
      if (!componentDenied.isEmpty()) {
        String names = toComponentNames(componentDenied);
        IAdvisorInfo info = collector.createProblemInfo(Messages.getString("StreamComponentsPermissionAdvisor.0"),
            NLS.bind(Messages.getString("StreamComponentsPermissionAdvisor.1"), stream.getName(), names),
            ID_COMPONENT_PERMISSIONS_PROBLEM);
        collector.addInfo(info);      
      }
    } finally {
      monitor.done();
    }
  }
  
  /**
   * Names are sorted, then each is appended after the leading message text followed by the
   * separator message; trim removes whitespace at the ends, including any the last separator
   * leaves. For denied components "b" and "a" the order is "a" then "b".
   */
  private static String toComponentNames(List<IComponent> components) {
    List<String> names = new ArrayList<String>();
    for (IComponent component : components) {
      names.add(component.getName());
    }
    Collections.sort(names);
    String result = Messages.getString("StreamComponentsPermissionAdvisor.2");
    for (String name : names) {
      result += name + Messages.getString("StreamComponentsPermissionAdvisor.3");
    }
    return result.trim();
  }

  /**
   * Combines two tri-state results. Allowed if ownership is true or roles are true, or if both are
   * null. Example: ownership required but not met (false) with no role rule (null) gives false; no
   * ownership rule (null) with roles not met (false) also gives false.
   */
  private boolean checkPermissions(PersistedPermissions permissions, IComponent component,
      IAuditableHandle componentOwner, 
      IRepositoryItemService itemService, 
      ProcessProvider processProvider, 
      IProjectArea projectArea, 
      IProgressMonitor monitor) throws TeamRepositoryException
  {
    Boolean check1 = checkPermissionsComponentOwner(permissions, component, componentOwner, itemService);
    // Identity comparison works because the autoboxed boolean from sameItemId is Boolean.valueOf's
    // canonical TRUE or FALSE.
    if (check1 == Boolean.TRUE) {
      return true;
    }
    
    Boolean check2 = checkPermissionsComponentRoles(permissions, component, projectArea, itemService, processProvider, monitor);
    if (check2 == Boolean.TRUE) {
      return true;
    }
    
    //if neither one is specified, default to true
    if (check1 == null && check2 == null) {
      return true;
    }
    
    return false;
  }

  /**
   * @return null if unspecified, otherwise, true or false
   */
  private Boolean checkPermissionsComponentOwner(PersistedPermissions permissions, IComponent component,
      IAuditableHandle componentOwner, IRepositoryItemService itemService) 
  {
    // Only when the componentOwner element was present; the contributor's item id is compared with
    // the owner handle returned by findComponentOwners.
    if (permissions.componentOwner) {
      IContributorHandle authenticatedContributor = getAuthenticatedContributor();
      return authenticatedContributor.sameItemId(componentOwner);
    }
    return null;
  }

  /**
   * @return null if unspecified or a process area cannot be resolved, true if met, false if not met
   */
  private Boolean checkPermissionsComponentRoles(PersistedPermissions permissions, IComponent component,
      IProjectArea projectArea,
      IRepositoryItemService itemService, ProcessProvider processProvider, IProgressMonitor monitor) 
    throws TeamRepositoryException
  {
    // No roleAssignment elements means the role rule is unspecified, so null lets the ownership
    // result decide alone.
    if (permissions.getProcessAreaPath2RoleIds().isEmpty()) {
      return null;
    }

    SubMonitor progress = SubMonitor.convert(monitor, permissions.getProcessAreaPath2RoleIds().size());
    IContributorHandle authenticatedContributor = getAuthenticatedContributor();
    for (Map.Entry<String, Set<String>> entry : permissions.getProcessAreaPath2RoleIds().entrySet()) {
      // The configured path string is resolved against the project area. An unresolvable path ends
      // the check with null, so entries not yet visited are never consulted, and HashMap iteration
      // order decides which those are.
      ProcessAreaPath processAreaPath = new ProcessAreaPath(entry.getKey());
      IProcessArea processArea = processAreaPath.resolve(projectArea, itemService);
      if (processArea == null) {
        return null;
      }
      Set<String> roleIds = entry.getValue();
      IRole[] contributorRoles = processProvider.getContributorRoles(authenticatedContributor, processArea, progress.newChild(1));
      for (IRole contributorRole : contributorRoles) {
        // One matching role id in any one listed process area is enough to grant permission.
        if (roleIds.contains(contributorRole.getId())) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Fetches the complete project area that owns the given process area.
   */
  IProjectArea getProjectArea(IProcessArea processArea,
      IRepositoryItemService itemService) throws TeamRepositoryException
  {
    IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
    return (IProjectArea) itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
  }
  
  /**
   * Fetches every team area of the project area in full; the project area itself is not part of
   * the result.
   */
  List<IProcessArea> getProcessAreas(IProjectArea projectArea, IRepositoryItemService itemService) 
      throws TeamRepositoryException
  {
    List<ITeamAreaHandle> teamAreasHandles = projectArea.getTeamAreas();
    IItem[] teamAreas = itemService.fetchItems(
        teamAreasHandles.toArray(new ITeamAreaHandle[teamAreasHandles.size()]), 
        IRepositoryItemService.COMPLETE);
    
    List<IProcessArea> result = new ArrayList<IProcessArea>();
    for (IItem item : teamAreas) {
      result.add((ITeamArea) item);
    }
    return result;
  }

  /**
   * Collects the component of each baseline and each change set, de-duplicated by item id, then
   * fetches the components themselves; that is three fetch calls in all, with complete item
   * profiles.
   */
  private List<IComponent> getScopedComponents(
      List<IBaselineHandle> baselines, 
      List<IChangeSetHandle> changeSets,
      IRepositoryItemService itemService) throws TeamRepositoryException 
  {
    HashMap<UUID, IComponentHandle> componentHandlesList = new HashMap<UUID,IComponentHandle>();
    
    IBaselineHandle[] baselineHandles = baselines.toArray(new IBaselineHandle[baselines.size()]);
    IChangeSetHandle[] changeSetHandles = changeSets.toArray(new IChangeSetHandle[changeSets.size()]);
    IItem[] items= itemService.fetchItems(baselineHandles, IRepositoryItemService.COMPLETE);
    for (IItem item : items) {
      IBaseline baseline = (IBaseline) item;
      IComponentHandle component = baseline.getComponent();
      componentHandlesList.put(component.getItemId(), component);
    }

    items = itemService.fetchItems(changeSetHandles, IRepositoryItemService.COMPLETE);
    for (IItem item : items) {
      IChangeSet changeSet = (IChangeSet) item;
      IComponentHandle component = changeSet.getComponent();
      componentHandlesList.put(component.getItemId(), component);
    }

    IComponentHandle[] componentHandles = componentHandlesList.values().toArray(
            new IComponentHandle[componentHandlesList.size()]);

    items = itemService.fetchItems(componentHandles, IRepositoryItemService.COMPLETE);
    List<IComponent> result = new ArrayList<IComponent>();
    for (IItem item : items) {
      IComponent component = (IComponent) item;
      result.add(component);
    }
    return result;
  }

  /**
   * Rules for one component: whether ownership grants access, and which role ids grant access in
   * which process area path.
   */
  public static class PersistedPermissions {
    boolean componentOwner;
    Map<String, Set<String>> processAreaPath2RoleIds = new HashMap<String, Set<String>>();
    
    public Map<String, Set<String>> getProcessAreaPath2RoleIds() {
      return processAreaPath2RoleIds;
    }

    public void setComponentOwner(boolean componentOwner)
    {
      this.componentOwner = componentOwner;
    }
    
    public boolean getComponentOwner() {
      return componentOwner;
    }
    
    /**
     * Takes the component element and reads the permissions child beneath it. It resets state
     * first, so a re-read replaces earlier rules, and a missing permissions child leaves no rule.
     */
    public void readFrom(IProcessConfigurationElement pce) {
      processAreaPath2RoleIds.clear();
      componentOwner = false;

      IProcessConfigurationElement child = getChild(pce, TAG_PERMISSIONS);
      if (child == null) {
        return;
      }

      for (IProcessConfigurationElement roleAssignment : getChildren(child, TAG_ROLEASSIGNMENT)) {
        String processArea = roleAssignment.getAttribute(ATTR_PROCESSAREA);
        // Several roleAssignment elements with the same processarea value merge into one role id
        // set.
        Set<String> roleIds = processAreaPath2RoleIds.get(processArea);
        if (roleIds == null) {
          roleIds = new HashSet<String>();
          processAreaPath2RoleIds.put(processArea, roleIds);
        }
        for (IProcessConfigurationElement role : getChildren(roleAssignment, TAG_ROLE)) {
          String roleId = role.getAttribute(ATTR_ID);
          roleIds.add(roleId);
        }
      }
      // Only the presence of the componentOwner element matters; none of its attributes are read.
      componentOwner = getChild(child, TAG_COMPONENTOWNER) != null;
    }
  }

  /**
   * Joins with ", " only between elements: ["b", "a"] with sorted true gives "a, b", with sorted
   * false gives "b, a"; an empty collection gives "".
   */
  static String commaSeparated(Collection<String> elements, boolean sorted) {
    StringBuffer result = new StringBuffer();

    List<String> sortedList = new ArrayList<String>(elements);

    if (sorted)
      Collections.sort(sortedList);

    int i = 0;
    for (String elt : sortedList) {
      result.append(elt);
      i++;
      if (i < sortedList.size()) {
        result.append(", ");
      }
    }
    return result.toString();
  }

  /**
   * Returns the first child whose name matches exactly, or null if none does.
   */
  static IProcessConfigurationElement getChild(IProcessConfigurationElement pce,
      String name)
  {
    for (IProcessConfigurationElement child : pce.getChildren()) {
      if (child.getName().equals(name)) {
        return child;
      }
    }
    return null;
  }
  
  /**
   * Returns all matching children in the order getChildren supplies them; empty when none match.
   */
  static List<IProcessConfigurationElement> getChildren(
      IProcessConfigurationElement pce, String name) 
  {
    List<IProcessConfigurationElement> result = new ArrayList<IProcessConfigurationElement>();
    for (IProcessConfigurationElement child : pce.getChildren()) {
      if (child.getName().equals(name)) {
        result.add(child);
      }
    }
    return result;    
  }

  /**
   * True only for text with a non-whitespace character: null, "" and "  " all give false.
   */
  private static boolean isNotNull(String string)
  {
    if (string != null && 
        string.trim().length() > 0) {
      return true;
    }
    return false;
  }
  
  /**
   * Parsed advisor configuration: the stream it guards and, keyed by component name, the
   * permissions for that component.
   */
  public static class Model {
      
    // these are mutable.
    String streamName = null;
    Map<String, PersistedPermissions> componentNamesWithPermissions = new HashMap<String, PersistedPermissions>();
    
    /**
     * Without a stream child, streamName stays null, so hasPermissions is false for any stream
     * with a name and nothing is checked.
     */
    public void readFrom(IProcessConfigurationElement memento) {
      streamName = null;
      componentNamesWithPermissions.clear();

      IProcessConfigurationElement streamMemento = getChild(memento, TAG_STREAM);
      if (streamMemento != null) {
        streamName = streamMemento.getAttribute(ATTR_NAME);

        readComponentsWithPermissions(streamMemento);
      }
    }

    public void readComponentsWithPermissions(IProcessConfigurationElement memento) {
      IProcessConfigurationElement componentsMemento = getChild(memento, TAG_COMPONENTS);
      if (componentsMemento != null) {
        for (IProcessConfigurationElement componentMemento : getChildren(componentsMemento, TAG_COMPONENT)) {
          String componentName = componentMemento.getAttribute(ATTR_NAME);
          IProcessConfigurationElement permissionsMemento = getChild(componentMemento, TAG_PERMISSIONS);
          // Components with a blank name or no permissions child are ignored; a later element with
          // the same name overwrites an earlier one.
          if (!isNotNull(componentName) || permissionsMemento == null) {
            continue;
          }
          PersistedPermissions permissions = new PersistedPermissions();
          permissions.readFrom(componentMemento);
          componentNamesWithPermissions.put(componentName, permissions);
        }
      }  
    }

    public boolean hasPermissions(IWorkspace stream) {
      // Exact, case-sensitive name match against the configured stream name.
      return stream.getName().equals(streamName);       
    }

    PersistedPermissions getPermissions(IComponent component) {
      return componentNamesWithPermissions.get(component.getName());
    }

  }
  
}
