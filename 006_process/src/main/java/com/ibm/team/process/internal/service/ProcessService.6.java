package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IItemChangeReport;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.internal.common.query.BaseProcessDefinitionQueryModel;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IProcessInternalServerService {

    /**
     * Fetches the item, checks the permission for its type, then runs the type-specific delete, so
     * a failed permission check leaves the repository unchanged. Each case casts to the item type
     * its helper deletes. Process definitions need "JazzProjectAdmins"; the other checked types
     * need "JazzAdmins". A type with no case returns an empty report.
     */
    protected Object doDeleteProcessItem(IProcessItemHandle processItemHandle, boolean recursively) throws TeamRepositoryException, PermissionDeniedException {
        final IItemChangeReport changeReport = ProcessCommon.createItemChangeReport();

        IProcessItem processItem = (IProcessItem) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processItemHandle, IRepositoryItemService.COMPLETE);
        switch (processItem.getProcessItemType()) {
        case 8:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.71"));
            deleteAttachment((IProcessAttachment) processItem, recursively, changeReport);
            break;
        case 5:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.69"));
            deleteDevelopmentLine((IDevelopmentLine) processItem, recursively, changeReport);
            break;
        case 6:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.70"));
            deleteIteration((IIteration) processItem, recursively, changeReport);
            break;

        case 1:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.66"));
            deleteProjectArea((IProjectArea) processItem, recursively, changeReport);
            break;
        case 10:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.205"));
            deleteProjectLink((IProjectLink) processItem, recursively, changeReport);
            break;

        case 3:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.68"));
            deleteProcessDefinition((IProcessDefinition) processItem, recursively, changeReport);
            break;

        case 2:
            ((IPermissionService) getService(IPermissionService.class)).assertPermissionWithMessage("JazzAdmins", Messages.getClientString("ProcessService.67"));
            deleteTeamArea((ITeamArea) processItem, recursively, changeReport);
            break;

        // This type is deleted directly, with no cascade and no unlinking from other items.
        case 4:
            ((IRepositoryItemService) getService(IRepositoryItemService.class)).deleteItem(processItemHandle);
            changeReport.addDeleted(processItem);
            break;
        }
        return changeReport;
    }

    /**
     * Unlinks the attachment from its container before deleting it, so the saved container never
     * lists a deleted attachment. An attachment with no container is only deleted.
     */
    private void deleteAttachment(IProcessAttachment attachment, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {

        final IProcessContainerHandle containerHandle = attachment.getProcessContainer();
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        if (containerHandle != null) {
            IProcessContainer container = (IProcessContainer) service.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
            container = (IProcessContainer) container.getWorkingCopy();
            container.removeAttachment(attachment);
            changeReport.addUpdated(service.saveItem(container));
        }

        // delete the attachment
        changeReport.addDeleted(attachment);
        service.deleteItem(attachment);
    }

    /**
     * Same order as for attachments: the owning project area drops the link and is saved first,
     * then the link is deleted.
     */
    private void deleteProjectLink(IProjectLink link, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {

        final IProjectAreaHandle projectHandle = link.getProjectArea();
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        if (projectHandle != null) {
            IProjectArea projectArea = (IProjectArea) service.fetchItem(projectHandle, IRepositoryItemService.COMPLETE);
            projectArea = (IProjectArea) projectArea.getWorkingCopy();
            projectArea.removeProjectLink(link);
            changeReport.addUpdated(service.saveItem(projectArea));

        }

        // delete the link
        changeReport.addDeleted(link);
        service.deleteItem(link);
    }

    /**
     * Deletes the iterations, removes the line from its project area, then deletes the line
     * itself.
     */
    private void deleteDevelopmentLine(IDevelopmentLine line, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IIterationHandle[] iterHandles = line.getIterations();
        // A line with iterations can only be deleted recursively; otherwise nothing is changed and
        // an exception is thrown.
        if (iterHandles.length > 0) {
            if (recursively) {
                // All iterations, top-level and nested, are collected before any are deleted. A
                // child the caller may not read makes addAllChildren throw first, so no iteration
                // is deleted in that case.
                ArrayList allChildren = new ArrayList();
                for (int i = 0; i < iterHandles.length; i++) {
                    IIterationHandle iterHandle = iterHandles[i];
                    IIteration child = (IIteration) service.fetchItem(iterHandle, IRepositoryItemService.COMPLETE);
                    allChildren.add(child);
                    addAllChildren(child, allChildren, service);
                }
                Iterator iter = allChildren.iterator();
                while (iter.hasNext()) {
                    IIteration childIteration = (IIteration) iter.next();
                    changeReport.addDeleted(childIteration);
                    service.deleteItem(childIteration);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.72")); //$NON-NLS-1$
            }
        }
        IProjectArea area = (IProjectArea) service.fetchItem(line.getProjectArea(), IRepositoryItemService.COMPLETE);
        IDevelopmentLineHandle[] currents = area.getDevelopmentLines();
        // The guard keeps the capacity below at zero or more; with an empty array, currents.length
        // - 1 would be -1 and ArrayList would throw.
        if (currents.length > 0) {
            List<IDevelopmentLineHandle> remaining = new ArrayList<IDevelopmentLineHandle>(currents.length - 1);
            for (int i = 0; i < currents.length; i++) {
                IDevelopmentLineHandle currentHandle = currents[i];

                if (!line.sameItemId(currentHandle))
                    remaining.add(currentHandle);
            }

            area = (IProjectArea) area.getWorkingCopy();
            area.setDevelopmentLines(remaining.toArray(new IDevelopmentLineHandle[remaining.size()]));
            // If the deleted line was the project's main development line, the reference is
            // cleared so the saved area does not point at a deleted item.
            if (line.sameItemId(area.getProjectDevelopmentLine()))
                area.setProjectDevelopmentLine(null);
            changeReport.addUpdated(service.saveItem(area));
        }

        // delete the development line
        changeReport.addDeleted(line);
        service.deleteItem(line);
    }

    /**
     * Deletes all descendants, unlinks the iteration from whatever holds it, then deletes the
     * iteration.
     */
    private void deleteIteration(IIteration iteration, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // delete all descendant iterations first
        IIterationHandle[] childHandles = iteration.getChildren();
        // Only iterations with children need the recursive flag; a leaf is deleted either way.
        if (childHandles.length > 0) {
            if (recursively) {
                ArrayList allChildren = new ArrayList();
                // The list holds descendants only; the iteration itself is deleted after it has
                // been unlinked below.
                addAllChildren(iteration, allChildren, service);
                Iterator iter = allChildren.iterator();
                while (iter.hasNext()) {
                    IIteration childIteration = (IIteration) iter.next();
                    changeReport.addDeleted(childIteration);
                    service.deleteItem(childIteration);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.73")); //$NON-NLS-1$
            }

        }
        // remove this iteration from its parent's list.
        IIterationHandle parentHandle = iteration.getParent();
        // A nested iteration is held in its parent's children, while a top-level one, which has no
        // parent, is held in its development line's iterations. Only the holder that matches is
        // updated.
        if (parentHandle != null) {
            IIteration parent = (IIteration) service.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);

            IIterationHandle[] currents = parent.getChildren();
            if (currents.length > 0) {
                // Capacity is the old count minus the removed entry; the length check keeps it
                // from being -1.
                List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
                for (int i = 0; i < currents.length; i++) {
                    IIterationHandle currentHandle = currents[i];

                    if (!iteration.sameItemId(currentHandle))
                        remaining.add(currentHandle);
                }
                parent = (IIteration) parent.getWorkingCopy();
                parent.setChildren(remaining.toArray(new IIterationHandle[remaining.size()]));
                changeReport.addUpdated(service.saveItem(parent));
            }
        } else // top level iteration
        {
            IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(iteration.getDevelopmentLine(), IRepositoryItemService.COMPLETE);

            IIterationHandle[] currents = line.getIterations();
            if (currents.length > 0) {
                List<IIterationHandle> remaining = new ArrayList<IIterationHandle>(currents.length - 1);
                for (int i = 0; i < currents.length; i++) {
                    IIterationHandle currentHandle = currents[i];

                    if (!iteration.sameItemId(currentHandle))
                        remaining.add(currentHandle);
                }
                line = (IDevelopmentLine) line.getWorkingCopy();
                line.setIterations(remaining.toArray(new IIterationHandle[remaining.size()]));
                changeReport.addUpdated(service.saveItem(line));
            }

        }

        // delete the iteration
        changeReport.addDeleted(iteration);
        service.deleteItem(iteration);
    }

    /**
     * Adds all descendants of the iteration in depth-first pre-order. For example, if A has
     * children B and C and B has child D, the collector gets B, D, C. Recursion depth equals the
     * depth of the tree.
     */
    private void addAllChildren(IIteration iteration, List collector, IRepositoryItemService service) throws TeamRepositoryException {
        // The fetch is permission-aware, so any child the caller cannot read is reported rather
        // than returned. The method then throws before adding anything from this level.
        IFetchResult fetchResult = service.fetchItemsPermissionAware(iteration.getChildren(), IRepositoryItemService.COMPLETE);
        if (fetchResult.getPermissionDeniedItems().size() > 0)
            throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.163"), iteration));
        List children = fetchResult.getRetrievedItems();
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            IIteration child = (IIteration) iterator.next();
            collector.add(child);
            addAllChildren(child, collector, service);
        }
    }

    /**
     * Deletes everything the project area owns and then the area itself. Team areas go first, then
     * development lines, attachments, iteration types, the read access list, and project links.
     * Without the recursive flag, the first non-empty collection makes it throw.
     */
    private void deleteProjectArea(IProjectArea projectArea, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
        List/* <ITeamAreaHandle> */teamAreaHandles = hierarchy.getTeamAreas();
        if (!teamAreaHandles.isEmpty()) {
            if (recursively) {
                // Team areas are deleted directly, not through the hierarchy, because the project
                // area that holds the hierarchy is deleted too.
                IItemHandle[] handles = (IItemHandle[]) teamAreaHandles.toArray(new IItemHandle[teamAreaHandles.size()]);
                IItemServiceIterator itemIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class), handles, IRepositoryItemService.COMPLETE);
                while (itemIterator.hasNext()) {
                    IItem area = itemIterator.next();
                    // The iterator can yield null entries; they are skipped.
                    if (area != null)
                        deleteProcessArea((IProcessArea) area, changeReport);
                }
            } else
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.74")); //$NON-NLS-1$
        }

        IDevelopmentLineHandle[] devLineHandles = projectArea.getDevelopmentLines();
        if (devLineHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < devLineHandles.length; i++) {
                    IDevelopmentLine line = (IDevelopmentLine) service.fetchItem(devLineHandles[i], IRepositoryItemService.COMPLETE);
                    // Each line also deletes its own iterations and updates the project area. This
                    // area is saved once per line before the area is deleted at the end.
                    deleteDevelopmentLine(line, recursively, changeReport);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.75")); //$NON-NLS-1$
            }
        }

        IProcessAttachmentHandle[] attachmentHandles = projectArea.getAttachments();
        if (attachmentHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < attachmentHandles.length; i++)
                    service.deleteItem(attachmentHandles[i]);
            } else
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.76"));
        }

        IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
        if (iterationTypeHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < iterationTypeHandles.length; i++)
                    service.deleteItem(iterationTypeHandles[i]);
            } else
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.117"));
        }

        // The read access list is deleted whenever present, whatever the recursive flag is.
        IReadAccessListHandle readAccessList = projectArea.getReadAccessList();
        if (readAccessList != null)
            service.deleteItem(readAccessList);

        // Internal project link of the project area
        IProjectLinkHandle[] links = projectArea.getProjectLinks();
        if (links.length > 0) {
            if (recursively) {
                for (int i = 0; i < links.length; i++)
                    service.deleteItem(links[i]);
            } else
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.206"));
        }

        deleteProcessArea(projectArea, changeReport);
    }

    /**
     * Deletes the team area's attachments, then updates the team area hierarchy on one working
     * copy of the project area. That copy is saved once after the whole subtree has been handled.
     */
    private void deleteTeamArea(ITeamArea teamArea, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IProcessAttachmentHandle[] attachmentHandles = teamArea.getAttachments();
        if (attachmentHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < attachmentHandles.length; i++) {
                    service.deleteItem(attachmentHandles[i]);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.77")); //$NON-NLS-1$
            }
        }

        IProjectArea projectArea = (IProjectArea) service.fetchItem(teamArea.getProjectArea(), IRepositoryItemService.COMPLETE);
        IProjectArea mutableCopy = (IProjectArea) projectArea.getWorkingCopy();
        ITeamAreaHierarchy hierarchy = mutableCopy.getTeamAreaHierarchy();
        // The parent is read from the hierarchy before any change to it; that parent is where
        // children are moved in the non-recursive case.
        deleteTeamArea(teamArea, recursively, hierarchy.getParent(teamArea), hierarchy, mutableCopy, changeReport);
        changeReport.addUpdated(service.saveItem(mutableCopy));
    }

    /**
     * When recursive, the children are deleted first, each with this team area as its parent. This
     * area is then removed with no children left to move. When not recursive, the children are
     * kept and moved up one level.
     */
    private void deleteTeamArea(ITeamArea teamArea, boolean recursively, ITeamAreaHandle parentHandle, ITeamAreaHierarchy hierarchy, IProjectArea projectArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        Set/* <ITeamAreaHandle> */childHandles = hierarchy.getChildren((ITeamAreaHandle) teamArea.getItemHandle());
        if (recursively && (!childHandles.isEmpty())) {
            final IItemHandle[] children = (IItemHandle[]) childHandles.toArray(new IItemHandle[childHandles.size()]);
            final IItemServiceIterator childIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator((IRepositoryItemService) getService(IRepositoryItemService.class),
                                                                                                                    children,
                                                                                                                    IRepositoryItemService.COMPLETE);
            while (childIterator.hasNext()) {
                final IItem item = childIterator.next();
                if (item != null) {
                    deleteTeamArea((ITeamArea) item, recursively, (ITeamAreaHandle) teamArea.getItemHandle(), hierarchy, projectArea, changeReport);
                }
            }
            // Null means no children to reparent, since they were all removed from the hierarchy
            // above.
            deleteTeamArea(teamArea, parentHandle, null, hierarchy, projectArea, changeReport);
        } else {
            deleteTeamArea(teamArea, parentHandle, childHandles, hierarchy, projectArea, changeReport);
        }
    }

    /**
     * Moves the given children under this team area's parent, or makes them roots when this area
     * has no parent. The area is then removed from the hierarchy and deleted. Moving must come
     * before removal, or the children would be left under a missing node.
     */
    private void deleteTeamArea(ITeamArea teamArea, ITeamAreaHandle parentHandle, Set/* <ITeamAreaHandle> */childHandles, ITeamAreaHierarchy hierarchy, IProjectArea projectArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        if (childHandles != null && (!childHandles.isEmpty())) {
            for (Iterator e = childHandles.iterator(); e.hasNext();) {
                ITeamAreaHandle child = (ITeamAreaHandle) e.next();
                if (parentHandle != null)
                    hierarchy.reparent(parentHandle, child);
                else
                    hierarchy.promoteToRoot(child);
            }
        }
        hierarchy.remove((ITeamAreaHandle) teamArea.getItemHandle());

        deleteProcessArea(teamArea, changeReport);
    }

    /**
     * Every process area is deleted, recorded and announced the same way, whether it is a team
     * area or a project area.
     */
    private void deleteProcessArea(IProcessArea processArea, IItemChangeReport changeReport) throws TeamRepositoryException {
        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        service.deleteItem(processArea.getItemHandle());
        changeReport.addDeleted(processArea);
        generateDeletedNotification(processArea);
    }

    /**
     * A process definition that any project area still uses cannot be deleted. Attachments are
     * only deleted after that check passes.
     */
    private void deleteProcessDefinition(IProcessDefinition definition, boolean recursively, IItemChangeReport changeReport) throws TeamRepositoryException {
        IItemQuery query = null;

        BaseProjectAreaQueryModel.ProjectAreaQueryModel paqm = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;

        query = (IItemQuery) IItemQuery.FACTORY.newInstance(paqm);

        IItemHandleInputArg definitionHandleInputArg = query.newItemHandleArg();
        query.filter(paqm.processDefinition()._eq(definitionHandleInputArg));

        // The page size is 1 because only the existence of a use matters; the first user's name
        // goes into the error message.
        IItemQueryPage page1 = ((IQueryService) getService(IQueryService.class)).queryItems(query, new Object[] { definition }, 1);

        final IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        if (page1.getResultSize() > 0) {

            IProjectArea area = (IProjectArea) service.fetchItem((IProjectAreaHandle) page1.getItemHandles().get(0), IRepositoryItemService.COMPLETE);

            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.78"), area.getName())); //$NON-NLS-1$
        }

        IProcessAttachmentHandle[] attachmentHandles = definition.getAttachments();
        if (attachmentHandles.length > 0) {
            if (recursively) {
                for (int i = 0; i < attachmentHandles.length; i++) {
                    service.deleteItem(attachmentHandles[i]);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ProcessService.79")); //$NON-NLS-1$
            }
        }

        service.deleteItem(definition);
        changeReport.addDeleted(definition);
    }

    /**
     * Returns the definition with the given process id, fetched with the given properties. Returns
     * null when no definition has that id, and also when more than one does.
     */
    public IProcessDefinition findProcessDefinition(String processId, String[] properties) throws TeamRepositoryException {
        IItemQuery query = null;

        BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel pdqm = BaseProcessDefinitionQueryModel.ProcessDefinitionQueryModel.ROOT;
        query = (IItemQuery) IItemQuery.FACTORY.newInstance(pdqm);
        query.filter(pdqm.processId()._eq(processId));

        // The page size is 2 so that a duplicate id can be told apart from a single match.
        IItemQueryPage page1 = ((IQueryService) getService(IQueryService.class)).queryItems(query, IQueryService.EMPTY_PARAMETERS, 2);

        if (page1.getResultSize() == 1) {
            return (IProcessDefinition) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem((IItemHandle) page1.getItemHandles().get(0), properties);
        }

        return null;
    }

}
