/*
 * Stand-in for the SCM server's IScmService (host code that can't be had).
 */
package com.ibm.team.scm.common;

import java.util.List;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IComponentOpDescriptor;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IPermissionContextProvider;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.dto.FolderEntryReport;
import com.ibm.team.scm.common.internal.dto.ICommitParameter;
import com.ibm.team.scm.common.internal.dto.LockParameter;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;
import com.ibm.team.scm.common.internal.dto.ServiceConfigurationProvider;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemListResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceItemResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshResult;
import com.ibm.team.scm.common.internal.dto.WorkspaceUpdateReportResult;

/** The SCM server's workspace, component, change-set and configuration calls. */
public interface IScmService {

    /** Fetch profile: the whole item. */
    String[] COMPLETE = new String[0];

    /** Delta request: report the changes of this call alone. */
    String[] DELTA_PER_INVOCATION = { "perInvocation" }; //$NON-NLS-1$

    IComponent createComponent(String name, IItemHandle owner, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    WorkspaceRefreshResult createWorkspace(IContributorHandle owner, String name, String description, IWorkspaceHandle flowTarget,
            RemoteRepoDescriptor flowTargetRepository, String[] delta, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor,
            Object reserved) throws TeamRepositoryException;

    WorkspaceRefreshResult createStream(IItemHandle owner, String name, String description, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    WorkspaceRefreshResult updateComponents(IWorkspaceHandle workspace, IWorkspaceHandle source, IComponentOpDescriptor[] ops, boolean checkForConflicts,
            String[] delta, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    ComponentEntry[] getComponentEntries(IWorkspaceHandle workspace, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IComponentStateSummary[] getWorkspaceComponentStateSummaries(IWorkspaceHandle workspace, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    WorkspaceItemResult createChangeSet(IWorkspaceHandle workspace, IComponentHandle component, String comment, boolean current, String[] delta,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IChangeSetHandle createChangeSetForStream(IWorkspaceHandle stream, IComponentHandle component, String comment, ICommitParameter commit,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    WorkspaceUpdateReportResult batchCommit(IWorkspaceHandle workspace, ICommitParameter[] commits, String[] delta, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    WorkspaceItemListResult createBaselineSet2(IWorkspaceHandle workspace, IComponentHandle[] components, String name, String comment, int flags,
            String[] delta, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /** The workspace's change sets for the component that are still open, the current one first. */
    List<IChangeSet> getActiveChangeSets(IWorkspaceHandle workspace, IComponentHandle component, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /** The workspace's item conflicts (IItemConflictReport values), by component. */
    IUpdateReport getConflictReport(IWorkspaceHandle workspace, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    void createLinks(String linkType, IWorkspaceHandle workspace, IChangeSetHandle changeSet, String[] targetURIs, String[] comments,
            String[] contentTypes, ISynchronizationTimes[] syncTimes, boolean replace, boolean ignoreMissing, IRepositoryProgressMonitor monitor)
            throws TeamRepositoryException;

    /** The response carries the delivery result (a WorkspaceDeliveryResult) as its first client object; its type is the process layer's objects response. */
    <R> R deliverCombined(IWorkspaceHandle source, IComponentHandle[] components, IWorkspaceHandle target, IBaselineHandle[] baselines,
            IChangeSetHandle[] changeSets, String[] delta, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor, Object reserved)
            throws TeamRepositoryException;

    void updateLocks(LockParameter locks, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    void setPermissions(IVersionable[] items, IComponentHandle component, IPermissionContextProvider permissions, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IVersionable fetchState(IVersionableHandle state, String[] profile, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IVersionable[] fetchStates(IVersionableHandle[] states, String[] profile, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IVersionable[] configurationFetch(ServiceConfigurationProvider configuration, IVersionableHandle[] items, String[] profile,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IFolder configurationRootFolder(ServiceConfigurationProvider configuration, String[] profile, ISynchronizationTimes[] syncTimes,
            IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    FolderEntryReport[] configurationChildEntriesMultiple(ServiceConfigurationProvider configuration, IFolderHandle[] folders,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IAncestorReport[] configurationDetermineAncestorsInHistory(ServiceConfigurationProvider configuration, IVersionableHandle[] items,
            ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;
}
