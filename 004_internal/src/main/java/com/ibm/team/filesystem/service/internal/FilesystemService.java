/*
 * Exposes the filesystem service operations (incremental loads, blame, conflict reports and
 * resolution, file trees, change summaries, overlap detection, component summaries and workspace
 * comparison) as a thin front layer over FilesystemServiceInternal. Every method except
 * getCompatabilityLevel first calls checkValidTransaction and then tests its arguments in order,
 * throwing a TeamRepositoryException that wraps an IllegalArgumentException at the first bad one.
 * Only after all checks pass does it build a ServiceHelper around this service and run an
 * anonymous ITransactionRunnable through runInTransaction. Inside that runnable a new
 * FilesystemServiceInternal is created and the same-named method is called with the same
 * arguments, and the returned Object is cast back to the declared type. The class holds no fields,
 * so calls share no state here beyond what the inherited AbstractService provides.
 */
package com.ibm.team.filesystem.service.internal;

import com.ibm.team.filesystem.common.IChangeSetSummary;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.common.IWorkspaceCompareReport;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolution2;
import com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport;
import com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2;
import com.ibm.team.filesystem.common.internal.dto.LoadTree;
import com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport;
import com.ibm.team.filesystem.common.internal.dto.OverlapRequest;
import com.ibm.team.filesystem.common.internal.dto.OverlapResponse;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitor;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.WorkspaceComparisonFlags;
import com.ibm.team.scm.common.dto.IComponentStateSummary;
import com.ibm.team.scm.common.dto.ISynchronizationTimes;

/**
 * Holds no fields; each public method builds its own ServiceHelper and delegate per call, so
 * concurrent calls do not share objects created in this class.
 */
public class FilesystemService extends AbstractService implements IFilesystemService {

    /**
     * Validates the workspace, update report, excluded components, current shares and update
     * flags, then hands every argument unchanged to the internal incrementalFileLoadStream inside
     * a transaction. syncTimes and monitor are not checked at this layer and reach the delegate as
     * given.
     */
    public com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport incrementalFileLoadStream(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.scm.common.dto.IUpdateReport delta,
            final com.ibm.team.scm.common.IComponentHandle[] excludedComponents, final com.ibm.team.filesystem.common.internal.dto.SharePoint[] currentShares,
            final boolean includeFileContents, final int updatesToProcess, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        // Called before any argument test, so whatever it reports comes ahead of argument errors;
        // the value 7 is the one passed by all the load, tree, blame, conflict-report, summary and
        // overlap methods in this class.
        checkValidTransaction(7);
        // Each null test below wraps an IllegalArgumentException inside TeamRepositoryException,
        // so callers only see the checked exception type declared by the interface.
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (delta == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Only the array reference is tested; an empty array passes, and null elements inside it
        // are not checked here.
        if (excludedComponents == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (currentShares == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // only the two known update flags may be set, and at least one of them
        int allUpdateOptions = 3;
        // Worked values: 1 gives 1|3 = 3 and is accepted, as are 2 and 3; 4 gives 4|3 = 7, not 3,
        // so it is rejected; -1 gives -1|3 = -1 and is rejected; 0 passes the mask test but fails
        // the second clause.
        if (((updatesToProcess | allUpdateOptions) != allUpdateOptions) || (updatesToProcess == 0)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Built only after all checks pass, so a rejected call creates nothing; it is final
        // because the anonymous runnable below captures it.
        final ServiceHelper services = new ServiceHelper(this);
        // The parameters are declared final so that this anonymous runnable can read them;
        // runInTransaction receives true here, as it does for every method in this class except
        // the markAsMerged and applyAccepted ones.
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        // A new delegate is created inside run, so it exists only while the
                        // transaction executes the runnable and is built on the ServiceHelper made
                        // just above.
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport result;
                        // Passes the arguments through in the same order and with the same values
                        // that were validated, so any rule enforced above holds for the delegate
                        // as well.
                        result = internal.incrementalFileLoadStream(workspaceHandle,
                                delta, excludedComponents, currentShares, includeFileContents, updatesToProcess, syncTimes, monitor);
                        return result;
                    }
                });
        // runInTransaction returns Object, so the cast restores the declared report type; a null
        // result from the delegate comes back as null.
        return (FileAreaUpdateReport) finalResult;
    }

    /**
     * Same checks and transaction flow as incrementalFileLoadStream, including the 1 to 3 range
     * for updatesToProcess; only the delegate call differs, going to incrementalFileLoadStream2 on
     * the internal service.
     */
    public com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport incrementalFileLoadStream2(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.scm.common.dto.IUpdateReport delta,
            final com.ibm.team.scm.common.IComponentHandle[] excludedComponents, final com.ibm.team.filesystem.common.internal.dto.SharePoint[] currentShares,
            final boolean includeFileContents, final int updatesToProcess, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (delta == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (excludedComponents == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (currentShares == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Same mask test as in the first load method: with 3 as the full set, a value of 2 passes
        // while 6 fails because 6|3 is 7.
        int allUpdateOptions = 3;
        if (((updatesToProcess | allUpdateOptions) != allUpdateOptions) || (updatesToProcess == 0)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport result;
                        result = internal.incrementalFileLoadStream2(workspaceHandle,
                                delta, excludedComponents, currentShares, includeFileContents, updatesToProcess, syncTimes, monitor);
                        return result;
                    }
                });
        return (FileAreaUpdateReport) finalResult;
    }

    /**
     * Third load variant with identical argument rules; the transaction runs
     * incrementalFileLoadStream3 on the delegate and the result is cast to FileAreaUpdateReport.
     */
    public com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport incrementalFileLoadStream3(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.scm.common.dto.IUpdateReport delta,
            final com.ibm.team.scm.common.IComponentHandle[] excludedComponents, final com.ibm.team.filesystem.common.internal.dto.SharePoint[] currentShares,
            final boolean includeFileContents, final int updatesToProcess, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (delta == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (excludedComponents == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (currentShares == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // The update flags must lie in 1, 2 or 3; 0 and any value carrying a bit above the two
        // lowest throw before a transaction is opened.
        int allUpdateOptions = 3;
        if (((updatesToProcess | allUpdateOptions) != allUpdateOptions) || (updatesToProcess == 0)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport result;
                        result = internal.incrementalFileLoadStream3(workspaceHandle,
                                delta, excludedComponents, currentShares, includeFileContents, updatesToProcess, syncTimes, monitor);
                        return result;
                    }
                });
        return (FileAreaUpdateReport) finalResult;
    }

    /**
     * Unlike the three earlier load methods this one takes no share points, so there is no share
     * check, and it returns a FileAreaUpdateReport2 from incrementalFileLoadStream4.
     */
    public com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2 incrementalFileLoadStream4(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.scm.common.dto.IUpdateReport delta,
            final com.ibm.team.scm.common.IComponentHandle[] excludedComponents, 
            final boolean includeFileContents, final int updatesToProcess, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (delta == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (excludedComponents == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Flag rule matches the other load methods: 3 is accepted, 8 is rejected because 8|3 gives
        // 11, and 0 is rejected by the explicit zero test.
        int allUpdateOptions = 3;
        if (((updatesToProcess | allUpdateOptions) != allUpdateOptions) || (updatesToProcess == 0)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.FileAreaUpdateReport2 result;
                        result = internal.incrementalFileLoadStream4(workspaceHandle,
                                delta, excludedComponents,  includeFileContents, updatesToProcess, syncTimes, monitor);
                        return result;
                    }
                });
        // The cast targets FileAreaUpdateReport2, matching the local result type declared inside
        // the runnable.
        return (FileAreaUpdateReport2) finalResult;
    }

    /**
     * Checks the context, the component and every entry of deletesToUndo, then runs the internal
     * localChangeUndo in a transaction and returns its LocalChangeUndoReport.
     */
    public com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport localChangeUndo(
            final IContextHandle contextHandle, final com.ibm.team.scm.common.IComponentHandle component,
            final com.ibm.team.scm.common.IVersionableHandle[] deletesToUndo, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        // The context is only tested for null here; unlike the tree and change-summary methods,
        // its type is not restricted to workspace or baseline handles.
        if (contextHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (component == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (deletesToUndo == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Walks the whole array so that a null in any position, for example the last of three,
        // rejects the call; an empty array skips the loop and is accepted.
        for (IVersionableHandle versionable : deletesToUndo) {
            if (versionable == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.LocalChangeUndoReport result;
                        result = internal.localChangeUndo(contextHandle,
                                component, deletesToUndo, syncTimes, monitor);
                        return result;
                    }
                });
        return (LocalChangeUndoReport) finalResult;
    }

    /**
     * Requires a baseline and a file item, but changeSetHandle is not tested, so a null change set
     * reaches the internal getBlame unchanged.
     */
    public com.ibm.team.scm.common.IChangeSetHandle[] getBlame(
            final com.ibm.team.scm.common.IBaselineHandle baselineHandle, final IFileItemHandle fileItemHandle,
            final com.ibm.team.scm.common.IChangeSetHandle changeSetHandle, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (baselineHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (fileItemHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Reached only when both required handles are non-null; the returned change-set array is
        // cast back from the Object the transaction yields.
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.scm.common.IChangeSetHandle[] result;
                        result = internal.getBlame(baselineHandle,
                                fileItemHandle, changeSetHandle, syncTimes, monitor);
                        return result;
                    }
                });
        return (IChangeSetHandle[]) finalResult;
    }

    /**
     * Workspace-based counterpart of getBlame: the workspace, component and file item must be
     * non-null, while changeSetHandle, syncTimes and monitor pass through unchecked.
     */
    public com.ibm.team.scm.common.IChangeSetHandle[] getBlameWS(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.scm.common.IComponentHandle component,
            final IFileItemHandle fileItemHandle, final com.ibm.team.scm.common.IChangeSetHandle changeSetHandle,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (component == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (fileItemHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.scm.common.IChangeSetHandle[] result;
                        // The delegate receives the component in addition to the workspace, which
                        // is why component is tested above while getBlame has no component
                        // argument.
                        result = internal.getBlameWS(workspaceHandle, component,
                                fileItemHandle, changeSetHandle, syncTimes, monitor);
                        return result;
                    }
                });
        return (IChangeSetHandle[]) finalResult;
    }

    /**
     * Rejects a null workspace, a null report array or any null element, then lets the internal
     * interpretConflicts build the logical conflict report inside a transaction.
     */
    public com.ibm.team.filesystem.common.ILogicalConflictReport interpretConflicts(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.scm.common.dto.IItemConflictReport[] itemConflictReports,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (itemConflictReports == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Index-based loop over every report; a two-element array whose second entry is null
        // throws after the first entry has been checked.
        for (int i = 0; i < itemConflictReports.length; ++i) {
            if (itemConflictReports[i] == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.ILogicalConflictReport result;
                        result = internal.interpretConflicts(workspaceHandle,
                                itemConflictReports, syncTimes, monitor);
                        return result;
                    }
                });
        return (ILogicalConflictReport) finalResult;
    }

    /**
     * Needs only a non-null workspace; the internal conflictReport produces the logical conflict
     * report from the workspace, with syncTimes and monitor passed through.
     */
    public com.ibm.team.filesystem.common.ILogicalConflictReport conflictReport(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final ISynchronizationTimes[] syncTimes,
            final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.ILogicalConflictReport result;
                        result = internal.conflictReport(workspaceHandle,
                                syncTimes, monitor);
                        return result;
                    }
                });
        return (ILogicalConflictReport) finalResult;
    }

    /**
     * Passes 5 to checkValidTransaction and false to runInTransaction, differing from the
     * read-type methods above on both values; only the workspace and the changes array reference
     * are tested.
     */
    public com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport markAsMerged(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.filesystem.common.ILogicalChange[] changes,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(5);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Null elements inside changes are not checked at this layer, and an empty array is
        // accepted.
        if (changes == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        // The local variable is named result both here and inside the runnable; the inner one
        // shadows this one only within run.
        Object result = runInTransaction(false,
                new ITransactionRunnable() {
                    @Override
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport result;
                        result = internal.markAsMerged(workspaceHandle,
                                changes, syncTimes, monitor);
                        return result;
                    }
                });
        // Casts the Object from runInTransaction to ConflictResolutionReport; the outer result is
        // only assigned once the transaction call returns.
        return (ConflictResolutionReport) result;
    }

    /**
     * Same checks and transaction values (5 and false) as markAsMerged, with the work done by the
     * internal markAsMerged2.
     */
    public com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport markAsMerged2(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.filesystem.common.ILogicalChange[] changes,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(5);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (changes == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        // Passing false here, as in markAsMerged, is what separates these resolution calls from
        // the true used by the load and query methods.
        Object result = runInTransaction(false,
                new ITransactionRunnable() {
                    @Override
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport result;
                        result = internal.markAsMerged2(workspaceHandle,
                                changes, syncTimes, monitor);
                        return result;
                    }
                });
        return (ConflictResolutionReport) result;
    }

    /**
     * Checks the workspace, the changes array and the resolutions array for null, then applies
     * them through the internal applyAccepted with the same 5 and false values as the markAsMerged
     * methods.
     */
    public com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport applyAccepted(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.filesystem.common.ILogicalChange[] changes,
            final ConflictResolution[] resolutions, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(5);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (changes == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Only the array is tested; the number of resolutions is not compared with the number of
        // changes here, and elements may be null as far as this layer is concerned.
        if (resolutions == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object result = runInTransaction(false,
                new ITransactionRunnable() {
                    @Override
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport result;
                        result = internal.applyAccepted(workspaceHandle,
                                changes, resolutions, syncTimes, monitor);
                        return result;
                    }
                });
        return (ConflictResolutionReport) result;
    }

    /**
     * Identical checks to applyAccepted except that resolutions are ConflictResolution2 entries,
     * forwarded to applyAccepted2.
     */
    public com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport applyAccepted2(
            final com.ibm.team.scm.common.IWorkspaceHandle workspaceHandle, final com.ibm.team.filesystem.common.ILogicalChange[] changes,
            final ConflictResolution2[] resolutions, final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(5);
        if (workspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (changes == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (resolutions == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object result = runInTransaction(false,
                new ITransactionRunnable() {
                    @Override
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.ConflictResolutionReport result;
                        result = internal.applyAccepted2(workspaceHandle,
                                changes, resolutions, syncTimes, monitor);
                        return result;
                    }
                });
        return (ConflictResolutionReport) result;
    }

    /**
     * Builds a LoadTree for the given versionables of one component, seen through a workspace or
     * baseline context, after checking the component, the context type, every versionable and the
     * depth.
     */
    public com.ibm.team.filesystem.common.internal.dto.LoadTree getFileTreeByVersionable(
            final IContextHandle connectionHandle, final com.ibm.team.scm.common.IComponentHandle componentHandle,
            final com.ibm.team.scm.common.IVersionableHandle[] versionableHandles, final int depth, final boolean includeFileContents,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (componentHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // A null connectionHandle fails both instanceof tests, so null is rejected here as well as
        // any context that is neither a workspace nor a baseline handle.
        if (!(connectionHandle instanceof IWorkspaceHandle || connectionHandle instanceof IBaselineHandle)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (versionableHandles == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Each versionable must be non-null; an empty array passes this loop and reaches the
        // delegate.
        for (IVersionableHandle versionable : versionableHandles) {
            if (versionable == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        // accepted depths range from -1 to 1
        if (depth < -1 || depth > 1) {
            // Worked values: depth -1, 0 and 1 reach the transaction, while -2 or 2 throw here
            // before any ServiceHelper is built.
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.LoadTree result;
                        result = internal.getFileTreeByVersionable(connectionHandle,
                                componentHandle, versionableHandles, depth, includeFileContents, syncTimes, monitor);
                        return result;
                    }
                });
        return (LoadTree) finalResult;
    }

    /**
     * Second tree variant with the same context, component, versionable and depth rules,
     * delegating to getFileTreeByVersionable2.
     */
    public com.ibm.team.filesystem.common.internal.dto.LoadTree getFileTreeByVersionable2(
            final IContextHandle connectionHandle, final com.ibm.team.scm.common.IComponentHandle componentHandle,
            final com.ibm.team.scm.common.IVersionableHandle[] versionableHandles, final int depth, final boolean includeFileContents,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (componentHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // The context type check comes after the component check, so with both a null component
        // and a bad context the component failure is the one reported.
        if (!(connectionHandle instanceof IWorkspaceHandle || connectionHandle instanceof IBaselineHandle)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (versionableHandles == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle versionable : versionableHandles) {
            if (versionable == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        if (depth < -1 || depth > 1) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.LoadTree result;
                        result = internal.getFileTreeByVersionable2(connectionHandle,
                                componentHandle, versionableHandles, depth, includeFileContents, syncTimes, monitor);
                        return result;
                    }
                });
        return (LoadTree) finalResult;
    }

    /**
     * Third tree variant; argument order and rules are the same as the first, and the delegate
     * call is getFileTreeByVersionable3.
     */
    public com.ibm.team.filesystem.common.internal.dto.LoadTree getFileTreeByVersionable3(
            final IContextHandle connectionHandle, final com.ibm.team.scm.common.IComponentHandle componentHandle,
            final com.ibm.team.scm.common.IVersionableHandle[] versionableHandles, final int depth, final boolean includeFileContents,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (componentHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (!(connectionHandle instanceof IWorkspaceHandle || connectionHandle instanceof IBaselineHandle)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (versionableHandles == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle versionable : versionableHandles) {
            if (versionable == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        // Depth outside -1 through 1 is refused here, the same bounds as in the other tree
        // methods.
        if (depth < -1 || depth > 1) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.LoadTree result;
                        result = internal.getFileTreeByVersionable3(connectionHandle,
                                componentHandle, versionableHandles, depth, includeFileContents, syncTimes, monitor);
                        return result;
                    }
                });
        return (LoadTree) finalResult;
    }

    /**
     * Fourth tree variant with unchanged validation, forwarding to getFileTreeByVersionable4 and
     * casting the result to LoadTree.
     */
    public com.ibm.team.filesystem.common.internal.dto.LoadTree getFileTreeByVersionable4(
            final IContextHandle connectionHandle, final com.ibm.team.scm.common.IComponentHandle componentHandle,
            final com.ibm.team.scm.common.IVersionableHandle[] versionableHandles, final int depth, final boolean includeFileContents,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (componentHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (!(connectionHandle instanceof IWorkspaceHandle || connectionHandle instanceof IBaselineHandle)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (versionableHandles == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        for (IVersionableHandle versionable : versionableHandles) {
            if (versionable == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        // Same depth bounds, so a caller passing 1 gets through while 3 is rejected with an
        // IllegalArgumentException cause.
        if (depth < -1 || depth > 1) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.LoadTree result;
                        result = internal.getFileTreeByVersionable4(connectionHandle,
                                componentHandle, versionableHandles, depth, includeFileContents, syncTimes, monitor);
                        return result;
                    }
                });
        return (LoadTree) finalResult;
    }

    /**
     * Summarises the given change sets within a workspace or baseline context; the context type
     * and every change-set handle are checked before the internal interpretChanges runs.
     */
    public com.ibm.team.filesystem.common.IChangeSetSummary[] interpretChanges(
            final IContextHandle connectionHandle, final com.ibm.team.scm.common.IChangeSetHandle[] changeSets,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        // A null context fails both instanceof tests, so no separate null check is needed for it
        // to be rejected.
        if (!(connectionHandle instanceof IWorkspaceHandle || connectionHandle instanceof IBaselineHandle)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (changeSets == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Any null change-set handle rejects the whole call; an empty array is accepted and passed
        // on.
        for (IChangeSetHandle changeSet : changeSets) {
            if (changeSet == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.IChangeSetSummary[] result;
                        result = internal.interpretChanges(connectionHandle,
                                changeSets, syncTimes, monitor);
                        return result;
                    }
                });
        return (IChangeSetSummary[]) finalResult;
    }

    /**
     * Same rules as interpretChanges, with the summaries produced by the internal
     * interpretChanges2.
     */
    public com.ibm.team.filesystem.common.IChangeSetSummary[] interpretChanges2(
            final IContextHandle connectionHandle, final com.ibm.team.scm.common.IChangeSetHandle[] changeSets,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (!(connectionHandle instanceof IWorkspaceHandle || connectionHandle instanceof IBaselineHandle)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (changeSets == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        for (IChangeSetHandle changeSet : changeSets) {
            if (changeSet == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.IChangeSetSummary[] result;
                        result = internal.interpretChanges2(connectionHandle,
                                changeSets, syncTimes, monitor);
                        return result;
                    }
                });
        return (IChangeSetSummary[]) finalResult;
    }

    /**
     * Takes a batch of overlap requests, rejects a null array or any null request, and returns the
     * delegate's OverlapResponse array from detectOverlap.
     */
    public com.ibm.team.filesystem.common.internal.dto.OverlapResponse[] detectOverlap(
            final com.ibm.team.filesystem.common.internal.dto.OverlapRequest[] overlapRequests,
            final ISynchronizationTimes[] syncTimes, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        if (overlapRequests == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Requests themselves are only tested for null; their contents are left to the internal
        // service.
        for (OverlapRequest request : overlapRequests) {
            if (request == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.filesystem.common.internal.dto.OverlapResponse[] result;
                        result = internal.detectOverlap(overlapRequests, syncTimes, monitor);
                        return result;
                    }
                });
        return (OverlapResponse[]) finalResult;
    }

    /**
     * Returns component state summaries for a workspace or baseline context; unlike most methods
     * here it takes no syncTimes argument.
     */
    public com.ibm.team.scm.common.dto.IComponentStateSummary[] getComponentStateSummaries(
            final IContextHandle context, final IRepositoryProgressMonitor monitor)
            throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(7);
        // A null context is rejected by this explicit test; the instanceof test below would also
        // reject null, so either check alone catches it.
        if (context == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Any context that is not a workspace or baseline handle, for example another
        // IContextHandle type, throws here.
        if (!(context instanceof IWorkspaceHandle || context instanceof IBaselineHandle)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        final ServiceHelper services = new ServiceHelper(this);
        Object finalResult = runInTransaction(true,
                new ITransactionRunnable() {
                    public Object run() throws TeamRepositoryException {
                        IFilesystemService internal = new FilesystemServiceInternal(services);
                        com.ibm.team.scm.common.dto.IComponentStateSummary[] result;
                        result = internal.getComponentStateSummaries(context, monitor);
                        return result;
                    }
                });
        return (IComponentStateSummary[]) finalResult;
    }

    /**
     * Compares a local and a remote workspace, optionally filtered by component, using 1 for
     * checkValidTransaction, which no other method here passes; remoteRepositoryDescriptor is not
     * tested at this layer.
     */
    public com.ibm.team.filesystem.common.IWorkspaceCompareReport compareWorkspaces(
            final com.ibm.team.scm.common.IWorkspaceHandle localWorkspaceHandle,
            final com.ibm.team.scm.common.IWorkspaceHandle remoteWorkspaceHandle,
            final com.ibm.team.scm.common.internal.dto.RemoteRepoDescriptor remoteRepositoryDescriptor,
            final com.ibm.team.scm.common.IComponentHandle[] componentFilter, final int flags, final IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        checkValidTransaction(1);
        if (localWorkspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        if (remoteWorkspaceHandle == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // Flags are accepted only when WorkspaceComparisonFlags.isValid returns true for them; the
        // flag test runs before the component filter checks.
        if (!WorkspaceComparisonFlags.isValid(flags)) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        // The filter array must be present, though an empty array passes; each of its elements
        // must be non-null.
        if (componentFilter == null) {
            throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
        }
        for (IComponentHandle component : componentFilter) {
            if (component == null) {
                throw new com.ibm.team.repository.common.TeamRepositoryException(new IllegalArgumentException());
            }
        }
        final ServiceHelper services = new ServiceHelper(this);
        // Uses the generic form of ITransactionRunnable, so run returns IWorkspaceCompareReport
        // directly and the cast on the transaction result matches that type.
        return (com.ibm.team.filesystem.common.IWorkspaceCompareReport) runInTransaction(true, new ITransactionRunnable<IWorkspaceCompareReport>() {
            @Override
            public IWorkspaceCompareReport run() throws TeamRepositoryException {
                IFilesystemService impl = new FilesystemServiceInternal(services);
                // Forwards every argument, including the unchecked remoteRepositoryDescriptor and
                // monitor, to the delegate's compareWorkspaces.
                return impl.compareWorkspaces(localWorkspaceHandle, remoteWorkspaceHandle, remoteRepositoryDescriptor, componentFilter, flags, monitor);
            }
        });
    }

    /**
     * The only method here without checkValidTransaction or runInTransaction: it builds a
     * ServiceHelper and delegate directly and returns the delegate's level as an int.
     */
    public int getCompatabilityLevel(IRepositoryProgressMonitor monitor) throws com.ibm.team.repository.common.TeamRepositoryException {
        ServiceHelper services = new ServiceHelper(this);
        // The delegate is created per call, as in the transactional methods, but here it is used
        // outside any transaction.
        IFilesystemService impl = new FilesystemServiceInternal(services);
        return impl.getCompatabilityLevel(monitor);
    }

}
