/*
 * Answers filesystem service calls by reading and writing through the SCM, repository-item and
 * cancellation services reached via a ServiceHelper, which is the class's only state. Load streams
 * turn an update delta into file-area updates: fillUpdates filters components, sorts each item
 * update into a delete or a change, and toUpdate builds each change from a fetched state. File
 * trees, blame and accepted-change application are handed to operation objects, with the file-tree
 * call number selecting which features that operation turns on. Conflict calls go through
 * logicalConflicts, which groups conflict reports per component and sorts the ConflictUtilsNew
 * results into conflicts, pending and deferred changes. Overlap detection and workspace comparison
 * walk each component's change-history chain through getPrevious until it ends.
 */
package com.ibm.team.filesystem.service.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.dto.BasicChange;
import com.ibm.team.filesystem.common.internal.dto.ChangeSetSummary;
import com.ibm.team.filesystem.common.internal.dto.ChangeSynopsis;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdate;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.dto.FilesystemDTOFactory;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport;
import com.ibm.team.filesystem.common.internal.dto.LogicalChange;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflict;
import com.ibm.team.filesystem.common.internal.dto.LogicalConflictReport;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.common.internal.dto.Resolution;
import com.ibm.team.filesystem.common.internal.dto.SharePoint;
import com.ibm.team.filesystem.common.internal.dto.WorkspaceCompareReport;
import com.ibm.team.filesystem.service.internal.changes.ChangeUtils;
import com.ibm.team.filesystem.service.internal.changes.PathCalculator;
import com.ibm.team.filesystem.service.internal.conflicts.ConflictUtilsNew;
import com.ibm.team.filesystem.service.internal.operations.ApplyAcceptedOperation;
import com.ibm.team.filesystem.service.internal.operations.BlameOperation;
import com.ibm.team.filesystem.service.internal.operations.FileTreeOperation;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.IItemUpdateReport;
import com.ibm.team.scm.common.dto.ISyncTime;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ChangeHistory;
import com.ibm.team.scm.common.internal.ChangeHistoryHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.dto.ComponentStateSummary;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.UpdateReport;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;
import com.ibm.team.scm.service.IScmItemService;

/**
 * The work behind each call of the FilesystemService facade, for one request: it runs the
 * folder's operations (file trees, blame, conflicts, conflict resolution, paths) and reads and
 * writes through the SCM services.
 */
public class FilesystemServiceInternal implements IFilesystemService {

    /** The level of the calls this service answers; clients compare it with the level they need. */
    public static final int COMPATIBILITY_LEVEL = 4;

    /** updatesToProcess flag: report added and changed items. */
    public static final int UPDATE_CHANGES = 1;
    /** updatesToProcess flag: report deleted items. */
    public static final int UPDATE_DELETES = 2;

    /**
     * Set once by the constructor and never reassigned; every SCM, repository-item and
     * cancellation call in this class goes through it.
     */
    private final ServiceHelper services;

    public FilesystemServiceInternal(ServiceHelper services) {
        this.services = services;
    }

    // ---- loads

    public FileAreaUpdateReport incrementalFileLoadStream(IWorkspaceHandle workspaceHandle, IUpdateReport delta, IComponentHandle[] excludedComponents,
            SharePoint[] currentShares, boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Passes currentShares on, so a non-empty share array limits the report to the shared
        // components; updates and sync times are added to this report by fillUpdates.
        FileAreaUpdateReport report = new FileAreaUpdateReport();
        fillUpdates(report, workspaceHandle, delta, excludedComponents, currentShares, includeFileContents, updatesToProcess, monitor);
        return report;
    }

    public FileAreaUpdateReport incrementalFileLoadStream2(IWorkspaceHandle workspaceHandle, IUpdateReport delta, IComponentHandle[] excludedComponents,
            SharePoint[] currentShares, boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Gives the same result as the first form for the same arguments.
        return incrementalFileLoadStream(workspaceHandle, delta, excludedComponents, currentShares, includeFileContents, updatesToProcess, syncTimes, monitor);
    }

    public FileAreaUpdateReport incrementalFileLoadStream3(IWorkspaceHandle workspaceHandle, IUpdateReport delta, IComponentHandle[] excludedComponents,
            SharePoint[] currentShares, boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Gives the same result as the first form for the same arguments.
        return incrementalFileLoadStream(workspaceHandle, delta, excludedComponents, currentShares, includeFileContents, updatesToProcess, syncTimes, monitor);
    }

    public FileAreaUpdateReport2 incrementalFileLoadStream4(IWorkspaceHandle workspaceHandle, IUpdateReport delta, IComponentHandle[] excludedComponents,
            boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        // fillUpdates accepts this report because its parameter is typed FileAreaUpdateReport, so
        // FileAreaUpdateReport2 is that type or a subtype of it.
        FileAreaUpdateReport2 report = new FileAreaUpdateReport2();
        // Null shares mean no share filter, so every affected component that is not excluded is
        // reported.
        fillUpdates(report, workspaceHandle, delta, excludedComponents, null, includeFileContents, updatesToProcess, monitor);
        return report;
    }

    /**
     * One file-area update per item the delta changed, in the components not excluded (and, when
     * share points are given, only in the shared components): an add or change (type 1) with the
     * new state, or a delete (type 2).
     */
    private void fillUpdates(FileAreaUpdateReport report, IWorkspaceHandle workspace, IUpdateReport delta, IComponentHandle[] excluded,
            SharePoint[] shares, boolean includeFileContents, int updatesToProcess, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Components are matched by item id, not by handle identity; excluded must not be null,
        // and an empty array excludes nothing.
        Set<UUID> skip = new HashSet<>();
        for (IComponentHandle c : excluded) {
            skip.add(c.getItemId());
        }
        // shared stays null for a null or empty share array, which means no filter, not a filter
        // that rejects everything.
        Set<UUID> shared = null;
        if (shares != null && shares.length > 0) {
            shared = new HashSet<>();
            for (SharePoint s : shares) {
                shared.add(s.getComponent().getItemId());
            }
        }
        for (IComponentHandle component : delta.getAffectedComponents()) {
            // Example: the delta affects A, B and C, B is excluded, and shares name only A; only A
            // is processed. With no shares, A and C are.
            if (skip.contains(component.getItemId()) || (shared != null && !shared.contains(component.getItemId()))) {
                continue;
            }
            // Cancellation is checked once per component, before its updates are read, not once
            // per item.
            services.checkCancelled(monitor);
            List<IVersionableHandle> newStates = new ArrayList<>();
            for (IItemUpdateReport update : delta.getUpdatesForComponent(component)) {
                // A null new current state marks the item as deleted in the delta. Example flags:
                // 3 reports both kinds, 1 only adds and changes, 2 only deletes, 0 neither, though
                // sync times are still filled in.
                if (update.getNewCurrentState() == null) {
                    if ((updatesToProcess & UPDATE_DELETES) != 0) {
                        FileAreaUpdate u = FilesystemDTOFactory.eINSTANCE.createFileAreaUpdate();
                        // A delete carries only its change type, item and component; it has no
                        // after state, name or parent.
                        u.setChangeType(2);
                        u.setItem(update.item());
                        u.setComponent(component);
                        report.getUpdates().add(u);
                    }
                } else if ((updatesToProcess & UPDATE_CHANGES) != 0) {
                    // New states are gathered so that each component needs one fetchStates call
                    // rather than one per item.
                    newStates.add(update.getNewCurrentState());
                }
            }
            // Within a component, deletes were added to the report as they were met, so they come
            // before all of that component's adds and changes.
            if (!newStates.isEmpty()) {
                // COMPLETE is asked for because toUpdate reads name, parent, user properties and
                // file fields from each state.
                IVersionable[] states = services.getScmItemService().fetchStates(newStates.toArray(new IVersionableHandle[newStates.size()]),
                        IScmItemService.COMPLETE);
                for (IVersionable state : states) {
                    report.getUpdates().add(toUpdate(component, state, includeFileContents));
                }
            }
        }
        // Sync times are appended for every component summary of the workspace, whatever was
        // excluded or filtered, and even when the report has no updates.
        for (IComponentStateSummary summary : services.getScmService().getWorkspaceComponentStateSummaries(workspace, monitor)) {
            report.getSyncTimes().add(summary.getConfigurationTime().toSynchronizationTime());
        }
    }

    /**
     * Builds an add-or-change update (type 1) from a fetched state; callers supply the component
     * since the state is not asked for it.
     */
    private FileAreaUpdate toUpdate(IComponentHandle component, IVersionable state, boolean includeFileContents) {
        FileAreaUpdate u = FilesystemDTOFactory.eINSTANCE.createFileAreaUpdate();
        u.setChangeType(1);
        // The handle is built from the item type and item id with a null state id, so it names the
        // item; the state itself goes into the after field below.
        u.setItem((IVersionableHandle) state.getItemType().createItemHandle(state.getItemId(), null));
        u.setAfter(state.getStateId());
        u.setName(state.getName());
        u.setDestinationParent(state.getParent());
        u.setComponent(component);
        u.getProperties().putAll(state.getUserProperties());
        // Only file items get content type, timestamp, executable flag and content; folders and
        // other versionables carry just the common fields.
        if (state instanceof IFileItem) {
            IFileItem file = (IFileItem) state;
            u.setContentType(file.getContentType());
            u.setFileTimestamp(file.getFileTimestamp());
            u.setExecutable(file.isExecutable());
            // Content is attached only when asked for and only when the file's content is a
            // FileContent; the update gets the result of copy() on it.
            if (includeFileContents && file.getContent() instanceof FileContent) {
                u.setOptionalContent(((FileContent) file.getContent()).copy());
            }
        }
        return u;
    }

    /** The states the configuration holds for items deleted in the client's file area, to restore them. */
    public LocalChangeUndoReport localChangeUndo(IContextHandle contextHandle, IComponentHandle component, IVersionableHandle[] deletesToUndo,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // The updates go into a LocalChangeUndoReport, each built by toUpdate with contents
        // included.
        LocalChangeUndoReport report = new LocalChangeUndoReport();
        // The configuration comes from the context, which configHandle treats as a baseline or as
        // a workspace whose component is looked up.
        IVersionable[] states = services.getScmFsService().retrieveItemsFromConfig(configHandle(contextHandle, component), deletesToUndo,
                IScmItemService.COMPLETE, syncTimes);
        for (IVersionable state : states) {
            // Null entries and states marked with the deleted state id give no update, so the
            // report can hold fewer entries than deletesToUndo.
            if (state != null && !ItemUtil.DELETED_UUID.equals(state.getStateId())) {
                report.getUpdates().add(toUpdate(component, state, true));
            }
        }
        return report;
    }

    /**
     * For a baseline the component is not used; any context that is not a baseline handle is cast
     * to a workspace handle, and the cast fails for other kinds.
     */
    private ConfigurationHandle configHandle(IContextHandle context, IComponentHandle component) throws TeamRepositoryException {
        if (context instanceof IBaselineHandle) {
            return services.getScmFsService().retrieveConfigHandleFromBaseline((IBaselineHandle) context);
        }
        return services.getScmFsService().retrieveConfigHandleFromWorkspace((IWorkspaceHandle) context, component);
    }

    /**
     * The level argument chooses which optional features the file-tree operation supports; the
     * public forms pass 1 to 4.
     */
    private LoadTree fileTree(IContextHandle context, IComponentHandle component, IVersionableHandle[] items, int depth, boolean includeFileContents,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor, int level) throws TeamRepositoryException {
        FileTreeOperation op = new FileTreeOperation(services, configHandle(context, component), context, component, items, depth,
                includeFileContents, syncTimes);
        // Each feature turns on at its level and stays on above it. Example: level 3 gives
        // symbolic links, versionable properties and link types, but not permissions.
        op.supportSymbolicLinks(level >= 2);
        op.supportsVersionableProperties(level >= 3);
        op.supportsSymbolicLinkTypes(level >= 3);
        op.supportsVersionablePermissions(level >= 4);
        // run must come before getFileAreaUpdates, which returns the tree the run produced.
        op.run(monitor);
        return op.getFileAreaUpdates();
    }

    /** Items and their subtrees to the given depth (-1 all); no symbolic links, properties or hidden items. */
    public LoadTree getFileTreeByVersionable(IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles,
            int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Level 1 turns off all four optional features.
        return fileTree(connectionHandle, componentHandle, versionableHandles, depth, includeFileContents, syncTimes, monitor, 1);
    }

    /** As the first form, with symbolic links. */
    public LoadTree getFileTreeByVersionable2(IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles,
            int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return fileTree(connectionHandle, componentHandle, versionableHandles, depth, includeFileContents, syncTimes, monitor, 2);
    }

    /** As the second form, with user properties and directory links. */
    public LoadTree getFileTreeByVersionable3(IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles,
            int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return fileTree(connectionHandle, componentHandle, versionableHandles, depth, includeFileContents, syncTimes, monitor, 3);
    }

    /** As the third form, reporting the items the caller may not read. */
    public LoadTree getFileTreeByVersionable4(IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles,
            int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return fileTree(connectionHandle, componentHandle, versionableHandles, depth, includeFileContents, syncTimes, monitor, 4);
    }

    // ---- blame

    public IChangeSetHandle[] getBlame(IBaselineHandle baselineHandle, IFileItemHandle fileItemHandle, IChangeSetHandle changeSetHandle,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // The operation is bound to the baseline, while the file and change set are given to
        // getBlame.
        return new BlameOperation(baselineHandle, services).getBlame(fileItemHandle, changeSetHandle, monitor);
    }

    public IChangeSetHandle[] getBlameWS(IWorkspaceHandle workspaceHandle, IComponentHandle component, IFileItemHandle fileItemHandle,
            IChangeSetHandle changeSetHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // As the baseline form, but the operation is bound to a workspace and one of its
        // components.
        return new BlameOperation(workspaceHandle, component, services).getBlame(fileItemHandle, changeSetHandle, monitor);
    }

    // ---- changes and conflicts

    public IChangeSetSummary[] interpretChanges(IContextHandle connectionHandle, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // The result has one summary per given change set, in the same order.
        IChangeSetSummary[] result = new IChangeSetSummary[changeSets.length];
        for (int i = 0; i < changeSets.length; i++) {
            // Cancellation is checked before each change set is fetched.
            services.checkCancelled(monitor);
            // The fetched item is cast to IChangeSet, so each handle must name a change set.
            IChangeSet cs = (IChangeSet) services.getRepoItemService().fetchItem(changeSets[i], IRepositoryItemService.COMPLETE);
            ChangeUtils utils = new ChangeUtils(cs.changes(), BasicChange.class, false, false, false, java.util.Collections.emptyMap(), null, services,
                    syncTimes);
            // calcLogicalChanges must run before the getters below, which read its results.
            utils.calcLogicalChanges();
            // Changes are listed as adds, then deletes, moves, modifies and no-ops, and that order
            // is kept in the summary.
            List<BasicChange> all = new ArrayList<>();
            all.addAll(utils.getAdds());
            all.addAll(utils.getDeletes());
            all.addAll(utils.getMoves());
            all.addAll(utils.getModifies());
            all.addAll(utils.getNoops());
            // Each change takes the change set's component before paths are calculated for it.
            for (BasicChange c : all) {
                c.setComponent(cs.getComponent());
            }
            // The new list holds the same change objects that go into the summary, typed as
            // ChangeSynopsis for the path calculator.
            new PathCalculator(services, syncTimes).calculatePaths(connectionHandle, cs.getComponent(), new ArrayList<ChangeSynopsis>(all));
            ChangeSetSummary summary = new ChangeSetSummary();
            summary.setChangeSet((IChangeSetHandle) cs.getItemHandle());
            summary.getChanges().addAll(all);
            result[i] = summary;
        }
        return result;
    }

    public IChangeSetSummary[] interpretChanges2(IContextHandle connectionHandle, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return interpretChanges(connectionHandle, changeSets, syncTimes, monitor);
    }

    /** The workspace's item conflicts sorted into logical conflicts, pending and deferred changes, per component. */
    public ILogicalConflictReport interpretConflicts(IWorkspaceHandle workspaceHandle, IItemConflictReport[] itemConflictReports,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // The caller's reports are used only for their item ids; the conflict data itself comes
        // from the workspace's current conflict report.
        UpdateReport byComponent = new UpdateReport();
        IUpdateReport all = services.getScmService().getConflictReport(workspaceHandle, syncTimes, monitor);
        Set<UUID> wanted = new HashSet<>();
        for (IItemConflictReport r : itemConflictReports) {
            wanted.add(r.item().getItemId());
        }
        // Matching updates are grouped under their component in a new report; a component with no
        // wanted item gets no entry and so no logical conflicts.
        for (IComponentHandle component : all.getAffectedComponents()) {
            for (IItemUpdateReport r : all.getUpdatesForComponent(component)) {
                if (wanted.contains(r.item().getItemId())) {
                    byComponent.addUpdate(component, r);
                }
            }
        }
        return logicalConflicts(workspaceHandle, byComponent, syncTimes, monitor);
    }

    public ILogicalConflictReport conflictReport(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        // Unlike interpretConflicts, every conflict in the workspace is interpreted.
        return logicalConflicts(workspaceHandle, services.getScmService().getConflictReport(workspaceHandle, syncTimes, monitor), syncTimes, monitor);
    }

    @SuppressWarnings("unchecked")
    private LogicalConflictReport logicalConflicts(IWorkspaceHandle workspace, IUpdateReport conflicts, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        LogicalConflictReport report = new LogicalConflictReport();
        // Each affected component is handled on its own; item updates that are not conflict
        // reports are left out.
        for (IComponentHandle component : conflicts.getAffectedComponents()) {
            List<IItemConflictReport> reports = new ArrayList<>();
            for (IItemUpdateReport r : conflicts.getUpdatesForComponent(component)) {
                if (r instanceof IItemConflictReport) {
                    reports.add((IItemConflictReport) r);
                }
            }
            ConflictUtilsNew utils = new ConflictUtilsNew(workspace, component, reports, null, services, syncTimes);
            // The component's configuration in the workspace is read here, and
            // calcLogicalConflicts must finish before the three result lists are read.
            utils.calcLogicalConflicts(services.getScmFsService().retrieveConfigHandleFromWorkspace(workspace, component), monitor);
            // The casts assume conflicts come back as LogicalConflict and pending or deferred work
            // as LogicalChange; each is stamped with its component before it is added.
            for (Object o : utils.getConflicts()) {
                ((LogicalConflict) o).setComponent(component);
                report.getConflicts().add((ILogicalConflict) o);
            }
            for (Object o : utils.getPendingWork()) {
                ((LogicalChange) o).setComponent(component);
                report.getPendingChanges().add((ILogicalChange) o);
            }
            for (Object o : utils.getDeferredWork()) {
                ((LogicalChange) o).setComponent(component);
                report.getDeferredChanges().add((ILogicalChange) o);
            }
        }
        return report;
    }

    /** Marks the items of the changes as merged: their conflicts are resolved with the workspace's state kept. */
    public ConflictResolutionReport markAsMerged(IWorkspaceHandle workspaceHandle, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Resolutions are added to a report that starts from emptyResolutionReport for the
        // workspace.
        ConflictResolutionReport result = ConflictUtilsNew.emptyResolutionReport(services, workspaceHandle);
        // The linked map keeps components in the order of their first change, so resolutions
        // follow that order; the second map keeps the last handle seen for each id.
        java.util.Map<UUID, List<IVersionableHandle>> byComponent = new java.util.LinkedHashMap<>();
        java.util.Map<UUID, IComponentHandle> components = new java.util.HashMap<>();
        for (ILogicalChange change : changes) {
            // Example: changes (A,x), (B,y), (A,z) give A with [x, z] and B with [y], so two
            // change sets are made, A's first.
            byComponent.computeIfAbsent(change.component().getItemId(), k -> new ArrayList<>()).add(change.item());
            components.put(change.component().getItemId(), change.component());
        }
        for (java.util.Map.Entry<UUID, List<IVersionableHandle>> e : byComponent.entrySet()) {
            services.checkCancelled(monitor);
            IComponentHandle component = components.get(e.getKey());
            // One new change set per component, with a fixed comment from Messages; its items are
            // marked as merged and committed in a single batchCommit call.
            IChangeSetHandle cs = (IChangeSetHandle) services.getScmService().createChangeSet(workspaceHandle, component,
                    Messages.getString("FilesystemServiceInternal.0"), true, null, syncTimes, monitor).getItem(); //$NON-NLS-1$
            ICommitParameter commit = ICommitParameter.FACTORY.create(cs);
            commit.addItemsToMarkAsMerge(e.getValue());
            WorkspaceUpdateReportResult r = services.getScmService().batchCommit(workspaceHandle, new ICommitParameter[] { commit }, null, syncTimes,
                    monitor);
            // Each resolution records the change set made for its component and the update report
            // the commit returned.
            Resolution resolution = FilesystemDTOFactory.eINSTANCE.createResolution();
            resolution.getChangeSet().add(cs);
            resolution.setUpdateReport(r.getReport());
            result.getResolutions().add(resolution);
        }
        return result;
    }

    public ConflictResolutionReport markAsMerged2(IWorkspaceHandle workspaceHandle, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return markAsMerged(workspaceHandle, changes, syncTimes, monitor);
    }

    public ConflictResolutionReport applyAccepted(IWorkspaceHandle workspaceHandle, ILogicalChange[] changes, ConflictResolution[] resolutions,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // Only component, item, parent and name are carried over; ConflictResolution2 fields with
        // no counterpart are left unset.
        ConflictResolution2[] converted = new ConflictResolution2[resolutions.length];
        for (int i = 0; i < resolutions.length; i++) {
            converted[i] = new ConflictResolution2();
            converted[i].setComponent(resolutions[i].getComponent());
            converted[i].setItem(resolutions[i].getItem());
            converted[i].setParent(resolutions[i].getParent());
            converted[i].setName(resolutions[i].getName());
        }
        return applyAccepted2(workspaceHandle, changes, converted, syncTimes, monitor);
    }

    /** Applies the accepted changes to the workspace against its current conflicts. */
    public ConflictResolutionReport applyAccepted2(IWorkspaceHandle workspaceHandle, ILogicalChange[] changes, ConflictResolution2[] resolutions,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        // The raw conflict report is read once and passed to the operation together with the
        // logical report built from it, so both describe the same conflicts.
        IUpdateReport rawConflicts = services.getScmService().getConflictReport(workspaceHandle, syncTimes, monitor);
        ILogicalConflictReport logical = logicalConflicts(workspaceHandle, rawConflicts, syncTimes, monitor);
        return new ApplyAcceptedOperation(services, workspaceHandle, Arrays.asList(changes), Arrays.asList(resolutions), rawConflicts, logical,
                syncTimes).run(monitor);
    }

    // ---- overlap, state summaries, comparison

    /** The change sets in the workspace's history of the component that touch the requested items, newest first. */
    public OverlapResponse[] detectOverlap(OverlapRequest[] overlapRequests, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        // The result has one response per request, in the same order.
        OverlapResponse[] result = new OverlapResponse[overlapRequests.length];
        for (int i = 0; i < overlapRequests.length; i++) {
            OverlapRequest request = overlapRequests[i];
            // A linked set drops change sets found through several items or several histories,
            // keeping the order they were first found in.
            Set<IChangeSetHandle> found = new LinkedHashSet<>();
            // A null history, when the workspace does not hold the component, leaves the loop
            // unrun and the response empty.
            ChangeHistoryHandle history = historyOf(request.getWorkspace(), request.getComponent());
            while (history != null) {
                services.checkCancelled(monitor);
                ChangeHistory h = (ChangeHistory) services.getRepoItemService().fetchItem(history, IRepositoryItemService.COMPLETE);
                for (IVersionableHandle item : request.getItems()) {
                    // Integer.MAX_VALUE is passed as the limit of this call, so no smaller limit
                    // is asked for.
                    found.addAll(services.getScmFsService().getHistoryChangeSets(item, h, Integer.MAX_VALUE).getChangeSets());
                }
                // The walk moves from the workspace's current history to older ones until
                // getPrevious returns null.
                history = h.getPrevious();
            }
            OverlapResponse response = new OverlapResponse();
            response.setRequest(request);
            response.getChangeSets().addAll(found);
            result[i] = response;
        }
        return result;
    }

    /**
     * A linear scan of the workspace's component entries that matches by item id; it returns null
     * when the component is absent.
     */
    private ChangeHistoryHandle historyOf(IWorkspaceHandle workspace, IComponentHandle component) throws TeamRepositoryException {
        for (ComponentEntry e : services.getScmService().getComponentEntries(workspace, null)) {
            if (e.getComponent().sameItemId(component)) {
                return e.getChangehistory();
            }
        }
        return null;
    }

    /**
     * A workspace context gives its per-component summaries; any other context is fetched and cast
     * as a baseline, giving one summary.
     */
    public IComponentStateSummary[] getComponentStateSummaries(IContextHandle context, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        if (context instanceof IWorkspaceHandle) {
            return services.getScmService().getWorkspaceComponentStateSummaries((IWorkspaceHandle) context, monitor);
        }
        IBaseline baseline = (IBaseline) services.getRepoItemService().fetchItem(context, IRepositoryItemService.COMPLETE);
        ComponentStateSummary summary = new ComponentStateSummary();
        summary.setComponent(baseline.getComponent());
        // The configuration time comes from the baseline handle, not from the fetched item.
        summary.setConfigurationTime(ISyncTime.FACTORY.getConfigTimeFor((IBaselineHandle) context, monitor));
        return new IComponentStateSummary[] { summary };
    }

    /**
     * The change sets each workspace's history holds that the other's lacks, over the components
     * both hold (only those of the filter when it is not empty).
     */
    public IWorkspaceCompareReport compareWorkspaces(IWorkspaceHandle localWorkspaceHandle, IWorkspaceHandle remoteWorkspaceHandle,
            RemoteRepoDescriptor remoteRepositoryDescriptor, IComponentHandle[] componentFilter, int flags, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException {
        // componentFilter must not be null; an empty array keeps every component of the local
        // workspace.
        Set<UUID> filter = new HashSet<>();
        for (IComponentHandle c : componentFilter) {
            filter.add(c.getItemId());
        }
        WorkspaceCompareReport report = new WorkspaceCompareReport();
        for (ComponentEntry local : services.getScmService().getComponentEntries(localWorkspaceHandle, monitor)) {
            if (!filter.isEmpty() && !filter.contains(local.getComponent().getItemId())) {
                continue;
            }
            // Only components that both workspaces hold are compared; those only in the remote
            // workspace are never visited, since the loop runs over local entries.
            ChangeHistoryHandle remote = historyOf(remoteWorkspaceHandle, local.getComponent());
            if (remote == null) {
                continue;
            }
            // Example: mine [a, b, c] and theirs [b, c, d] give outgoing a and incoming d. List
            // contains makes each pass linear in the other list's size.
            List<IChangeSetHandle> mine = changeSets(local.getChangehistory(), monitor);
            List<IChangeSetHandle> theirs = changeSets(remote, monitor);
            for (IChangeSetHandle cs : mine) {
                if (!theirs.contains(cs)) {
                    report.getOutgoing().add(cs);
                }
            }
            for (IChangeSetHandle cs : theirs) {
                if (!mine.contains(cs)) {
                    report.getIncoming().add(cs);
                }
            }
        }
        return report;
    }

    /**
     * Collects each history's change sets in chain order, newest history first, keeping duplicates
     * across histories.
     */
    private List<IChangeSetHandle> changeSets(ChangeHistoryHandle history, IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        List<IChangeSetHandle> result = new ArrayList<>();
        while (history != null) {
            services.checkCancelled(monitor);
            ChangeHistory h = (ChangeHistory) services.getRepoItemService().fetchItem(history, IRepositoryItemService.COMPLETE);
            result.addAll(h.getChangeSets());
            history = h.getPrevious();
        }
        return result;
    }

    /**
     * Always returns COMPATIBILITY_LEVEL; the monitor is not used.
     */
    public int getCompatabilityLevel(IRepositoryProgressMonitor monitor) throws TeamRepositoryException {
        return COMPATIBILITY_LEVEL;
    }
}
