/*
 * Stand-in for the SCM server (host code that can't be had): workspaces and streams that hold
 * components, each component's configuration (the state of each of its items) and change
 * history, change sets and their changes, baselines and snapshots, delivery with item conflicts,
 * and the stored contents of file states. It keeps everything in memory: the change sets,
 * histories, workspaces, components, baselines and snapshots go to the repository's item store;
 * versionable states (which each configuration holds its own of) and contents stay here.
 */
package com.ibm.team.scm.service.internal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.description.modifier.Visibility;
import net.bytebuddy.implementation.MethodCall;
import net.bytebuddy.implementation.bytecode.assign.Assigner;
import net.bytebuddy.matcher.ElementMatchers;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.VersionablePermissionDeniedException;
import com.ibm.team.scm.common.VersionedContentDeleted;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.BaselineSet;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.Component;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.Versionable;
import com.ibm.team.scm.common.internal.Workspace;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.dto.CommitParameter;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.ItemConflictReport;
import com.ibm.team.scm.common.internal.dto.ItemHistoryResult;
import com.ibm.team.scm.common.internal.dto.ItemUpdateReport;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.NameItemPair;
import com.ibm.team.scm.common.internal.dto.PredecessorInfo;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.SyncTime;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceDeliveryResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.common.process.DeliverOperationData;
import com.ibm.team.scm.service.IScmItemService;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import com.ibm.team.scm.service.internal.utils.ServerProviderFactory;

public class ScmService extends AbstractService
        implements IScmService, IScmItemService, IScmFsService, IScmQueryService, IServerSideVersionedContentService {

    /** What a workspace or baseline holds for one component. */
    static class Config {
        ChangeHistoryHandle history;
        final Map<UUID, IVersionableHandle> states = new LinkedHashMap<>();
        final List<IChangeSetHandle> active = new ArrayList<>();
        long time;

        Config copy() {
            Config c = new Config();
            c.history = history;
            c.states.putAll(states);
            c.time = time;
            return c;
        }
    }

    private final Map<UUID, Map<UUID, Config>> workspaces = new LinkedHashMap<>();
    private final Map<UUID, Config> baselines = new HashMap<>();
    private final Map<UUID, IVersionable> versionableStates = new HashMap<>();
    private final Map<IItemType, List<IItemHandle>> created = new HashMap<>();
    private final Map<UUID, UpdateReport> conflicts = new HashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, Object[]> deletedContents = new HashMap<>();
    private final Set<UUID> locks = new HashSet<>();
    private final Map<UUID, IAuditableHandle> readContexts = new HashMap<>();
    private final List<String[]> links = new ArrayList<>();
    /** The advisable operation that runs its work, made on the first delivery with a process. */
    private Class<?> operationType;

    static final String DELIVER_OPERATION = "com.ibm.team.scm.server.deliver"; //$NON-NLS-1$

    private IRepositoryItemService items() {
        return getService(IRepositoryItemService.class);
    }

    private synchronized IItem save(IItem workingCopy) throws TeamRepositoryException {
        boolean isNew = workingCopy.isNewItem();
        IItem saved = items().saveItem(workingCopy);
        if (isNew) {
            created.computeIfAbsent(saved.getItemType(), t -> new ArrayList<>()).add(saved.getItemType().createItemHandle(saved.getItemId(), null));
        }
        return saved;
    }

    private IItem fetch(IItemHandle handle) throws TeamRepositoryException {
        return items().fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    /** Saves a versionable working copy as a new state of its item, kept here. */
    private synchronized IVersionable saveState(IVersionable workingCopy, IVersionableHandle previous) {
        Versionable state = (Versionable) workingCopy.getWorkingCopy();
        state.setSavedState(UUID.generate(), new Date());
        state.setWorkingCopy(false);
        state.setNewItem(false);
        state.setPredecessorStateId(previous == null ? null : previous.getStateId());
        versionableStates.put(state.getStateId(), state);
        return state;
    }

    private IVersionableHandle stateHandle(IVersionable state) {
        return (IVersionableHandle) state.getItemType().createItemHandle(state.getItemId(), state.getStateId());
    }

    private Map<UUID, Config> workspace(IWorkspaceHandle ws) throws TeamRepositoryException {
        Map<UUID, Config> w = workspaces.get(ws.getItemId());
        if (w == null) {
            throw new ItemNotFoundException(ws);
        }
        return w;
    }

    private Config config(IWorkspaceHandle ws, IComponentHandle component) throws TeamRepositoryException {
        Config c = workspace(ws).get(component.getItemId());
        if (c == null) {
            throw new TeamRepositoryException("The workspace does not hold the component " + component.getItemId()); //$NON-NLS-1$
        }
        return c;
    }

    private Config config(ConfigurationHandle handle) throws TeamRepositoryException {
        if (handle.getContext() instanceof IBaselineHandle) {
            Config c = baselines.get(handle.getContext().getItemId());
            if (c == null) {
                throw new ItemNotFoundException(handle.getContext());
            }
            return c;
        }
        return config((IWorkspaceHandle) handle.getContext(), handle.getComponent());
    }

    private Config config(ServiceConfigurationProvider provider) throws TeamRepositoryException {
        return config(provider.getConfigurationHandle());
    }

    // ---- components, workspaces, streams

    public synchronized IComponent createComponent(String name, IItemHandle owner, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        IFolder root = (IFolder) IFolder.ITEM_TYPE.createItem();
        root.setName(""); //$NON-NLS-1$
        IVersionable rootState = saveState(root, null);
        Component component = (Component) IComponent.ITEM_TYPE.createItem();
        component.setName(name);
        component.setRootFolder((IFolderHandle) stateHandle(rootState));
        component.setOwner((IAuditableHandle) owner);
        return (IComponent) save(component);
    }

    public synchronized WorkspaceRefreshResult createWorkspace(IContributorHandle owner, String name, String description, IWorkspaceHandle flowTarget,
            RemoteRepoDescriptor flowTargetRepository, String[] delta, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor,
            Object reserved) throws TeamRepositoryException {
        // This stub ignores the owner and flow target arguments, so the new workspace gets no
        // owner and no flow target. The SCM server instead records the given contributor as the
        // owner and sets the given flow target.
        return newWorkspace(name, description, false, null);
    }

    public synchronized WorkspaceRefreshResult createStream(IItemHandle owner, String name, String description, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return newWorkspace(name, description, true, owner);
    }

    private WorkspaceRefreshResult newWorkspace(String name, String description, boolean stream, IItemHandle owner) throws TeamRepositoryException {
        Workspace ws = (Workspace) IWorkspace.ITEM_TYPE.createItem();
        ws.setName(name);
        ws.setDescription(description);
        ws.setStream(stream);
        ws.setOwner(owner);
        IWorkspace saved = (IWorkspace) save(ws);
        workspaces.put(saved.getItemId(), new LinkedHashMap<>());
        WorkspaceRefreshResult result = new WorkspaceRefreshResult();
        result.setWorkspace(saved);
        return result;
    }

    /**
     * Adds components (copying the configuration of the source workspace when it holds the
     * component, else starting one with the root folder and a new history) or removes them.
     */
    public synchronized WorkspaceRefreshResult updateComponents(IWorkspaceHandle workspace, IWorkspaceHandle source, IComponentOpDescriptor[] ops,
            boolean checkForConflicts, String[] delta, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        Map<UUID, Config> target = workspace(workspace);
        for (IComponentOpDescriptor op : ops) {
            UUID id = op.getComponent().getItemId();
            if (op.isRemove()) {
                target.remove(id);
                continue;
            }
            IItemHandle from = op.getSource() != null ? op.getSource() : source;
            Config c = null;
            if (from instanceof IWorkspaceHandle && workspaces.containsKey(from.getItemId())) {
                Config sourceConfig = workspaces.get(from.getItemId()).get(id);
                c = sourceConfig == null ? null : sourceConfig.copy();
                if (sourceConfig != null) {
                    // the shared past stays as it is: the source too goes on in a new era
                    sourceConfig.history = newEra(sourceConfig.history);
                }
            } else if (from instanceof IBaselineHandle && baselines.containsKey(from.getItemId())) {
                c = baselines.get(from.getItemId()).copy();
            }
            if (c == null) {
                IComponent component = (IComponent) fetch(op.getComponent());
                c = new Config();
                c.states.put(component.getRootFolder().getItemId(), component.getRootFolder());
                c.history = newEra(null);
            } else {
                // the copy shares the source's past, and records its own change sets from here on
                c.history = newEra(c.history);
            }
            target.put(id, c);
        }
        WorkspaceRefreshResult result = new WorkspaceRefreshResult();
        result.setWorkspace((IWorkspace) fetch(workspace));
        return result;
    }

    /** A new, empty history era that continues the given one. */
    private ChangeHistoryHandle newEra(ChangeHistoryHandle previous) throws TeamRepositoryException {
        ChangeHistory era = (ChangeHistory) ChangeHistory.ITEM_TYPE.createItem();
        era.setPrevious(previous);
        return (ChangeHistoryHandle) save(era).getItemHandle();
    }

    public synchronized ComponentEntry[] getComponentEntries(IWorkspaceHandle workspace, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        List<ComponentEntry> entries = new ArrayList<>();
        for (Map.Entry<UUID, Config> e : workspace(workspace).entrySet()) {
            entries.add(new ComponentEntry((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(e.getKey(), null), e.getValue().history));
        }
        return entries.toArray(new ComponentEntry[entries.size()]);
    }

    public synchronized IComponentStateSummary[] getWorkspaceComponentStateSummaries(IWorkspaceHandle workspace, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        List<IComponentStateSummary> result = new ArrayList<>();
        for (Map.Entry<UUID, Config> e : workspace(workspace).entrySet()) {
            ComponentStateSummary s = new ComponentStateSummary();
            IComponentHandle component = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(e.getKey(), null);
            s.setComponent(component);
            s.setConfigurationTime(new SyncTime(workspace, component, e.getValue().time));
            result.add(s);
        }
        return result.toArray(new IComponentStateSummary[result.size()]);
    }

    // ---- change sets and commits

    public synchronized WorkspaceItemResult createChangeSet(IWorkspaceHandle workspace, IComponentHandle component, String comment, boolean current,
            String[] delta, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        Config c = config(workspace, component);
        ChangeSet cs = (ChangeSet) IChangeSet.ITEM_TYPE.createItem();
        cs.setComponent(component);
        cs.setComment(comment);
        cs.setLastChangeDate(new Date());
        IChangeSet saved = (IChangeSet) save(cs);
        IChangeSetHandle handle = (IChangeSetHandle) saved.getItemHandle();
        c.active.add(current ? 0 : c.active.size(), handle);
        appendToHistory(c, handle);
        WorkspaceItemResult result = new WorkspaceItemResult();
        result.setItem(handle);
        return result;
    }

    private void appendToHistory(Config c, IChangeSetHandle changeSet) throws TeamRepositoryException {
        ChangeHistory h = (ChangeHistory) fetch(c.history).getWorkingCopy();
        if (!h.getChangeSets().contains(changeSet)) {
            h.getChangeSets().add(changeSet);
            save(h);
        }
    }

    public synchronized List<IChangeSet> getActiveChangeSets(IWorkspaceHandle workspace, IComponentHandle component, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        List<IChangeSet> result = new ArrayList<>();
        for (IChangeSetHandle h : config(workspace, component).active) {
            result.add((IChangeSet) fetch(h));
        }
        return result;
    }

    /**
     * Writes each commit into its change set (a new one in the item's component when it names
     * none): saved items get new states, deleted ones leave the configuration, reverted ones take
     * the given state, and merged ones keep theirs; each item so touched loses its conflict.
     */
    public synchronized WorkspaceUpdateReportResult batchCommit(IWorkspaceHandle workspace, ICommitParameter[] commits, String[] delta,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        UpdateReport report = new UpdateReport();
        for (ICommitParameter p : commits) {
            CommitParameter commit = (CommitParameter) p;
            ChangeSet cs = (ChangeSet) fetch(commit.getChangeSet()).getWorkingCopy();
            IComponentHandle component = cs.getComponent();
            Config c = config(workspace, component);
            for (IVersionable item : commit.getItemsToSave()) {
                IVersionableHandle before = c.states.get(item.getItemId());
                IVersionable state = saveState(item, before);
                record(cs, c, report, component, item, before, stateHandle(state), 0);
            }
            for (IVersionableHandle item : commit.getItemsToDelete()) {
                delete(cs, c, report, component, item);
            }
            for (IVersionableHandle folder : commit.getFoldersToDeleteSubtree()) {
                for (IVersionableHandle item : subtree(c, folder)) {
                    delete(cs, c, report, component, item);
                }
            }
            for (IVersionableHandle state : commit.getItemsToRevert()) {
                record(cs, c, report, component, state, c.states.get(state.getItemId()), state, 0);
            }
            for (IVersionableHandle item : commit.getItemsToMarkAsMerge()) {
                IVersionableHandle current = c.states.get(item.getItemId());
                IVersionableHandle merged = proposedState(workspace, item);
                Change change = record(cs, c, report, component, item, current, current, 0);
                if (merged != null) {
                    change.mergeStates().add(merged);
                }
                resolveConflict(workspace, item);
            }
            for (Object o : commit.getPredecessorInformation()) {
                PredecessorInfo info = (PredecessorInfo) o;
                for (IChange change : cs.changes()) {
                    if (change.item().sameItemId(info.getItem()) && !change.mergeStates().contains(info.getMergedState())) {
                        change.mergeStates().add(info.getMergedState());
                    }
                }
                resolveConflict(workspace, info.getItem());
            }
            cs.setLastChangeDate(new Date());
            save(cs);
            c.time++;
        }
        WorkspaceUpdateReportResult result = new WorkspaceUpdateReportResult();
        result.setReport(report);
        return result;
    }

    private void delete(ChangeSet cs, Config c, UpdateReport report, IComponentHandle component, IVersionableHandle item) {
        IVersionableHandle before = c.states.get(item.getItemId());
        if (before != null) {
            record(cs, c, report, component, item, before, null, IChange.DELETE);
        }
    }

    /** Records the item's step from before to after in the change set (one change per item) and the configuration. */
    private Change record(ChangeSet cs, Config c, UpdateReport report, IComponentHandle component, IVersionableHandle item, IVersionableHandle before,
            IVersionableHandle after, int kind) {
        IVersionableHandle stateless = (IVersionableHandle) item.getItemType().createItemHandle(item.getItemId(), null);
        Change change = null;
        for (IChange existing : cs.changes()) {
            if (existing.item().sameItemId(item)) {
                change = (Change) existing;
            }
        }
        if (change == null) {
            change = new Change(stateless, before, after, 0);
            cs.changes().add(change);
        } else {
            change.setAfterState(after);
        }
        change.setKind(kind != 0 ? kind : kindOf(change.beforeState(), after));
        if (after == null) {
            c.states.remove(item.getItemId());
        } else {
            c.states.put(item.getItemId(), after);
        }
        ItemUpdateReport u = new ItemUpdateReport();
        u.setItem(stateless);
        u.setPreviousState(before);
        u.setNewCurrentState(after);
        report.addUpdate(component, u);
        return change;
    }

    private int kindOf(IVersionableHandle before, IVersionableHandle after) {
        if (before == null) {
            return IChange.ADD;
        }
        if (after == null) {
            return IChange.DELETE;
        }
        IVersionable b = versionableStates.get(before.getStateId());
        IVersionable a = versionableStates.get(after.getStateId());
        int kind = 0;
        if (b != null && a != null) {
            if (!String.valueOf(b.getName()).equals(String.valueOf(a.getName()))) {
                kind |= IChange.RENAME;
            }
            if (b.getParent() == null ? a.getParent() != null : !b.getParent().sameItemId(a.getParent())) {
                kind |= IChange.REPARENT;
            }
        }
        if (!before.getStateId().equals(after.getStateId()) && kind == 0) {
            kind = IChange.MODIFY;
        }
        return kind == 0 ? IChange.NONE : kind;
    }

    private List<IVersionableHandle> subtree(Config c, IVersionableHandle folder) {
        List<IVersionableHandle> result = new ArrayList<>();
        List<UUID> parents = new ArrayList<>();
        parents.add(folder.getItemId());
        for (int i = 0; i < parents.size(); i++) {
            for (IVersionableHandle h : c.states.values()) {
                IVersionable v = versionableStates.get(h.getStateId());
                if (v != null && v.getParent() != null && v.getParent().getItemId().equals(parents.get(i))) {
                    parents.add(h.getItemId());
                }
            }
        }
        for (int i = parents.size() - 1; i >= 0; i--) {
            IVersionableHandle h = c.states.get(parents.get(i));
            if (h != null) {
                result.add(h);
            }
        }
        return result;
    }

    public synchronized IChangeSetHandle createChangeSetForStream(IWorkspaceHandle stream, IComponentHandle component, String comment,
            ICommitParameter commit, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        IChangeSetHandle cs = (IChangeSetHandle) createChangeSet(stream, component, comment, false, null, syncTimes, monitor).getItem();
        CommitParameter p = (CommitParameter) ICommitParameter.FACTORY.create(cs);
        CommitParameter given = (CommitParameter) commit;
        p.addItemsToSave(given.getItemsToSave());
        p.addItemsToDelete(given.getItemsToDelete());
        p.addFoldersToDeleteSubtree(given.getFoldersToDeleteSubtree());
        p.addItemsToRevert(given.getItemsToRevert());
        batchCommit(stream, new ICommitParameter[] { p }, null, syncTimes, monitor);
        config(stream, component).active.remove(cs);
        return cs;
    }

    public synchronized WorkspaceItemListResult createBaselineSet2(IWorkspaceHandle workspace, IComponentHandle[] components, String name,
            String comment, int flags, String[] delta, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        Map<UUID, Config> w = workspace(workspace);
        Set<UUID> wanted = new HashSet<>();
        for (IComponentHandle c : components) {
            wanted.add(c.getItemId());
        }
        BaselineSet set = (BaselineSet) BaselineSet.ITEM_TYPE.createItem();
        set.setName(name);
        set.setComment(comment);
        set.setOwner(workspace);
        for (Map.Entry<UUID, Config> e : w.entrySet()) {
            if (!wanted.isEmpty() && !wanted.contains(e.getKey())) {
                continue;
            }
            Baseline b = (Baseline) IBaseline.ITEM_TYPE.createItem();
            b.setName(name);
            b.setComponent((IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(e.getKey(), null));
            b.setHistory(e.getValue().history);
            IBaseline saved = (IBaseline) save(b);
            baselines.put(saved.getItemId(), e.getValue().copy());
            // the baseline keeps the era it ends; the workspace goes on in a new one
            e.getValue().history = newEra(e.getValue().history);
            set.getBaselines().add((IBaselineHandle) saved.getItemHandle());
        }
        IItem savedSet = save(set);
        WorkspaceItemListResult result = new WorkspaceItemListResult();
        result.getItems().add(savedSet.getItemHandle());
        return result;
    }

    public synchronized void createLinks(String linkType, IWorkspaceHandle workspace, IChangeSetHandle changeSet, String[] targetURIs, String[] comments,
            String[] contentTypes, ISynchronizationTimes[] syncTimes, boolean replace, boolean ignoreMissing, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        if (replace) {
            links.removeIf(l -> l[0].equals(linkType) && l[1].equals(changeSet.getItemId().getUuidValue()));
        }
        for (int i = 0; i < targetURIs.length; i++) {
            links.add(new String[] { linkType, changeSet.getItemId().getUuidValue(), targetURIs[i], comments[i], contentTypes[i] });
        }
    }

    // ---- delivery and conflicts

    /**
     * Delivers the change sets into the target: a change whose before state is the target's
     * current state (or that the target already has) is applied; another becomes an item
     * conflict of the target, to be resolved there. Each delivered change set joins the target's
     * history. The response (the process layer's objects response) carries the delivery result.
     * Into a stream of a process area that the repository holds, the delivery runs as the deliver
     * operation through that area's server process, which gives its advisors the deliver's data.
     */
    @SuppressWarnings("unchecked")
    public synchronized <R> R deliverCombined(IWorkspaceHandle source, IComponentHandle[] components, IWorkspaceHandle target, IBaselineHandle[] baselines,
            IChangeSetHandle[] changeSets, String[] delta, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor, Object reserved)
            throws TeamRepositoryException {
        Workspace targetWorkspace = (Workspace) fetch(target);
        IItemHandle area = targetWorkspace.getOwner();
        if (area != null && items().itemExists(area)) {
            DeliverOperationData data = new DeliverOperationData();
            data.setSourceWorkspace(source == null ? null : (IWorkspace) fetch(source));
            data.setDestWorkspace(targetWorkspace);
            for (IChangeSetHandle h : changeSets) {
                data.addChangeSet((IChangeSet) fetch(h));
            }
            adviseAndExecute(fetch(area), DELIVER_OPERATION, data, () -> deliver(target, changeSets));
        } else {
            deliver(target, changeSets);
        }
        WorkspaceDeliveryResult result = new WorkspaceDeliveryResult();
        return (R) objectsResponse(result);
    }

    private Object deliver(IWorkspaceHandle target, IChangeSetHandle[] changeSets) throws TeamRepositoryException {
        for (IChangeSetHandle h : changeSets) {
            IChangeSet cs = (IChangeSet) fetch(h);
            Config c = config(target, cs.getComponent());
            for (IChange change : cs.changes()) {
                IVersionableHandle current = c.states.get(change.item().getItemId());
                boolean applies = current == null ? change.beforeState() == null
                        : change.beforeState() != null && current.getStateId().equals(change.beforeState().getStateId());
                boolean alreadyThere = current == null ? change.afterState() == null
                        : change.afterState() != null && current.getStateId().equals(change.afterState().getStateId());
                if (applies) {
                    if (change.afterState() == null) {
                        c.states.remove(change.item().getItemId());
                    } else {
                        c.states.put(change.item().getItemId(), change.afterState());
                    }
                } else if (!alreadyThere) {
                    ItemConflictReport conflict = new ItemConflictReport();
                    conflict.setItem(change.item());
                    conflict.setCommonAncestorState(change.beforeState());
                    conflict.setSelectedContributorState(current);
                    conflict.setProposedContributorState(change.afterState());
                    conflicts.computeIfAbsent(target.getItemId(), k -> new UpdateReport()).addUpdate(cs.getComponent(), conflict);
                }
            }
            appendToHistory(c, h);
            c.time++;
        }
        return null;
    }

    /**
     * Runs the work as the advisable operation of that id in the process area, through the area's
     * server process. The process service is found by its interface name and the operation is a
     * subclass of AdvisableOperation made at run time, since this stand-in is built before the
     * process part.
     */
    private void adviseAndExecute(IItem area, String operationId, Object data, Callable<Object> work) throws TeamRepositoryException {
        Object operation;
        try {
            ClassLoader loader = area.getClass().getClassLoader();
            Class<?> areaType = Class.forName("com.ibm.team.process.common.IProcessArea", true, loader); //$NON-NLS-1$
            if (operationType == null) {
                operationType = new ByteBuddy().subclass(Class.forName("com.ibm.team.process.common.advice.AdvisableOperation", true, loader)) //$NON-NLS-1$
                        .defineField("work", Callable.class, Visibility.PUBLIC).method(ElementMatchers.named("run")) //$NON-NLS-1$ //$NON-NLS-2$
                        .intercept(MethodCall.invoke(Callable.class.getMethod("call")).onField("work") //$NON-NLS-1$ //$NON-NLS-2$
                                .withAssigner(Assigner.DEFAULT, Assigner.Typing.DYNAMIC))
                        .make().load(loader).getLoaded();
            }
            operation = operationType.getConstructor(String.class, Object.class, areaType).newInstance(operationId, data, area);
            operationType.getField("work").set(operation, work); //$NON-NLS-1$
        } catch (ReflectiveOperationException e) {
            throw new TeamRepositoryException(e);
        }
        ServerProviderFactory.callServerProcess(this, area, "adviseAndExecute", operation); //$NON-NLS-1$
    }

    /** An instance of the process layer's objects response interface, found by name, holding the given client object. */
    private Object objectsResponse(Object clientObject) throws TeamRepositoryException {
        try {
            Class<?> type = Class.forName("com.ibm.team.process.common.advice.IObjectsResponse", true, //$NON-NLS-1$
                    Thread.currentThread().getContextClassLoader());
            Object[] clientObjects = { clientObject };
            Object[][] objects = { new Object[0] };
            Object[] report = { null };
            return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
                switch (method.getName()) {
                case "getClientObjects": //$NON-NLS-1$
                    return clientObjects;
                case "getObjects": //$NON-NLS-1$
                    return objects[0];
                case "setObjects": //$NON-NLS-1$
                    objects[0] = (Object[]) args[0];
                    return null;
                case "getOperationReport": //$NON-NLS-1$
                    return report[0];
                case "setOperationReport": //$NON-NLS-1$
                    report[0] = args[0];
                    return null;
                default:
                    return method.getName().equals("toString") ? "ObjectsResponse" : null; //$NON-NLS-1$ //$NON-NLS-2$
                }
            });
        } catch (ClassNotFoundException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public synchronized IUpdateReport getConflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        workspace(workspace);
        UpdateReport r = conflicts.get(workspace.getItemId());
        return r == null ? new UpdateReport() : r;
    }

    private IVersionableHandle proposedState(IWorkspaceHandle workspace, IVersionableHandle item) {
        UpdateReport r = conflicts.get(workspace.getItemId());
        if (r != null) {
            for (IComponentHandle c : r.getAffectedComponents()) {
                for (com.ibm.team.scm.common.dto.IItemUpdateReport u : r.getUpdatesForComponent(c)) {
                    if (u.item().sameItemId(item)) {
                        return u.getNewCurrentState();
                    }
                }
            }
        }
        return null;
    }

    private void resolveConflict(IWorkspaceHandle workspace, IVersionableHandle item) {
        UpdateReport r = conflicts.get(workspace.getItemId());
        if (r != null) {
            for (IComponentHandle c : r.getAffectedComponents()) {
                r.getUpdatesForComponent(c).removeIf(u -> u.item().sameItemId(item));
            }
        }
    }

    public synchronized void updateLocks(LockParameter locks, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        for (Object o : locks.getToRelease()) {
            release(o);
        }
        for (Object o : locks.getToAcquire()) {
            if (o instanceof IItemHandle) {
                this.locks.add(((IItemHandle) o).getItemId());
            }
        }
    }

    private void release(Object o) {
        if (o instanceof IItemHandle) {
            locks.remove(((IItemHandle) o).getItemId());
        } else if (o instanceof Collection) {
            for (Object e : (Collection<?>) o) {
                release(e);
            }
        }
    }

    public synchronized void lock(IRepositoryProgressMonitor monitor, Map<IWorkspaceHandle, Collection<IComponentHandle>> components)
            throws TeamRepositoryException {
        for (Collection<IComponentHandle> cs : components.values()) {
            for (IComponentHandle c : cs) {
                locks.add(c.getItemId());
            }
        }
    }

    public synchronized void setPermissions(IVersionable[] items, IComponentHandle component, IPermissionContextProvider permissions,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        for (IVersionable v : items) {
            readContexts.put(v.getItemId(), permissions.getReadContext());
        }
    }

    // ---- states and configurations

    public synchronized IVersionable fetchState(IVersionableHandle state, String[] profile) throws TeamRepositoryException {
        if (state.getStateId() == null) {
            throw new ItemNotFoundException(state);
        }
        // This stub ignores the profile argument and returns the whole stored state. On the
        // server, the item profile limits which properties of the state are fetched.
        IVersionable v = versionableStates.get(state.getStateId());
        if (v == null) {
            throw new ItemNotFoundException(state);
        }
        return readable(v);
    }

    public synchronized IVersionable[] fetchStates(IVersionableHandle[] states, String[] profile) throws TeamRepositoryException {
        IVersionable[] result = new IVersionable[states.length];
        for (int i = 0; i < states.length; i++) {
            result[i] = states[i] == null || states[i].getStateId() == null ? null : versionableStates.get(states[i].getStateId());
        }
        return result;
    }

    public IVersionable fetchState(IVersionableHandle state, String[] profile, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return fetchState(state, profile);
    }

    public IVersionable[] fetchStates(IVersionableHandle[] states, String[] profile, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return fetchStates(states, profile);
    }

    public synchronized IVersionable[] configurationFetch(ServiceConfigurationProvider configuration, IVersionableHandle[] items, String[] profile,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return retrieveItemsFromConfig(configuration.getConfigurationHandle(), items, profile, syncTimes);
    }

    public synchronized IFolder configurationRootFolder(ServiceConfigurationProvider configuration, String[] profile, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        Config c = config(configuration);
        for (IVersionableHandle h : c.states.values()) {
            IVersionable v = versionableStates.get(h.getStateId());
            if (v instanceof IFolder && v.getParent() == null) {
                return (IFolder) v;
            }
        }
        throw new ItemNotFoundException("The configuration has no root folder"); //$NON-NLS-1$
    }

    public synchronized FolderEntryReport[] configurationChildEntriesMultiple(ServiceConfigurationProvider configuration, IFolderHandle[] folders,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return retrieveChildrenOfItemsFromConfig(configuration.getConfigurationHandle(), folders, syncTimes);
    }

    public synchronized IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configuration, IVersionableHandle[] items,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return locateAncestors(configuration.getConfigurationHandle(), items);
    }

    public ConfigurationHandle retrieveConfigHandleFromWorkspace(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
        config(workspace, component);
        return new ConfigurationHandle(workspace, component);
    }

    public ConfigurationHandle retrieveConfigHandleFromBaseline(IBaselineHandle baseline) throws TeamRepositoryException {
        IBaseline b = (IBaseline) fetch(baseline);
        return new ConfigurationHandle(baseline, b.getComponent());
    }

    /** The states the configuration holds for the items; a deleted state (ItemUtil.DELETED_UUID) for items it does not hold. */
    public synchronized IVersionable[] retrieveItemsFromConfig(ConfigurationHandle config, IVersionableHandle[] items, String[] profile,
            ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        Config c = config(config);
        IVersionable[] result = new IVersionable[items.length];
        for (int i = 0; i < items.length; i++) {
            IVersionableHandle h = c.states.get(items[i].getItemId());
            result[i] = h == null ? deletedState(items[i]) : versionableStates.get(h.getStateId());
        }
        return result;
    }

    private static IVersionable deletedState(IVersionableHandle item) {
        Versionable v = (Versionable) item.getItemType().createItem();
        v.setItemId(item.getItemId());
        v.setSavedState(ItemUtil.DELETED_UUID, null);
        v.setWorkingCopy(false);
        return v;
    }

    /** The entries of each folder the configuration holds, by name; null for the others. */
    public synchronized FolderEntryReport[] retrieveChildrenOfItemsFromConfig(ConfigurationHandle config, IFolderHandle[] folders,
            ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        Config c = config(config);
        FolderEntryReport[] result = new FolderEntryReport[folders.length];
        for (int i = 0; i < folders.length; i++) {
            if (!c.states.containsKey(folders[i].getItemId())) {
                continue;
            }
            result[i] = new FolderEntryReport();
            for (IVersionableHandle h : c.states.values()) {
                IVersionable v = versionableStates.get(h.getStateId());
                if (v != null && v.getParent() != null && v.getParent().getItemId().equals(folders[i].getItemId())) {
                    result[i].getEntries().put(v.getName(), h);
                }
            }
        }
        return result;
    }

    public synchronized IVersionableHandle trustedGetChildByName(ConfigurationHandle config, IFolderHandle parent, String name)
            throws TeamRepositoryException {
        FolderEntryReport r = retrieveChildrenOfItemsFromConfig(config, new IFolderHandle[] { parent }, null)[0];
        return r == null ? null : r.getEntries().get(name);
    }

    /** For each item the configuration holds: the path from the root folder (empty name) to the item; an empty report for the others. */
    public synchronized IAncestorReport[] locateAncestors(ConfigurationHandle config, IVersionableHandle[] items) throws TeamRepositoryException {
        Config c = config(config);
        IAncestorReport[] result = new IAncestorReport[items.length];
        for (int i = 0; i < items.length; i++) {
            AncestorReport report = new AncestorReport();
            List<NameItemPair> path = new ArrayList<>();
            IVersionableHandle h = c.states.get(items[i].getItemId());
            while (h != null) {
                IVersionable v = versionableStates.get(h.getStateId());
                NameItemPair pair = new NameItemPair();
                pair.setName(v.getName());
                pair.setItem((IVersionableHandle) v.getItemType().createItemHandle(v.getItemId(), null));
                path.add(0, pair);
                h = v.getParent() == null ? null : c.states.get(v.getParent().getItemId());
            }
            report.getNameItemPairs().addAll(path);
            result[i] = report;
        }
        return result;
    }

    /** The change sets of the history era that change the item, newest first; this era links no other component. */
    public synchronized ItemHistoryResult getHistoryChangeSets(IVersionableHandle item, ChangeHistory history, int max) throws TeamRepositoryException {
        ItemHistoryResult result = new ItemHistoryResult();
        List<IChangeSetHandle> all = history.getChangeSets();
        for (int i = all.size() - 1; i >= 0 && result.getChangeSets().size() < max; i--) {
            IChangeSet cs = (IChangeSet) fetch(all.get(i));
            for (IChange change : cs.changes()) {
                if (change.item().sameItemId(item)) {
                    result.getChangeSets().add(all.get(i));
                    break;
                }
            }
        }
        return result;
    }

    /** Refuses sync times that no longer match the workspace's configuration (a client working from an old load). */
    public synchronized void validateSyncTimes(ISynchronizationTimes[] syncTimes) throws TeamRepositoryException {
        if (syncTimes == null) {
            return;
        }
        for (ISynchronizationTimes t : syncTimes) {
            if (t.getWorkspace() == null || t.getComponent() == null) {
                continue;
            }
            Config c = config(t.getWorkspace(), t.getComponent());
            if (c.time != t.getTime()) {
                throw new com.ibm.team.repository.common.StaleDataException("The configuration changed since " + t.getTime()); //$NON-NLS-1$
            }
        }
    }

    // ---- queries

    public synchronized List<IItemHandle> findItems(IItemType type) throws TeamRepositoryException {
        List<IItemHandle> result = created.get(type);
        return result == null ? new ArrayList<>() : new ArrayList<>(result);
    }

    public synchronized IAuditableHandle[] findComponentOwners(IComponentHandle[] components, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        IAuditableHandle[] owners = new IAuditableHandle[components.length];
        for (int i = 0; i < components.length; i++) {
            owners[i] = ((Component) fetch(components[i])).getOwner();
        }
        return owners;
    }

    // ---- contents

    public synchronized void storeContent(ContentHash hash, long length, InputStream in) throws TeamRepositoryException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1;) {
                out.write(buf, 0, n);
            }
            contents.put(hash.toString(), out.toByteArray());
            deletedContents.remove(hash.toString());
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    private byte[] bytes(IVersionableHandle state, ContentHash hash) throws TeamRepositoryException {
        byte[] b = contents.get(hash.toString());
        if (b == null) {
            if (deletedContents.containsKey(hash.toString())) {
                throw new VersionedContentDeleted("The content of " + state.getItemId() + " was deleted"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            throw new ItemNotFoundException("No content " + hash); //$NON-NLS-1$
        }
        return b;
    }

    public synchronized void fetchContentTrusted(IVersionableHandle state, ContentHash hash, OutputStream out) throws TeamRepositoryException {
        try {
            out.write(bytes(state, hash));
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public void fetchContentWithReceiverTrusted(IVersionableHandle state, ContentHash hash, IVersionedContentReceiver receiver) throws TeamRepositoryException {
        byte[] b;
        synchronized (this) {
            b = bytes(state, hash);
        }
        receiver.receiveContent(b.length, new ByteArrayInputStream(b));
    }

    public synchronized ContentStatusResponse[] getContentStatus(IVersionableHandle[] states, ContentHash[] hashes) throws TeamRepositoryException {
        ContentStatusResponse[] result = new ContentStatusResponse[hashes.length];
        for (int i = 0; i < hashes.length; i++) {
            String key = hashes[i].toString();
            if (!isReadable(states[i])) {
                result[i] = new ContentStatusResponse(ContentStatusResponse.ContentStatus.PERMISSION_DENIED, null, null);
            } else if (contents.containsKey(key)) {
                result[i] = new ContentStatusResponse(ContentStatusResponse.ContentStatus.PRESENT, null, null);
            } else if (deletedContents.containsKey(key)) {
                Object[] d = deletedContents.get(key);
                result[i] = new ContentStatusResponse(ContentStatusResponse.ContentStatus.DELETED, (IContributorHandle) d[0], (Timestamp) d[1]);
            } else {
                result[i] = new ContentStatusResponse(ContentStatusResponse.ContentStatus.NOT_FOUND, null, null);
            }
        }
        return result;
    }

    /** Whether the current user may read the item: one set up with a read context only by that contributor. */
    public synchronized boolean isReadable(IVersionableHandle item) {
        IAuditableHandle readContext = readContexts.get(item.getItemId());
        return readContext == null || TeamServiceContext.getCurrent() == null || readContext.sameItemId(TeamServiceContext.getCurrent().getContributor());
    }

    /** The versionable, when the current user may read it (isReadable); else the server's permission exception. */
    public IVersionable readable(IVersionable v) throws VersionablePermissionDeniedException {
        if (!isReadable(v)) {
            throw new VersionablePermissionDeniedException("No read access to " + v.getItemId()); //$NON-NLS-1$
        }
        return v;
    }

    /** Deletes the bytes, remembering who deleted them and when. */
    public synchronized void deleteContent(ContentHash hash, boolean force) throws TeamRepositoryException {
        if (contents.remove(hash.toString()) != null) {
            IContributorHandle by = TeamServiceContext.getCurrent() == null ? null : TeamServiceContext.getCurrent().getContributor();
            deletedContents.put(hash.toString(), new Object[] { by, new Timestamp(System.currentTimeMillis()) });
        }
    }
}
