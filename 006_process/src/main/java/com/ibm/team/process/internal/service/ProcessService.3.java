package com.ibm.team.process.internal.service;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IProcessReport;
import com.ibm.team.process.common.advice.IReportInfo;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.advice.AdvicePackage;
import com.ibm.team.process.internal.common.advice.OperationReport;
import com.ibm.team.process.internal.common.advice.ProcessReport;
import com.ibm.team.process.internal.common.advice.ReportInfo;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IProcessInternalServerService {
    
    /**
     * This method updates the user context of the project area of each saved
     * process area.  If the item in question is a project area, that project area
     * is used; otherwise its project area is fetched.  For a project area that is
     * not public, the context users are determined from the project area's read
     * access list and/or its members.
     * 
     * @param savedItems  - a list of process items for which the user context should be
     *   updated. 
     * @throws TeamRepositoryException
     */
    protected void updateUserContexts(IProcessItem[] savedItems) throws TeamRepositoryException {
        IContextManagerService contextService = (IContextManagerService) getService(IContextManagerService.class);
        IInternalContextManagerService internalContextService = (IInternalContextManagerService) getService(IInternalContextManagerService.class);
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ItemHandleAwareHashSet affectedProjectAreas = new ItemHandleAwareHashSet();
        for (int i = 0; i < savedItems.length; i++) {
            IProcessItem processItem = (IProcessItem) savedItems[i];
            if (processItem instanceof IProcessArea) {
                ProjectArea projectArea;
                if (processItem instanceof IProjectArea) {
                    projectArea = (ProjectArea) processItem;
                } else {
                    projectArea = (ProjectArea) itemService.fetchItem(((IProcessArea) processItem).getProjectArea(), IRepositoryItemService.COMPLETE);
                }
                // add() returns false for a project area already handled, so each project area is
                // recomputed once per call even when several of its team areas are saved together.
                // Public project areas are skipped entirely, so their context is neither added to
                // nor trimmed.
                if (affectedProjectAreas.add(projectArea)
                        && !projectArea.isInternalPublic()) {
                    UUID contextId = projectArea.getItemId();
                    ItemHandleAwareHashSet currentUsers = new ItemHandleAwareHashSet();
                    // The access list and member visibility can both be on, and then the user set
                    // is their union. If neither is on, currentUsers stays empty and every
                    // previous user of the context is removed.
                    if (projectArea.isInternalVisibleToAccessList()) {
                        IReadAccessListHandle accessListHandle = projectArea.getReadAccessList();
                        // get users from read access list
                        if (accessListHandle != null) {
                            IReadAccessList accessList = (IReadAccessList) itemService.fetchItem(accessListHandle, IRepositoryItemService.COMPLETE);
                            IContributorHandle[] handles = accessList.getContributors();
                            for (int j = 0; j < handles.length; j++) {
                                currentUsers.add(handles[j]);
                            }
                        }
                    }
                    if (projectArea.isInternalVisibleToMembers()) {
                        // now get the users from project members list
                        IContributorHandle[] handles = findUsersInProject(projectArea);
                        for (int j = 0; j < handles.length; j++) {
                            currentUsers.add(handles[j]);
                        }
                    }
                    // now we have a list of users to update and its the "after" set 
                    // for the transaction.  Now get the "before" set.
                    IContributorHandle[] previousUsers = contextService.fetchMembersInContext(contextId);
                    List<IContributorHandle> added = new ArrayList<IContributorHandle>();
                    List<IContributorHandle> removed = new ArrayList<IContributorHandle>();
                    for (int j = 0; j < previousUsers.length; j++) {
                        IContributorHandle beforeHandle = previousUsers[j];
                        // remove() serves both as the membership test and as the set difference. A
                        // previous user still present is dropped from currentUsers, and one that
                        // is absent goes to removed. After this loop, currentUsers holds only
                        // users that are new to the context.
                        if (!currentUsers.remove(beforeHandle)) {
                            // when did this become false?  When it was in the before
                            // set but not in the after set, implying that the user was removed
                            removed.add(beforeHandle);
                        }
                    }
                    // at this point we have done a set difference on "after" - "before"
                    // and the results should have items in the after set that are to be
                    // added to the context
                    added.addAll(currentUsers);
                    // now add the users and remove the users.
                    if (added.size() > 0) {
                        internalContextService.addUsersToContext((IContributorHandle[]) added.toArray(new IContributorHandle[added.size()]), contextId);
                    }
                    if (removed.size() > 0) {
                        internalContextService.removeUsersFromContext((IContributorHandle[]) removed.toArray(new IContributorHandle[removed.size()]), contextId);
                    }
                }
            }
        }
    }

    /**
     * This method computes the set of users that are members of a project.
     * This is used for setting up permissions when a project run in internal 
     * and "visible to members".
     * 
     * @param projectAreaHandle - a project area handle that describes which 
     * project whose membership is used to calculate the user set.
     * @return - an array of contributor handles of the users that are associated
     * with a project.  This list includes members and administrators.
     * @throws TeamRepositoryException
     */
    private IContributorHandle[] findUsersInProject(IProjectAreaHandle projectAreaHandle) throws TeamRepositoryException {
        // The set keeps each contributor once, even if they are a member or administrator in
        // several areas.
        ItemHandleAwareHashSet contributors = new ItemHandleAwareHashSet();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = null;
        try {
            projectArea = (IProjectArea) itemService.fetchItem(
                    projectAreaHandle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
            // The lookup failure is re-raised with a client message in place of the original one.
            throw new ItemNotFoundException(
                    Messages
                            .getClientString("ProcessService.160")); //$NON-NLS-1$
        } catch (PermissionDeniedException e) {
            throw new PermissionDeniedException(
                    Messages
                            .getClientString("ProcessService.161")); //$NON-NLS-1$
        }

        // now creat a set of the users visible to the project area.
        // first the members of the project area
        IContributorHandle[] members = projectArea.getMembers();
        for (int i = 0; i < members.length; i++) {
            contributors.add(members[i]);
        }
        // now the administrators
        members = projectArea.getAdministrators();
        for (int i = 0; i < members.length; i++) {
            contributors.add(members[i]);
        }
        // now the members and administrators of all the team area under
        // the project area.
        List teamAreaHandles = projectArea.getTeamAreas();
        
        IFetchResult fetchResult = itemService.fetchItemsPermissionAware((IItemHandle[]) teamAreaHandles.toArray(new IItemHandle[teamAreaHandles.size()]), IRepositoryItemService.COMPLETE);
        // Any team area the caller cannot read fails the whole computation rather than returning a
        // partial user set.
        if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.162"), projectArea.getName()));
        }
        List teamAreas= fetchResult.getRetrievedItems();
        for (Iterator iterator = teamAreas.iterator(); iterator.hasNext();) {
            ITeamArea teamArea = (ITeamArea) iterator.next();
            members = teamArea.getMembers();
            for (int i = 0; i < members.length; i++) {
                contributors.add(members[i]);
            }
            members = teamArea.getAdministrators();
            for (int i = 0; i < members.length; i++) {
                contributors.add(members[i]);
            }
        }
        return (IContributorHandle[]) contributors
                .toArray(new IContributorHandle[contributors.size()]);
    }

    /**
     * Linear search by item id. Returns null when no item matches.
     */
    private IItem findItem(IItemHandle handle, IItem[] fullItems) {
        for (int i = 0; i < fullItems.length; i++) {
            IItem processItem = fullItems[i];
            if (handle.sameItemId(processItem)) {
                return processItem;
            }
        }
        return null;
    }

    /**
     * Same search as above over a list. Null when absent.
     */
    private IItem findItem(IItemHandle handle, List fullItems) {
        for (Iterator iterator = fullItems.iterator(); iterator.hasNext();) {
            IItem processItem = (IItem) iterator.next();
            if (handle.sameItemId(processItem)) {
                return processItem;
            }
        }
        return null;
    }

    private IProcessItem[] reorderItems(List savedItems, IProcessItem[] requestedItems) {
        // The array is sized for whichever is longer. For example, 2 requested and 3 saved items
        // give length 3. Slots 0 and 1 are filled by item-id match, and slot 2 is
        // savedItems.get(2).
        IProcessItem[] ordered = new IProcessItem[Math.max(savedItems.size(), requestedItems.length)];
        for (int i = 0; i < requestedItems.length; i++) {
            IProcessItem requested = requestedItems[i];
            // A requested item with no saved counterpart keeps its own slot unchanged.
            IProcessItem matching = requested;
            for (Iterator iterator = savedItems.iterator(); iterator.hasNext();) {
                IProcessItem saved = (IProcessItem) iterator.next();
                if (requested.sameItemId(saved)) {
                    matching = saved;
                    break;
                }
            }
            ordered[i] = matching;
        }
        // Saved items at positions past the requested count are copied in their list order.
        if (savedItems.size() > requestedItems.length ) {
        	for (int i = requestedItems.length; i < savedItems.size(); i++) {
        		ordered[i] = (IProcessItem) savedItems.get(i);
        	}
        	return ordered;
        }
        return ordered;
    }

    protected IItemsResponse executeProcessItemSaveOperation(
    IProcessItemSaveOperation saveOperation, boolean forceOverride, boolean ignoreLicenseValidation) throws
            TeamRepositoryException, ProcessDataValidationException, TeamOperationCanceledException {
        IItemsResponse response = ProcessCommon.createItemsResponse();
		IProcessArea processArea = saveOperation.getProcessArea();
        IProcessItem[] saved;
        OperationReport report = null;
        
        // first execute the operation.
        try {
            // The operation is advised and run under the process of its own process area. Any veto
            // surfaces as one of the exceptions caught below.
            report = (OperationReport) getServerProcess(processArea).adviseAndExecute((AdvisableOperation)saveOperation);
            response.setOperationReport(report);
            // The operation is read for its saved items only after a successful run.
            saved = saveOperation.getSavedItems();
        } catch (TeamOperationCanceledException e) {
            // if we encounter a TeamOperationCanceledException,
            // check to see if we are overriding it administratively
            saved = overrideProcess(saveOperation, response, forceOverride, ignoreLicenseValidation, e);
            // A null result means the override was not granted, and the original exception
            // propagates.
            if (saved == null)
                throw e;
        } catch (PermissionDeniedException e) {
            // if we encounter a PermissionDeniedException,
            // check to see if we are overriding it administratively
            saved = overrideProcess(saveOperation, response, forceOverride, ignoreLicenseValidation, e);
            if (saved == null)
                throw e;
        } catch (IllegalArgumentException e) {
        	// An IllegalArgumentException carries no report, so null is passed and an override can
        	// only happen when forceOverride is set.
        	saved = overrideProcess(saveOperation, response, forceOverride, ignoreLicenseValidation, null);
        	if (saved == null)
        		throw e;
        }
        
        // finally, set the items for the response
        response.setClientItems(saved);
        return response;
    }
    
    private IProcessItem[] overrideProcess(IProcessItemSaveOperation saveOperation, IItemsResponse response, boolean forceOverride, boolean ignoreLicenseValidation, TeamRepositoryException exception) 
    throws ProcessDataValidationException, TeamRepositoryException, TeamOperationCanceledException {
        IProcessArea processArea = saveOperation.getProcessArea();
        try {
            // The caller must administer the process area or one of its ancestors, or else hold
            // JazzProjectAdmins. A failed assertPermission throws PermissionDeniedException, which
            // is caught below and turned into null.
            if (!isProcessAreaAdministrator(processArea))
                ((IPermissionService) getService(IPermissionService.class)).assertPermission("JazzProjectAdmins"); //$NON-NLS-1$
                
            OperationReport report = null;
            if (exception instanceof TeamOperationCanceledException) {
                report = (OperationReport) ((TeamOperationCanceledException) exception).getReport();
            } else if (exception instanceof PermissionDeniedException) {
                Object reportData = ((PermissionDeniedException) exception).getProcessReportData();
                if (reportData instanceof OperationReport)
                    report = (OperationReport) reportData;
            }
            
            boolean allowOverride = false;
            if (forceOverride) {
                allowOverride = true;
            } else if (report != null) {
                IReportInfo[] infos = report.getInfos();
                // Without forceOverride, an override is allowed only when the single reported
                // problem is the permission-denied info. Any other or additional info blocks it.
                allowOverride = infos.length == 1 && infos[0].getIdentifier().equals("com.ibm.team.process.internal.permissionDenied"); //$NON-NLS-1$
            }
            
            if (allowOverride) {
                // The report is only null here on the forced path when the failure produced no
                // report. This branch casts the operation to ProjectAreaSaveOperation, so it
                // requires that operation type.
                if (report == null) {
                    report = (OperationReport) AdvicePackage.eINSTANCE.getAdviceFactory().createOperationReport();
                    ProjectAreaSaveOperation operation = (ProjectAreaSaveOperation) saveOperation;
                    report.setOperation(operation);
                    report.setName(Messages.getClientString("ProcessService.24")); //$NON-NLS-1$
                    report.setIdentifier(operation.getOperationIdentifier());
                    report.setMode(3);
                    report.setStartTime(System.currentTimeMillis());
                    report.setComplete(true);
                    report.setWasRun(true);
                } else
                    reduceSeverity(report);
                
                // now add a report info indicating that the admin override was granted
                ReportInfo overrideInfo = (ReportInfo) AdvicePackage.eINSTANCE.getAdviceFactory().createReportInfo();
                overrideInfo.setDescription(Messages.getClientString("ProcessService.25")); //$NON-NLS-1$
                overrideInfo.setSummary(Messages.getClientString("ProcessService.26")); //$NON-NLS-1$
                // This is the same severity that reduceSeverity assigns in place of 4, so the
                // override shows at the level of the downgraded problems.
                overrideInfo.setSeverity(2);
                overrideInfo.setIdentifier("com.ibm.team.process.service.administrativeOverride"); //$NON-NLS-1$
                report.addInfos(new IReportInfo[] { overrideInfo });
                report.setSeverity(2);
                response.setOperationReport(report);
                IProcessItem[] saved = saveOperation.getSavedItems();
                // If the operation saved nothing before failing, each requested item is saved on
                // its own. Each save runs in its own transaction, so items saved before a null
                // result stay saved even though null is returned.
                if (saved.length == 0) {
                    List saveList = new ArrayList();
                    IProcessItem[] items = saveOperation.getItems();
                    for (int i = 0; i < items.length; i++) {
                        IProcessItem item = doSaveProcessItem(items[i], ignoreLicenseValidation);
                        if (item == null)
                            return null;
                        else
                            saveList.add(item);
                    }
                    return (IProcessItem[]) saveList.toArray(new IProcessItem[saveList.size()]);
                }
                return saved;
            } else
                return null;
        } catch (PermissionDeniedException e) {
            return null;
        }
    }
    
    private boolean isProcessAreaAdministrator(IProcessArea processArea) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Only the hierarchy and the administrators are fetched, which is all the admin check and
        // the walk up the team tree need.
        IProjectArea projectArea = (IProjectArea) service.fetchItem(projectAreaHandle, new String[] {
                ProcessCommon.getPropertyName(IProjectArea.class, "teamAreaHierarchy"), //$NON-NLS-1$
                ProcessCommon.getPropertyName(IProjectArea.class, "administrators") }); //$NON-NLS-1$
        if (internalIsAdministrator(projectArea)) {
            return true;
        } else {
            // The process area is the project area itself, so there is no team hierarchy to walk.
            if (processArea.sameItemId(projectArea))
                return false;
            
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            ITeamArea previous = (ITeamArea) service.fetchItem(processArea, IRepositoryItemService.COMPLETE);
            return isProcessAreaAdministrator(previous, hierarchy);
        }
    }
    
    /**
     * Walks up the team area hierarchy one parent at a time. It stops at the first team area that
     * lists the caller as an administrator, or returns false at a top-level team area.
     */
    private boolean isProcessAreaAdministrator(ITeamArea teamArea, ITeamAreaHierarchy hierarchy) throws TeamRepositoryException {
        if (internalIsAdministrator(teamArea)) {
            return true;
        } else {
            ITeamAreaHandle parentHandle = hierarchy.getParent(teamArea);
            if (parentHandle != null) {
                IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
                // Only the administrators property is fetched, since that is all the next level
                // checks.
                ITeamArea parent = (ITeamArea) service.fetchItem(parentHandle, new String[] {
                        ProcessCommon.getPropertyName(ITeamArea.class, "administrators") }); //$NON-NLS-1$
                return isProcessAreaAdministrator(parent, hierarchy);
            } else {
                return false;
            }
        }
    }
    
    private boolean internalIsAdministrator(IProcessArea processArea) {
        // Matching is by item id against the authenticated contributor.
        IContributorHandle callerHandel = getAuthenticatedContributor();
        IContributorHandle[] handles = processArea.getAdministrators();
        // A null administrator array counts as having no administrators.
        if (handles != null) {
            for (int i = 0; i < handles.length; i++) {
                IContributorHandle handle = handles[i];
                if (handle.sameItemId(callerHandel)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }
    
    // downgrades error severities to warnings, recursively through nested reports
    private void reduceSeverity(ProcessReport report) {
        // Only severity 4 is lowered. All other values are left as they are, here and for each
        // info.
        if (report.getSeverity() == 4)
            report.setSeverity(2);
        
        IReportInfo[] infos = report.getInfos();
        for (int i = 0; i < infos.length; i++) {
            ReportInfo reportInfo = (ReportInfo) infos[i];
            if (reportInfo.getSeverity() == 4)
                reportInfo.setSeverity(2);
        }
        
        // Nested reports are processed recursively, so the whole tree is downgraded.
        IProcessReport[] nestedReports = report.getNestedReports();
        for (int i = 0; i < nestedReports.length; i++) {
            reduceSeverity((ProcessReport) nestedReports[i]);
        }
    }

    protected IProcessItem doSaveProcessItem(IProcessItem newItem, boolean ignoreLicenseValidation)
            throws ProcessDataValidationException, TeamRepositoryException {
        // Both returned states go to generateNotifications after the transaction has returned. The
        // second element is the one handed back as the saved item.
        IProcessItem[] itemStates = transactionalSaveProcessItem(newItem, ignoreLicenseValidation);
        generateNotifications(itemStates[0], itemStates[1]);
        return itemStates[1];
    }

    private IProcessItem[] transactionalSaveProcessItem(final IProcessItem newItem, final boolean ignoreLicenseValidation) throws TeamRepositoryException {
        return (IProcessItem[]) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return doTransactionalSaveProcessItem(newItem,ignoreLicenseValidation);
            }
        });
    }
}
