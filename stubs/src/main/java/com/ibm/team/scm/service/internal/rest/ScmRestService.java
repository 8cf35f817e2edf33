/*
 * Stand-in for the SCM server's REST services (host code that can't be had): change sets as
 * DTOs, check-in histories, versionables by id or path, and the resources that SCM URL paths
 * name ("<kind>/<id>" steps: workspace, component, baseline, baselineset, changeset, change,
 * and a versionable's item type; "requestType/content/" before a path asks for the content).
 * It reads through the SCM service stand-in.
 */
package com.ibm.team.scm.service.internal.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.rest.IJazzProxy;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.IScmRestService2;
import com.ibm.team.scm.common.internal.rest.PropertyRequest;
import com.ibm.team.scm.common.internal.rest.PropertyResult;
import com.ibm.team.scm.common.internal.rest.RequestType;
import com.ibm.team.scm.common.internal.rest.dto.ChangeDTO;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;
import com.ibm.team.scm.common.internal.rest2.dto.ChangeSetPlusDTO;
import com.ibm.team.scm.common.internal.rest2.dto.CheckInStateDTO;
import com.ibm.team.scm.service.internal.IScmFsService;
import com.ibm.team.scm.service.internal.ScmService;

public class ScmRestService extends AbstractService implements IScmRestService, IScmRestService2 {

    private IRepositoryItemService items() {
        return getService(IRepositoryItemService.class);
    }

    private IItem fetch(IItemHandle handle) throws TeamRepositoryException {
        return items().fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    private static IItemHandle handle(IItemType type, String id) {
        return type.createItemHandle(UUID.valueOf(id), null);
    }

    public ChangeSetDTO getChangeSet(ParmsGetChangeSet parms) throws TeamRepositoryException {
        return toDTO((IChangeSet) fetch(handle(IChangeSet.ITEM_TYPE, parms.changeSetItemId)));
    }

    private ChangeSetDTO toDTO(IChangeSet cs) throws TeamRepositoryException {
        ChangeSetDTO dto = new ChangeSetDTO();
        dto.setItemId(cs.getItemId().getUuidValue());
        dto.setComment(cs.getComment());
        dto.setComponent((IComponent) fetch(cs.getComponent()));
        for (IChange change : cs.changes()) {
            ChangeDTO c = new ChangeDTO();
            c.setItemId(change.item().getItemId().getUuidValue());
            c.setItemType(change.item().getItemType().getNamespaceURI() + '.' + change.item().getItemType().getName());
            c.setBeforeStateId(change.beforeState() == null ? null : change.beforeState().getStateId().getUuidValue());
            c.setAfterStateId(change.afterState() == null ? null : change.afterState().getStateId().getUuidValue());
            c.setKind(change.kind());
            dto.getChanges().add(c);
        }
        return dto;
    }

    /** The change set a path names: "<change set id>", or "<workspace or baseline id>/<change set id>". */
    public ChangeSetPlusDTOAndChangeSet getChangeSetPlus(ParmsGetChangeSetPlus parms) throws TeamRepositoryException {
        String[] parts = parms.changeSetPath.split("/"); //$NON-NLS-1$
        IChangeSet cs = (IChangeSet) fetch(handle(IChangeSet.ITEM_TYPE, parts[parts.length - 1]));
        ChangeSetPlusDTOAndChangeSet result = new ChangeSetPlusDTOAndChangeSet();
        result.changeSet = cs;
        if (parts.length > 1) {
            UUID context = UUID.valueOf(parts[0]);
            result.contextHandle = isWorkspace(context) ? (IContextHandle) IWorkspace.ITEM_TYPE.createItemHandle(context, null)
                    : (IContextHandle) IBaseline.ITEM_TYPE.createItemHandle(context, null);
        }
        result.changeSetPlusDTO = new ChangeSetPlusDTO();
        result.changeSetPlusDTO.setChangeSetDTO(toDTO(cs));
        return result;
    }

    private boolean isWorkspace(UUID id) throws TeamRepositoryException {
        return items().itemExists(IWorkspace.ITEM_TYPE.createItemHandle(id, null));
    }

    /** The states the change set checked in for the versionable: its after state (one check-in per change here). */
    public CheckInStateDTO[] getChangeSetCheckinHistory(ParmsGetChangeSetCheckinHistory parms) throws TeamRepositoryException {
        IChangeSet cs = (IChangeSet) fetch(handle(IChangeSet.ITEM_TYPE, parms.changeSetItemId));
        List<CheckInStateDTO> result = new ArrayList<>();
        for (IChange change : cs.changes()) {
            if (change.item().getItemId().getUuidValue().equals(parms.versionableItemId) && change.afterState() != null) {
                CheckInStateDTO dto = new CheckInStateDTO();
                dto.setState(change.afterState());
                dto.setDate(new java.sql.Timestamp(cs.getLastChangeDate().getTime()));
                result.add(dto);
            }
        }
        return result.toArray(new CheckInStateDTO[result.size()]);
    }

    public IVersionable getVersionableById(String workspaceItemId, String componentItemId, IItemType itemType, String itemId, String stateId)
            throws TeamRepositoryException {
        IVersionableHandle h = (IVersionableHandle) itemType.createItemHandle(UUID.valueOf(itemId), stateId == null ? null : UUID.valueOf(stateId));
        if (stateId != null) {
            return getService(IScmService.class).fetchState(h, null, null);
        }
        IVersionable v = getService(IScmFsService.class).retrieveItemsFromConfig(config(workspaceItemId, componentItemId), new IVersionableHandle[] { h },
                null, null)[0];
        if (ItemUtil.DELETED_UUID.equals(v.getStateId())) {
            throw new ItemNotFoundException(h);
        }
        return readable(v);
    }

    /** The versionable, when the current user may read it (the SCM service's read-context rule, as for content status). */
    private IVersionable readable(IVersionable v) throws TeamRepositoryException {
        return ((ScmService) getService(IScmService.class)).readable(v);
    }

    public IVersionable getVersionableByPath(String workspaceItemId, String componentItemId, String path) throws TeamRepositoryException {
        ConfigurationHandle config = config(workspaceItemId, componentItemId);
        IScmService scm = getService(IScmService.class);
        IVersionable current = scm.configurationRootFolder(ServiceConfigurationProvider.FACTORY.create(
                (IWorkspaceHandle) config.getContext(), config.getComponent()), null, null, null);
        for (String name : path.split("/")) { //$NON-NLS-1$
            if (name.isEmpty()) {
                continue;
            }
            IVersionableHandle child = getService(IScmFsService.class).trustedGetChildByName(config, (IFolderHandle) current, name);
            if (child == null) {
                throw new ItemNotFoundException(path);
            }
            current = scm.fetchState(child, null, null);
        }
        return readable(current);
    }

    private static ConfigurationHandle config(String workspaceItemId, String componentItemId) {
        return new ConfigurationHandle((IWorkspaceHandle) handle(IWorkspace.ITEM_TYPE, workspaceItemId),
                (IComponentHandle) handle(IComponent.ITEM_TYPE, componentItemId));
    }

    // ---- resources of URL paths

    /** The resource of the path, or null when it names none. */
    public IJazzProxy lookup(String path) throws TeamRepositoryException {
        String[] steps = path.split("/"); //$NON-NLS-1$
        int i = 0;
        boolean content = false;
        if (steps.length > 1 && steps[0].equals("requestType") && steps[1].equals("content")) { //$NON-NLS-1$ //$NON-NLS-2$
            content = true;
            i = 2;
        }
        JazzProxy result = null;
        WorkspaceProxy workspace = null;
        SnapshotProxy snapshot = null;
        IContextHandle context = null;
        try {
            for (; i + 1 < steps.length; i += 2) {
                String kind = steps[i];
                UUID id = UUID.valueOf(steps[i + 1]);
                switch (kind) {
                case "workspace": //$NON-NLS-1$
                    workspace = new WorkspaceProxy((IWorkspace) fetch(IWorkspace.ITEM_TYPE.createItemHandle(id, null)));
                    context = workspace.getWs();
                    result = workspace;
                    break;
                case "baselineset": //$NON-NLS-1$
                    snapshot = new SnapshotProxy(fetch(BaselineSet.ITEM_TYPE.createItemHandle(id, null)));
                    result = snapshot;
                    break;
                case "baseline": //$NON-NLS-1$
                    result = new BaselineProxy((IBaseline) fetch(IBaseline.ITEM_TYPE.createItemHandle(id, null)));
                    context = ((BaselineProxy) result).getBaseline();
                    break;
                case "component": //$NON-NLS-1$
                    ComponentProxy component = new ComponentProxy((IComponent) fetch(IComponent.ITEM_TYPE.createItemHandle(id, null)), result);
                    result = workspace != null || snapshot != null ? new ConfigurationProxy(workspace, snapshot, component) : component;
                    break;
                case "changeset": //$NON-NLS-1$
                    IChangeSet cs = (IChangeSet) fetch(IChangeSet.ITEM_TYPE.createItemHandle(id, null));
                    result = new ChangeSetProxy(cs, context, workspace == null ? null : workspace.getWs(), (IComponent) fetch(cs.getComponent()));
                    break;
                case "change": //$NON-NLS-1$
                    result = new ChangeProxy((ChangeSetProxy) result, id);
                    break;
                default:
                    result = versionable(result, kind, id);
                }
                if (result == null) {
                    return null;
                }
            }
        } catch (ItemNotFoundException | IllegalArgumentException | ClassCastException e) {
            return null;
        }
        if (i != steps.length || result == null) {
            return null;
        }
        if (content) {
            result.setRequestType(RequestType.CONTENT);
        }
        return result;
    }

    /** The versionable state the context resource holds (a configuration, baseline, or change set's after state). */
    private JazzProxy versionable(JazzProxy context, String kind, UUID id) throws TeamRepositoryException {
        IItemType type = null;
        for (IItemType t : new IItemType[] { IFolder.ITEM_TYPE, itemType("FileItem"), itemType("SymbolicLink") }) { //$NON-NLS-1$ //$NON-NLS-2$
            if (t != null && (t.getName().toLowerCase().equals(kind) || kind.equals("id"))) { //$NON-NLS-1$
                type = t;
                break;
            }
        }
        if (type == null || context == null) {
            return null;
        }
        IVersionableHandle h = (IVersionableHandle) type.createItemHandle(id, null);
        IVersionable v;
        ConfigurationHandle config = null;
        if (context instanceof ChangeSetProxy) {
            v = null;
            for (IChange change : ((ChangeSetProxy) context).getChangeSet().changes()) {
                if (change.item().sameItemId(h) && change.afterState() != null) {
                    v = getService(IScmService.class).fetchState(change.afterState(), null, null);
                }
            }
        } else {
            if (context instanceof ConfigurationProxy && ((ConfigurationProxy) context).getWorkspaceProxy() != null) {
                config = new ConfigurationHandle(((ConfigurationProxy) context).getWorkspaceProxy().getWs(),
                        ((ConfigurationProxy) context).getComponentProxy().getComponent());
            } else if (context instanceof BaselineProxy) {
                config = new ConfigurationHandle(((BaselineProxy) context).getBaseline(), ((BaselineProxy) context).getBaseline().getComponent());
            } else {
                return null;
            }
            v = getService(IScmFsService.class).retrieveItemsFromConfig(config, new IVersionableHandle[] { h }, null, null)[0];
        }
        if (v == null || ItemUtil.DELETED_UUID.equals(v.getStateId())) {
            return null;
        }
        Map<String, IVersionableHandle> children = new LinkedHashMap<>();
        if (v instanceof IFolder && config != null) {
            FolderEntryReport r = getService(IScmFsService.class).retrieveChildrenOfItemsFromConfig(config, new IFolderHandle[] { (IFolderHandle) v },
                    null)[0];
            if (r != null) {
                children.putAll(r.getEntries());
            }
        }
        return new VersionableProxy(context, v, Collections.unmodifiableMap(children));
    }

    private static IItemType itemType(String name) {
        return IItemType.IRegistry.INSTANCE.getItemType(name, "com.ibm.team.filesystem"); //$NON-NLS-1$
    }

    public PropertyResult getProperties(IJazzProxy proxy, PropertyRequest request, ProxyPropertyHelper helper) throws TeamRepositoryException {
        return proxy.getProperties(request, helper);
    }

    public PropertyResult compare(IJazzProxy left, IJazzProxy right, PropertyRequest request, ProxyPropertyHelper helper) throws TeamRepositoryException {
        PropertyResult l = left.getProperties(request, helper);
        PropertyResult r = right.getProperties(request, helper);
        List<String> differences = new ArrayList<>();
        for (String name : l.keySet()) {
            if (!String.valueOf(l.get(name)).equals(String.valueOf(r.get(name)))) {
                differences.add(name);
            }
        }
        PropertyResult result = new PropertyResult();
        result.put("left", l); //$NON-NLS-1$
        result.put("right", r); //$NON-NLS-1$
        result.put("differences", differences); //$NON-NLS-1$
        return result;
    }
}
