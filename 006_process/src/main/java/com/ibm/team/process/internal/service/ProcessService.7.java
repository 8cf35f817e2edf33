package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IObjectsResponse;
import com.ibm.team.process.common.advice.IOperationConfigurationInfo;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.CurrentIterationInfo;
import com.ibm.team.process.internal.common.DevelopmentLine;
import com.ibm.team.process.internal.common.InvitationUtils;
import com.ibm.team.process.internal.common.Iteration;
import com.ibm.team.process.internal.common.IterationType;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.TeamArea;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements
        IProcessService, IProcessServerService, IProcessInternalServerService {

    public IServerProcess getServerProcess(IProcessArea processArea) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // The process is always built from the owning project area, so a team area gets its
        // project area's process.
        IProjectArea projectArea = (IProjectArea) itemService.fetchItem(projectAreaHandle, computeProperties(projectAreaHandle));
        IContentService contentService = (IContentService) getService(IContentService.class);
        IContributor contributor = (IContributor)itemService.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
        ILicenseService licenseService = (ILicenseService) getService(ILicenseService.class);
        IQueryService queryService = (IQueryService)getService(IQueryService.class);
        IServerProcess process = new ServerProcess(projectArea, new ServerProcessContext(this, itemService, contentService, licenseService, contributor, getModelCache(), queryService));
        return process;
    }

    public IDevelopmentLine getDevelopmentLine(IProcessArea processArea) throws TeamRepositoryException {
        IDevelopmentLineHandle handle;
        // Any area that is not a team area is cast to a project area. A team area's line comes
        // from its position in the project's hierarchy.
        if (processArea instanceof ITeamArea) {
            IProjectArea projectArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            handle = projectArea.getTeamAreaHierarchy().getDevelopmentLine((ITeamArea)processArea);
        }
        else
            handle = ((IProjectArea)processArea).getProjectDevelopmentLine();
        // Areas without a development line give null instead of a fetch of a null handle.
        if (handle == null)
            return null;
        return (IDevelopmentLine)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
    }

    public IProcessArea findProcessArea(String areaURI, String[] properties) throws TeamRepositoryException {
        try {
            // A malformed URI throws IllegalArgumentException here, which the catch below rethrows
            // as a TeamRepositoryException.
            URI uri = URI.create(areaURI);
            // Only the URI path is split, with "/" as the delimiter. Empty segments from leading
            // or doubled slashes are skipped. For example, "/Proj/TeamA/Sub" gives the project
            // area name "Proj", then team areas TeamA and Sub, walked level by level.
            StringTokenizer projectAreaNameTokens = new StringTokenizer(uri.getPath(), "/"/*NOT NLS*/);
            if (!projectAreaNameTokens.hasMoreTokens())
                return null;
            String projectAreaName = projectAreaNameTokens.nextToken();
            IProjectArea projectArea = getProjectAreaByName(projectAreaName, properties);
            if (projectArea == null) return null;
            // A path with only the project segment resolves to the project area itself.
            if (!projectAreaNameTokens.hasMoreTokens())
                return projectArea;
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            return getTeamArea(hierarchy, hierarchy.getRoots(), projectAreaNameTokens, properties);
        }
        catch (IllegalArgumentException x) {
            throw new TeamRepositoryException(x);
        }
    }

    private IProjectArea getProjectAreaByName(String projectAreaName, String[] properties) throws TeamRepositoryException {
        if (projectAreaName != null) {
            BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
            IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
            query.filter(model.name()._eq(projectAreaName));
            // Only one result is requested. If several project areas share the name, the first one
            // the query returns is used.
            IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, 1);
            List itemHandles = page.getItemHandles();
            if (itemHandles.size() > 0) {
                return (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)itemHandles.get(0), properties);
            }
        }
        return null;
    }

    /**
     * The caller guarantees at least one token remains. Each token is matched only among the
     * children of the area matched by the previous token. The first segment with no match makes
     * the whole lookup return null.
     */
    private ITeamArea getTeamArea(ITeamAreaHierarchy hierarchy, Set potentialRoots, StringTokenizer strippedPathNames, String[] properties) throws TeamRepositoryException {
        String teamAreaName = strippedPathNames.nextToken();
        ITeamArea teamArea = findTeamArea(potentialRoots, teamAreaName, properties);
        if (teamArea != null) {
            if (!strippedPathNames.hasMoreElements()) return teamArea;
            return getTeamArea(hierarchy, hierarchy.getChildren(teamArea), strippedPathNames, properties);
        }
        return null;
    }

    private ITeamArea findTeamArea(Set potentialTeamAreas, String teamAreaName, String[] properties) throws TeamRepositoryException {
        ITeamAreaHandle[] areaHandles = (ITeamAreaHandle[])potentialTeamAreas.toArray(new ITeamAreaHandle[potentialTeamAreas.size()]);
        IItemServiceIterator resolvedAreaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), areaHandles, properties);
        while (resolvedAreaIterator.hasNext()) {
            ITeamArea teamArea = (ITeamArea)resolvedAreaIterator.next();
            // Names are compared exactly, so matching is case-sensitive. Null entries from the
            // fetch are skipped, and the first sibling with the name wins.
            if (teamArea != null && teamAreaName.equals(teamArea.getName()))
                return teamArea;
        }
        return null;
    }

    /**
     * The handle is ignored, and every fetch through this method loads the complete item.
     */
    private String[] computeProperties(IItemHandle handle) {
        return IRepositoryItemService.COMPLETE;
    }

    private String[] computeProperties(IItem item) {
        return IRepositoryItemService.COMPLETE;
    }

    public IItemsResponse initializeProjectArea(IProjectArea area, IOperationConfigurationInfo source) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea)itemService.fetchItem(area.getItemHandle(), IRepositoryItemService.COMPLETE);
        // A second initialization is rejected. The exception carries the freshly fetched project
        // area.
        if (projectArea.isInitialized()) {
            StaleDataException exception = new StaleDataException(Messages.getClientString("ProcessService.80")); 
            exception.setData(projectArea);
            throw exception;
        }
        IServerProcess serverProcess = getServerProcess(projectArea);
        if (source != null) {
            serverProcess.validateInitializationSource(source);
        }
        InitializeProjectAreaOperation operation = new InitializeProjectAreaOperation(projectArea, this);
        IOperationReport report = serverProcess.executeInitializer(operation);
        // The initializer may have saved changes, so the item is fetched again. This way the
        // client receives the saved state, not the copy from before the operation.
        projectArea = (IProjectArea)itemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);

        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        response.setClientItems(new IItem[] { projectArea });
        return response;
    }

    public IItemsResponse acceptTeamInvitation(ITeamArea area) throws TeamRepositoryException {
        ITeamArea teamArea = (ITeamArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(area.getItemHandle(), IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = getServerProcess(teamArea);
        IOperationReport report = serverProcess.adviseAndExecute(new AcceptTeamInvitationOperation(teamArea));
        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);
        return response;
    }

    public IObjectsResponse generateTeamInvitation(String subject,
            String text, String cc,
            IContributorHandle[] recipientHandles, IProcessAreaHandle area)
            throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IContributor sender = (IContributor) service.fetchItem(getAuthenticatedContributor(), IRepositoryItemService.COMPLETE);
        IProcessArea processArea = null;
        try {
            processArea = (IProcessArea) service.fetchItem(area, IRepositoryItemService.COMPLETE);
        } catch (PermissionDeniedException e) {
            throw new PermissionDeniedException(Messages.getClientString("ProcessService.164")); //$NON-NLS-1$
        }
        
        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        IOperationReport report = null;
        GenerateTeamInvitationOperation operation = new GenerateTeamInvitationOperation(
                processArea, subject, text, cc, recipientHandles, sender, this);
        IServerProcess serverProcess = getServerProcess(processArea);
        report = serverProcess.adviseAndExecute(operation);
        response.setOperationReport(report);
        return response;
    }

    protected String createInvitationBody(IContributor newTeamMember,
            IProcessArea processArea) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProjectArea projectArea = (IProjectArea) service.fetchItem(processArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        List teamAreaList = null;
        // For a project area the list stays null. For a team area it holds the team and all of its
        // ancestors.
        if (processArea instanceof ITeamArea) {
            // in case of a teamArea include all parents in the email
            ITeamArea teamArea = (ITeamArea) processArea;
            teamAreaList = createTeamAreaList(teamArea, projectArea);
        }
        String invitation = InvitationUtils.generateInvitationContent(
                newTeamMember, teamAreaList, projectArea,
                getPublicRepositoryURL());
        return invitation;
    }

    private List createTeamAreaList(ITeamArea teamArea, IProjectArea projectArea)
            throws TeamRepositoryException {
        List teamAreas = new ArrayList();
        // The list starts with the given team and then gains each parent in turn, ending at a root
        // team area.
        teamAreas.add(teamArea);
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // collect parents
        ITeamAreaHierarchy teamAreaHierarchy = projectArea
                .getTeamAreaHierarchy();
        ITeamAreaHandle parentHandle = teamAreaHierarchy.getParent(teamArea);
        while (parentHandle != null) {
            teamArea = (ITeamArea) service.fetchItem(parentHandle,
                    IRepositoryItemService.COMPLETE);
            teamAreas.add(teamArea);
            parentHandle = teamAreaHierarchy.getParent(teamArea);
        }
        return teamAreas;
    }

    public IObjectsResponse archiveProcessItem(final IProcessItem processItem) throws TeamRepositoryException {
        // The whole cascade and the save run inside runInTransaction. A failure anywhere in the
        // traversal stops the call before anything is saved.
        return (IObjectsResponse) runInTransaction(false, new ITransactionRunnable() {
            public Object run() throws TeamRepositoryException {
                return doArchiveProcessItem(processItem);
            }
        });
    }

    protected Object doArchiveProcessItem(IProcessItem processItem)
            throws TeamRepositoryException, ProcessDataValidationException {
        // The archive helpers only collect modified working copies here. Everything is saved
        // together in one call below. An item of none of the listed kinds leads to a save of an
        // empty array.
        List /*<IProcessItem>*/ itemsToSave = new ArrayList();
        if (processItem instanceof IProcessArea) {
            archiveProcessArea((IProcessArea)processItem, itemsToSave);
        } else if (processItem instanceof IDevelopmentLine) {
            archiveDevelopmentLine((IDevelopmentLine)processItem, itemsToSave);
        } else if (processItem instanceof IIteration) {
            archiveIteration((IIteration)processItem, itemsToSave);
        } else if (processItem instanceof IIterationType) {
            // An iteration type is archived through its handle, so it is fetched again before its
            // working copy is changed.
            archiveIterationType((IIterationTypeHandle)processItem, itemsToSave);
        } 

        IItemsResponse saveResponse = saveProcessItems((IProcessItem[])itemsToSave.toArray(new IProcessItem[itemsToSave.size()]));
        IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();
        changeReport.addUpdated(saveResponse.getClientItems());
        
        IObjectsResponse response = ProcessCommon.createObjectsResponse();
        response.setClientObjects(new Object[] { changeReport });
        response.setOperationReport(saveResponse.getOperationReport());
        return response;
    }
    
    private void archiveDevelopmentLine(IDevelopmentLineHandle handle, List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        DevelopmentLine line = (DevelopmentLine)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
        // The fetched item is not modified directly. Only its working copy is flagged and queued
        // for saving.
        line = (DevelopmentLine)line.getWorkingCopy();
        line.setArchived(true);
        itemsToSave.add(line);
        // The permission-aware fetch reports missing and denied items separately instead of
        // failing on the first one.
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(line.getIterations(), IRepositoryItemService.COMPLETE);
        // Missing iterations are checked before denied ones, so a line with both reports stale
        // data. Either error aborts the archive before anything is saved.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.81")); 
        } else if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.165"), line.getLabel())); //$NON-NLS-1$
        }
        List children = fetchResult.getRetrievedItems();
        for (Iterator iter = children.iterator(); iter.hasNext();) {
            IIteration  child = (IIteration)iter.next();
            // Iterations are archived depth-first. Each one also archives its own child
            // iterations.
            archiveIteration(child, itemsToSave);
        }
    }

    private void archiveIteration(IIteration iter, List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        Iteration iteration = (Iteration)iter.getWorkingCopy();
        iteration.setArchived(true);
        itemsToSave.add(iteration);
        IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(iteration.getChildren(), IRepositoryItemService.COMPLETE);
        // Same rule as for development lines: a missing child reports stale data, and an
        // unreadable child reports a permission error naming this iteration.
        if (fetchResult.getNotFoundItems().size() > 0) {
            throw new StaleDataException(Messages.getClientString("ProcessService.82")); 
        } else if (fetchResult.getPermissionDeniedItems().size() > 0) {
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.166"), iteration.getLabel())); //$NON-NLS-1$
        }
        List children = fetchResult.getRetrievedItems();
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            IIteration child = (IIteration) iterator.next();
            archiveIteration(child, itemsToSave);
        }
    }

    private void archiveProcessArea(IProcessArea processArea,
            List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        ITeamAreaHierarchy hierarchy;
        Set childTeamAreaHandles;
        // Archiving a project area cascades to its development lines, its iteration types and
        // every team area, starting from the hierarchy roots.
        if (processArea instanceof IProjectArea) {
            ProjectArea projectArea = (ProjectArea)processArea.getWorkingCopy();
            projectArea.setArchived(true);
            itemsToSave.add(projectArea);
            // archive development lines
            IDevelopmentLineHandle[] developmentLines = projectArea.getDevelopmentLines();
            for (int i = 0; i < developmentLines.length; i++) {
                archiveDevelopmentLine(developmentLines[i], itemsToSave);
            }
            IIterationTypeHandle[] iterationTypes = projectArea.getIterationTypes();
            for (int i = 0; i < iterationTypes.length; i++) {
                archiveIterationType(iterationTypes[i], itemsToSave);
            }
            hierarchy = projectArea.getTeamAreaHierarchy();
            childTeamAreaHandles = hierarchy.getRoots();
        } else {
            TeamArea teamArea = (TeamArea)processArea.getWorkingCopy();
            teamArea.setArchived(true);
            itemsToSave.add(teamArea);
            // The hierarchy lives on the project area, so it is fetched to find this team's
            // children. Development lines and iteration types are left as they are.
            IProjectArea projectArea = (IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            hierarchy = projectArea.getTeamAreaHierarchy();
            childTeamAreaHandles = hierarchy.getChildren(teamArea);
        }
        
        archiveTeamAreas(childTeamAreaHandles, hierarchy, itemsToSave);
    }

    private void archiveIterationType(IIterationTypeHandle handle, List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        IterationType type = (IterationType) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE).getWorkingCopy();
        type.setArchived(true);
        itemsToSave.add(type);
    }

    private void archiveTeamAreas(Set childTeamAreaHandles,
            ITeamAreaHierarchy parentHierarchy, List /*<IProcessItem>*/ itemsToSave) throws TeamRepositoryException {
        for (Iterator iter = childTeamAreaHandles.iterator(); iter.hasNext();) {
            // Each child is fetched in full and its working copy is flagged before the recursion
            // descends. Parents therefore precede their children in the save list.
            TeamArea teamArea = (TeamArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle)iter.next(), IRepositoryItemService.COMPLETE).getWorkingCopy();
            teamArea.setArchived(true);
            itemsToSave.add(teamArea);
            ITeamAreaHierarchy hierarchy;
            hierarchy = parentHierarchy;
            // The same hierarchy object is passed down unchanged, since every team area of a
            // project shares it.
            archiveTeamAreas(hierarchy.getChildren(teamArea), hierarchy, itemsToSave);
        }
    }

    public IIteration[] getCurrentIterations(IDevelopmentLineHandle handle) throws TeamRepositoryException {
        // The result is empty when the handle is null or the line has no current iteration. The
        // capacity of 3 is only a sizing hint.
        List currents = new ArrayList(3);
        if (handle != null) {
            IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
            IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
            IIterationHandle currentIteration = line.getCurrentIteration();
            if (currentIteration != null) {
                IIteration iteration = (IIteration) service.fetchItem(currentIteration, IRepositoryItemService.COMPLETE);
                while (iteration != null) {
                    // Each fetched iteration is inserted at the front, so the array runs from the
                    // top-level ancestor down to the current iteration. For example, a current
                    // iteration M1 whose parent is Release 1 yields [Release 1, M1].
                    currents.add(0, iteration);
                    IIterationHandle parentHandle = iteration.getParent();
                    iteration = parentHandle == null ? null : (IIteration) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
                }
            }
        }
        return (IIteration[]) currents.toArray(new IIteration[currents.size()]);
    }

    public CurrentIterationInfo[] getCurrentIterationsInfo(IDevelopmentLineHandle handle) throws TeamRepositoryException {
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(handle, IRepositoryItemService.COMPLETE);
        List infos = new ArrayList();
        IIterationHandle iterationHandle = line.getCurrentIteration();
        while (iterationHandle != null) {
            IIteration iteration = (IIteration) service.fetchItem(iterationHandle, IRepositoryItemService.COMPLETE);
            // A parent chain that points at an item the fetch cannot return fails the whole call
            // rather than giving back a partial chain.
            if (iteration == null) {
                throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.83"), line.getId()));
            }
            CurrentIterationInfo iterationInfo = ProcessPackage.eINSTANCE.getProcessFactory().createCurrentIterationInfo();
            iterationInfo.setIteration(iteration);
            // The entry is prepended for the same reason as in getCurrentIterations: the outermost
            // parent comes first and the current iteration comes last.
            infos.add(0, iterationInfo);
            IIterationTypeHandle typeHandle = iteration.getIterationType();
            // The iteration type is optional. Entries without one, or whose type fetch gives null,
            // keep no type.
            if (typeHandle != null) {
                IIterationType type = (IIterationType)service.fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
                if (type != null) {
                    iterationInfo.setIterationType(type);
                }
            }
            iterationHandle = iteration.getParent();
        }
        return (CurrentIterationInfo[]) infos.toArray(new CurrentIterationInfo[infos.size()]);
    }

}
