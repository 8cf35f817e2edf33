/*
 * Declares the remote calls of the file-system layer. Each call takes a progress monitor and may
 * throw TeamRepositoryException, and all but three also take an array of synchronization times.
 * The types link the calls: conflictReport and interpretConflicts return an ILogicalConflictReport
 * whose conflict, pending and deferred entries are ILogicalChange values, which is the element
 * type that markAsMerged and applyAccepted accept, and those return a ConflictResolutionReport.
 * Several calls come in numbered forms that share one signature, except where noted below. Each
 * form is a separate method, so an implementation must provide all of them.
 */
package com.ibm.team.filesystem.common;

import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.filesystem.common.internal.dto.SharePoint;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.IItemConflictReport;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;
import com.ibm.team.scm.common.dto.IUpdateReport;
import com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor;

/** The file-system layer's remote calls: loads, change and conflict interpretation, conflict resolution, blame, comparison. */
public interface IFilesystemService {

    /**
     * The first three load-stream forms share this parameter list, including the SharePoint array
     * of current shares, and all three return FileAreaUpdateReport.
     */
    FileAreaUpdateReport incrementalFileLoadStream(IWorkspaceHandle workspaceHandle, IUpdateReport delta, IComponentHandle[] excludedComponents, SharePoint[] currentShares, boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    FileAreaUpdateReport incrementalFileLoadStream2(IWorkspaceHandle workspaceHandle, IUpdateReport delta, IComponentHandle[] excludedComponents, SharePoint[] currentShares, boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    FileAreaUpdateReport incrementalFileLoadStream3(IWorkspaceHandle workspaceHandle, IUpdateReport delta, IComponentHandle[] excludedComponents, SharePoint[] currentShares, boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Unlike the first three forms, this one takes no SharePoint array and returns
     * FileAreaUpdateReport2, so a caller moving to it must drop the shares argument and handle the
     * other report type.
     */
    FileAreaUpdateReport2 incrementalFileLoadStream4(IWorkspaceHandle workspaceHandle, IUpdateReport delta, IComponentHandle[] excludedComponents, boolean includeFileContents, int updatesToProcess, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Takes a context rather than a workspace handle, plus one component and the versionables
     * listed in deletesToUndo, and returns a LocalChangeUndoReport.
     */
    LocalChangeUndoReport localChangeUndo(IContextHandle contextHandle, IComponentHandle component, IVersionableHandle[] deletesToUndo, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Both blame forms return change-set handles for a file item and a given change set; this one
     * reaches the file through a baseline, while getBlameWS reaches it through a workspace and a
     * component.
     */
    IChangeSetHandle[] getBlame(IBaselineHandle baselineHandle, IFileItemHandle fileItemHandle, IChangeSetHandle changeSetHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IChangeSetHandle[] getBlameWS(IWorkspaceHandle workspaceHandle, IComponentHandle component, IFileItemHandle fileItemHandle, IChangeSetHandle changeSetHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Takes item conflict reports supplied by the caller, while conflictReport takes only the
     * workspace; both yield ILogicalConflictReport.
     */
    ILogicalConflictReport interpretConflicts(IWorkspaceHandle workspaceHandle, IItemConflictReport[] itemConflictReports, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    ILogicalConflictReport conflictReport(IWorkspaceHandle workspaceHandle, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * ILogicalConflictReport lists hold ILogicalChange values, so entries from conflictReport or
     * interpretConflicts can be passed here; markAsMerged2 has the same signature.
     */
    ConflictResolutionReport markAsMerged(IWorkspaceHandle workspaceHandle, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    ConflictResolutionReport markAsMerged2(IWorkspaceHandle workspaceHandle, ILogicalChange[] changes, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Each ConflictResolution names a component, an item, a parent folder and a name. Because Java
     * arrays are covariant, a ConflictResolution2 array can also be passed here, but a
     * ConflictResolution array cannot be passed to applyAccepted2.
     */
    ConflictResolutionReport applyAccepted(IWorkspaceHandle workspaceHandle, ILogicalChange[] changes, ConflictResolution[] resolutions, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    ConflictResolutionReport applyAccepted2(IWorkspaceHandle workspaceHandle, ILogicalChange[] changes, ConflictResolution2[] resolutions, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * All four tree forms share this signature and return a LoadTree for the given versionables of
     * one component, reached through a context handle.
     */
    LoadTree getFileTreeByVersionable(IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    LoadTree getFileTreeByVersionable2(IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    LoadTree getFileTreeByVersionable3(IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    LoadTree getFileTreeByVersionable4(IContextHandle connectionHandle, IComponentHandle componentHandle, IVersionableHandle[] versionableHandles, int depth, boolean includeFileContents, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Both forms take change-set handles and return IChangeSetSummary values, whose changes()
     * lists IChangeSummary entries.
     */
    IChangeSetSummary[] interpretChanges(IContextHandle connectionHandle, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    IChangeSetSummary[] interpretChanges2(IContextHandle connectionHandle, IChangeSetHandle[] changeSets, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Takes and returns arrays of overlap DTOs; among the calls with synchronization times, it is
     * the only one that takes no handle of any kind.
     */
    OverlapResponse[] detectOverlap(OverlapRequest[] overlapRequests, ISynchronizationTimes[] syncTimes, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * One of the three calls without synchronization times; it takes only a context and the
     * monitor.
     */
    IComponentStateSummary[] getComponentStateSummaries(IContextHandle context, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Compares a local workspace with a remote one described by a RemoteRepoDescriptor, limited by
     * a component filter. It returns the outgoing and incoming change sets as an
     * IWorkspaceCompareReport.
     */
    IWorkspaceCompareReport compareWorkspaces(IWorkspaceHandle localWorkspaceHandle, IWorkspaceHandle remoteWorkspaceHandle, RemoteRepoDescriptor remoteRepositoryDescriptor, IComponentHandle[] componentFilter, int flags, IRepositoryProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Takes only the monitor and returns an int.
     */
    int getCompatabilityLevel(IRepositoryProgressMonitor monitor) throws TeamRepositoryException;
}
