/*
 * Sorts a batch of changed process items into save operations, each tied to the project or team
 * area that governs the change, and supplies static helpers that compare previous and new item
 * states. computeSaveOperations builds an instance holding the two services. It walks the new
 * items, finds each one's previous state by item id and dispatches on its type. Definitions and
 * new project areas go to a separate caller list. Existing project areas are diffed, including
 * their team area hierarchy. Team areas, attachments and other items are attached to a project or
 * team area operation, which is first searched for by area id in the shared operations list and
 * created only if missing. copyContent stores a copy of existing content as a successor.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.INamed;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.internal.common.util.TeamAreaHierarchy;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.osgi.util.NLS;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Holds no per-batch state of its own; every result goes into the lists the caller passes in, so
 * an instance lives for a single computeSaveOperations call.
 */
public class ProcessItemSaveUtil {

    /**
     * Used to fetch any item that is not found in the batch, and to supply the repository root
     * given to every operation created here.
     */
    private final IRepositoryItemService fItemService;
	private final ProcessService fProcessService;

    /**
     * Compute the set of save operations needed to save the specified items.
     * 
     * @param newItems
     *            - the items to save
     * @param previousItems
     *            - the previous state of items
     * @param operations
     *            - the list to add save operations to
     * @param definitionsAndNewProjectAreas
     *            - a list to add ProcessDefinitions and new ProjectAreas to
     * @param itemService
     *            - the repository item service
     * @param processService
     * 			  - the process service
     * @throws TeamRepositoryException
     */
    public static void computeSaveOperations(IProcessItem[] newItems,
                                             List previousItems,
                                             List operations,
                                             List definitionsAndNewProjectAreas,
                                             IRepositoryItemService itemService,
                                             ProcessService processService) throws TeamRepositoryException {
		// A fresh instance is built for each call, so only the two services are shared between the
		// private steps.
		ProcessItemSaveUtil util = new ProcessItemSaveUtil(itemService, processService);
		util.doComputeSaveOperations(newItems, previousItems, operations, definitionsAndNewProjectAreas);
    }

	protected ProcessItemSaveUtil(IRepositoryItemService itemService,
				ProcessService processService) {
		fItemService = itemService;
		fProcessService = processService;
	}

	private void doComputeSaveOperations(IProcessItem[] newItems,
										 List previousItems,
										 List operations,
			                             List definitionsAndNewProjectAreas) throws TeamRepositoryException {
        // Operations are appended in the order items are met, and later items reuse operations
        // that earlier items created, so the order of newItems decides which item first builds an
        // operation.
        for (int i = 0; i < newItems.length; i++) {
            IProcessItem newItem = newItems[i];
            // Matched by item id only; null means the item has no previous state and is being
            // created.
            IProcessItem previousItem = (IProcessItem) findItem(newItem, previousItems);
            // Definitions get no operation here; they are handed back to the caller through
            // definitionsAndNewProjectAreas.
            if (newItem instanceof IProcessDefinition) {
                definitionsAndNewProjectAreas.add(newItem);
            } else if (newItem instanceof IProjectArea) {
            	addOperationsForProjectArea((IProjectArea)newItem, (IProjectArea)previousItem, operations, definitionsAndNewProjectAreas);
            } else if (newItem instanceof ITeamArea) {
            	addOperationsForTeamArea((ITeamArea)newItem, (ITeamArea)previousItem, operations, newItems);
            } else if (newItem instanceof IProcessAttachment) {
            	addOperationsForProcessAttachment((IProcessAttachment) newItem,
						(IProcessAttachment) previousItem, operations,
						definitionsAndNewProjectAreas, newItems, previousItems);
            }  else {
            	// find the project area operation for the item
            	IProjectAreaHandle projectAreaHandle = null;
            	// These types carry their own project area handle; an iteration reaches its
            	// project area only through its development line.
            	if (newItem instanceof IDevelopmentLine) {
            		projectAreaHandle = ((IDevelopmentLine)newItem).getProjectArea();
            	} else if (newItem instanceof IIterationType) {
            		projectAreaHandle = ((IIterationType)newItem).getProjectArea();
            	} else if (newItem instanceof IReadAccessList) {
            		projectAreaHandle = ((IReadAccessList)newItem).getProjectArea();
            	} else if (newItem instanceof IProjectLink) {
            		projectAreaHandle = ((IProjectLink)newItem).getProjectArea();
            	} else if (newItem instanceof IIteration) {
            		IDevelopmentLineHandle lineHandle = ((IIteration)newItem).getDevelopmentLine();
            		if (lineHandle != null) {
	            		// The batch is searched first, so a line being saved in the same batch
	            		// resolves without a repository fetch and shows its unsaved project area.
	            		IDevelopmentLine line = (IDevelopmentLine)findItem(newItems, lineHandle);
	            		if (line == null)
	            			line = (IDevelopmentLine)fItemService.fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
	            		if (line != null)
	            			projectAreaHandle = line.getProjectArea();
            		}
            	}
            	// Reached for any item type not listed above, or for an iteration whose line is
            	// null or could not be resolved.
            	if (projectAreaHandle == null) {
            		throw new TeamRepositoryException(
            				NLS.bind(Messages.getClientString("ProcessItemSaveUtil.0"), //$NON-NLS-1$
            						newItem));
            	}
                ProjectAreaSaveOperation operation = findProjectAreaSaveOperation(operations, projectAreaHandle);
                if (operation == null) {
                	// The operation is built on the previous state of the project area when the
                	// batch has one, then on the new state, and only then on the stored one.
                	IProjectArea projectArea = (IProjectArea)findItem(projectAreaHandle, previousItems);
                	if (projectArea == null) {
                		projectArea = (IProjectArea)findItem(newItems, projectAreaHandle);
                		if (projectArea == null) {
	                        projectArea = (IProjectArea)fItemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
                		}
                	}
                	operation = new ProjectAreaSaveOperation(projectArea, fProcessService, fItemService.getRepositoryRoot());
                	operations.add(operation);
                }
                // The item is registered with its previous state, which is null for a new item.
                operation.addItem(newItem, previousItem);
            }
        }
	}

    /**
     * An existing team area governs its own save, while a new one is governed by its parent in the
     * new hierarchy, or by the project area when it has no parent.
     */
    private void addOperationsForTeamArea(ITeamArea newArea, ITeamArea previousArea, List operations, IProcessItem[] newItems) throws TeamRepositoryException {
    	IProcessAreaHandle governingAreaHandle = null;
    	if (previousArea != null) {
    		// The area itself is used as the handle, so the operation lookup below matches by this
    		// team area's id.
    		governingAreaHandle = newArea;
    	} else {
    		// find the parent area for a new team area.  use the new project and team areas.  if that's not
    		// found, then fetch the process item from the server.
	        IProjectAreaHandle projectAreaHandle = newArea.getProjectArea();
	        // Taken from the batch first so that the hierarchy already contains the new area and
	        // its parent; the repository copy is only a fallback.
	        IProjectArea projectArea = (IProjectArea)findItem(newItems, projectAreaHandle);
            if (projectArea == null) {
	            projectArea = (IProjectArea)fItemService.fetchItem(
	                newArea.getProjectArea(), IRepositoryItemService.COMPLETE);
            }
            if (projectArea == null) {
            	throw new TeamRepositoryException(
            			NLS.bind(Messages.getClientString("ProcessItemSaveUtil.1"), //$NON-NLS-1$
            					newArea.getName()));
            }
            ITeamAreaHierarchy hierarchy = projectArea.getTeamAreaHierarchy();
            // A null parent means the new area is a root, so the project area governs it; only
            // TeamAreaSaveOperations are searched below, so a new root team area is saved by a
            // TeamAreaSaveOperation built on the project area.
            ITeamAreaHandle parent = hierarchy.getParent(newArea);
            if (parent != null) {
            	governingAreaHandle = parent;
            } else {
            	governingAreaHandle = projectArea;
            }
    	}
    	TeamAreaSaveOperation operation = findTeamAreaSaveOperation(operations, governingAreaHandle);
        if (operation == null) {
	        // The batch copy of the governing area is preferred over the stored one.
	        IProcessArea governingArea = (IProcessArea) findItem(newItems, (IProcessItemHandle) governingAreaHandle);
	        if (governingArea == null) {
		        governingArea = (IProcessArea)fItemService.fetchItem(
		                    governingAreaHandle,
		                    IRepositoryItemService.COMPLETE);
	        }
	        // No development line is passed for these operations, unlike the create and remove
	        // operations built from the hierarchy diff.
	        operation = new TeamAreaSaveOperation(governingArea, null, fProcessService, fItemService.getRepositoryRoot());
	        operations.add(operation);
        }
        operation.addItem(newArea, previousArea);
    }

    private void addOperationsForProcessAttachment(
			IProcessAttachment newAttachment, IProcessAttachment previousAttachment,
			List operations, List definitionsAndNewProjectAreas, IProcessItem[] newItems, List previousItems) throws TeamRepositoryException {
		// Attachments owned by a process definition are grouped with the definitions rather than
		// given an operation.
		IProcessContainerHandle containerHandle = newAttachment.getProcessContainer();
		if (containerHandle instanceof IProcessDefinitionHandle) {
			definitionsAndNewProjectAreas.add(newAttachment);
		} else {
			// attachments only get added to project areas and team areas
			IProcessAreaHandle processAreaHandle = (IProcessAreaHandle)containerHandle;
			if (processAreaHandle instanceof IProjectAreaHandle)
			{
	            // Unlike other items, the area for a new operation is looked up only in
	            // previousItems and then the repository, not in newItems.
	            ProjectAreaSaveOperation operation = findProjectAreaSaveOperation(operations, processAreaHandle);
	            if (operation == null) {
	                IProjectArea projectArea=(IProjectArea)findItem(processAreaHandle, previousItems);
	            	if (projectArea == null)
	            		projectArea =(IProjectArea)fItemService.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
	                operation = new ProjectAreaSaveOperation(projectArea, fProcessService, fItemService.getRepositoryRoot());
	                operations.add(operation);
	            }
	            operation.addItem(newAttachment, previousAttachment);
			}
			else if (processAreaHandle instanceof ITeamAreaHandle)
			{
	            // Same lookup as for project areas, but the operation built is a
	            // TeamAreaSaveOperation keyed by the team area.
	            TeamAreaSaveOperation operation = findTeamAreaSaveOperation(operations, processAreaHandle);
	            if (operation == null) {
	                ITeamArea teamArea = (ITeamArea)findItem(processAreaHandle, previousItems);
	            	if (teamArea == null)
	            		teamArea =(ITeamArea)fItemService.fetchItem(processAreaHandle, IRepositoryItemService.COMPLETE);
	                operation = new TeamAreaSaveOperation(teamArea, null, fProcessService, fItemService.getRepositoryRoot());
	                operations.add(operation);
	            }
	            operation.addItem(newAttachment, previousAttachment);
			}
		}
	}

	/**
	 * A new project area only joins the caller's list; an existing one may get a project area
	 * operation for its own changes plus team area operations for its hierarchy changes.
	 */
	private void addOperationsForProjectArea 
    		(IProjectArea   newArea,
    		 IProjectArea   previousArea,
    		 List operations,
    		 List definitionsAndNewProjectAreas)
    	throws TeamRepositoryException
    {
        // New project areas are collected with the definitions instead of getting a save operation here.
        if (previousArea == null)
    		definitionsAndNewProjectAreas.add(newArea);
        else
        {
        	// An empty action list means nothing on the area itself changed, so no project area
        	// operation is created for it at this point.
        	List actions = ProjectAreaSaveOperation.computeProjectAreaSaveActions(newArea, previousArea);
        	if (actions.size() > 0)
        	{
	            ProjectAreaSaveOperation operation = findProjectAreaSaveOperation(operations, newArea);
	            if (operation == null) {
	               	operation = new ProjectAreaSaveOperation(previousArea, fProcessService, fItemService.getRepositoryRoot());
	               	operations.add(operation);
	            }
	            operation.addItem(newArea, previousArea);
        	}

        	// add team area hierarchy operations
        	int before = operations.size();
        	addHierarchyChangeOperations(newArea, previousArea, operations);
        	int after = operations.size();

        	// if no hierarchy operations were added, the project area still gets added
        	// to a project area save operation.
        	if (after == before) {
        		// When actions were found above, this finds the same operation and adds the area
        		// to it again; otherwise it creates one, so an unchanged area still gets an
        		// operation.
        		ProjectAreaSaveOperation operation = findProjectAreaSaveOperation(operations, newArea);
 	            if (operation == null) {
 	               	operation = new ProjectAreaSaveOperation(previousArea, fProcessService, fItemService.getRepositoryRoot());
 	               	operations.add(operation);
 	            }
 	            operation.addItem(newArea, previousArea);
        	}
        }
    }

    /**
     * Linear scan returning the first ProjectAreaSaveOperation whose area has the same item id, or
     * null. Every element of the list is cast to AdvisableOperation, so the list must hold nothing
     * else.
     */
    private ProjectAreaSaveOperation findProjectAreaSaveOperation(List operations, IProcessAreaHandle areaHandle)
    {
    	Iterator iter = operations.iterator();
    	while (iter.hasNext())
    	{
    		AdvisableOperation operation = (AdvisableOperation) iter.next();
    		if (operation instanceof ProjectAreaSaveOperation)
    		{
	    		if (areaHandle.sameItemId(operation.getProcessArea()))
	    			return (ProjectAreaSaveOperation) operation;
    		}
    	}
            return null;
    }

    /**
     * Same scan as above but matching only TeamAreaSaveOperations, so a project area handle can
     * also key a team area operation.
     */
    private TeamAreaSaveOperation findTeamAreaSaveOperation(List operations, IProcessAreaHandle areaHandle)
    {
    	Iterator iter = operations.iterator();
    	while (iter.hasNext())
    	{
    		AdvisableOperation operation = (AdvisableOperation) iter.next();
    		if (operation instanceof TeamAreaSaveOperation)
    		{
	    		if (areaHandle.sameItemId(operation.getProcessArea()))
	    			return (TeamAreaSaveOperation) operation;
    		}
    	}
        return null;
    }

    /**
     * The handle must be non-null, since sameItemId is called on it; returns the first match by id
     * or null.
     */
    private static IProcessItem findItem(IProcessItem items[], IProcessItemHandle handle) {
		for (int i = 0; i < items.length; i++) {
			IProcessItem item = items[i];
			if (handle.sameItemId(item))
				return item;
		}
		return null;
	}

    /**
     * A null handle returns null without scanning; every element is cast to IItem.
     */
    private static IItem findItem(IItemHandle handle, List items) {
        if (handle != null) {
            Iterator itemsIter = items.iterator();
            while (itemsIter.hasNext()) {
                IItem item = (IItem)itemsIter.next();
                if (handle.sameItemId(item)) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Diffs the two team area hierarchies level by level, starting from their root sets with the
     * project area as parent. Results go into a local list, which is appended to the shared list
     * only at the end.
     */
    private void addHierarchyChangeOperations(IProjectArea newProjectArea, IProjectArea previousProjectArea,
    										  List operations) throws TeamRepositoryException
    {
        ITeamAreaHierarchy newHierarchy = newProjectArea.getTeamAreaHierarchy();
        ITeamAreaHierarchy previousHierarchy = previousProjectArea.getTeamAreaHierarchy();
        Set previousRoots = previousHierarchy.getRoots();
        Set newRoots = newHierarchy.getRoots();
        List teamAreaSaveOperations = new ArrayList();
        // Creates must run before removes: the remove pass recognises a moved area by finding the
        // create operation that was keyed by its new parent.
        addCreateTeamAreaOperations(newHierarchy, previousHierarchy, newRoots, previousRoots, newProjectArea, teamAreaSaveOperations);
        addRemoveTeamAreaOperations(newHierarchy, previousHierarchy, newRoots, previousRoots, newProjectArea, teamAreaSaveOperations);

        // If there is no project area save operation, the project area is added to the
        // first team area save operation instead.
        AdvisableOperation projectAreaSaveOperation = findProjectAreaSaveOperation(operations, newProjectArea);
        if (projectAreaSaveOperation == null && teamAreaSaveOperations.size() > 0)
        	((TeamAreaSaveOperation)teamAreaSaveOperations.get(0)).addItem(newProjectArea, previousProjectArea);
        operations.addAll(teamAreaSaveOperations);
    }

    // there is a team area that has been added somewhere in the hierarchy, find the parent and
    // create an operation to add the team area.
	private void addCreateTeamAreaOperations(
			ITeamAreaHierarchy newHierarchy,
			ITeamAreaHierarchy previousHierarchy,
			Set newTeamAreas,
			Set previousTeamAreas,
			IProcessAreaHandle parentHandle,
			List operations) throws TeamRepositoryException
	{
		// Each handle in the new level is checked by item id against the previous level with a
		// nested scan; a handle with no match was added at this level.
		Iterator iter = newTeamAreas.iterator();
		while (iter.hasNext())
		{
			ITeamAreaHandle newArea = (ITeamAreaHandle)iter.next();
			boolean found = false;
			Iterator previousIter = previousTeamAreas.iterator();
			while (previousIter.hasNext())
			{
				ITeamAreaHandle previousArea = (ITeamAreaHandle)previousIter.next();
				if (previousArea.sameItemId(newArea))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
	            // Keyed by the parent, so several areas added under the same parent share one
	            // operation, each adding another create action.
	            TeamAreaSaveOperation operation = findTeamAreaSaveOperation(operations, parentHandle);
	            if (operation == null) {
	        		// The parent is read from the repository, not from the batch, so the operation
	        		// is built on its stored state.
	        		IProcessArea parentArea = (IProcessArea) fItemService.fetchItem(
			                parentHandle,
			                IRepositoryItemService.COMPLETE);

			        // if this is root level, we need to add the development line
	        		IDevelopmentLine line = null;
	                // Only a root-level area gets its development line, and only when the
	                // operation is first created; a later root-level area sharing the operation
	                // does not change the line.
	                if (newHierarchy.getParent(newArea) == null)
	                {
	                    IDevelopmentLineHandle lineHandle = newHierarchy.getDevelopmentLine(newArea);
	                    if (lineHandle != null)
	                    	line = (IDevelopmentLine) fItemService.fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
	                }
			        operation = new TeamAreaSaveOperation(parentArea, line, fProcessService, fItemService.getRepositoryRoot());
			        operations.add(operation);
	            }
	            operation.addAction("create"); //$NON-NLS-1$
			}
			else
			{
				// recurse for this team area to see if it's children were added or removed (this team area stayed the same)
				addCreateTeamAreaOperations(newHierarchy, previousHierarchy, newHierarchy.getChildren(newArea),
										  previousHierarchy.getChildren(newArea), newArea, operations);
			}
		}
	}

	private void addRemoveTeamAreaOperations(
			ITeamAreaHierarchy newHierarchy,
			ITeamAreaHierarchy previousHierarchy,
			Set newTeamAreas,
			Set previousTeamAreas,
			IProcessAreaHandle parentHandle,
			List operations) throws TeamRepositoryException
	{
		// Mirror of the create pass: each handle in the previous level is looked for by item id in
		// the new level.
		Iterator previousIter = previousTeamAreas.iterator();
		while (previousIter.hasNext())
		{
			ITeamAreaHandle previousArea = (ITeamAreaHandle)previousIter.next();
			boolean found = false;
			Iterator iter = newTeamAreas.iterator();
			while (iter.hasNext())
			{
				ITeamAreaHandle newArea = (ITeamAreaHandle)iter.next();
				if (newArea.sameItemId(previousArea))
				{
					found = true;
					break;
				}
			}
			if (!found)
			{
				// team area found in old hierarchy but not new one.  look to see if it
				// was removed or moved
	            TeamAreaSaveOperation operation = null;
        		// The old parent is fetched before it is known whether this is a move or a
        		// removal, because both cases need it.
        		IProcessArea parentArea = (IProcessArea) fItemService.fetchItem(
        				parentHandle,
		                IRepositoryItemService.COMPLETE);
	   			// A non-null result means the area still exists elsewhere in the new hierarchy.
	   			// For example, area T moved from A to B: the create pass put a create operation on
	   			// B, and here newParent is B.
	   			IProcessAreaHandle newParent = getTeamAreaParent(newHierarchy, previousArea);
        		if (newParent != null)
	            {
    				// Finding an operation keyed by the new parent marks a move, so the old parent
    				// is only recorded as a secondary remove; if none exists, the area is treated
    				// as removed below.
    				operation = findTeamAreaSaveOperation(operations, newParent);
	            	if (operation != null)
	            	{
		            	// the area wasn't removed from the process hierarchy, it was moved.
						// so, don't add a remove operation
	            		operation.addSecondaryAction(parentArea, "remove"); //$NON-NLS-1$
	            	}
	            }
	            // The area was removed outright, so the old parent's operation gets a remove
	            // action, shared with any siblings removed under the same parent.
	            if (operation == null)
	            {
		            operation = findTeamAreaSaveOperation(operations, parentHandle);
		            if (operation == null) {
	        			IDevelopmentLine line = null;
			            // A root-level removed area gets its development line, read from the
			            // previous hierarchy because only that one still contains the area.
			            if (previousHierarchy.getParent(previousArea) == null)
			            {
	                        // The line is read from the previous hierarchy, which still holds
	                        // the area being removed.
	                        IDevelopmentLineHandle lineHandle = previousHierarchy.getDevelopmentLine(previousArea);
	                        if (lineHandle != null)
	                    	    line = (IDevelopmentLine) fItemService.fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
			            }
				        operation = new TeamAreaSaveOperation(parentArea, line, fProcessService, fItemService.getRepositoryRoot());
				        operations.add(operation);
		            }
		            operation.addAction("remove"); //$NON-NLS-1$
	            }
			}
			else
			{
				// recurse for this team area to see if it's children were added or removed (this team area stayed the same)
				addRemoveTeamAreaOperations(newHierarchy, previousHierarchy, newHierarchy.getChildren(previousArea),
										  previousHierarchy.getChildren(previousArea), previousArea, operations);
			}
		}
	}

    /**
     * 	Get the team area parent.  If the hierarchy has no parent for a root team area, then the project area is returned.
     * @param hierarchy - the team area hierarchy to look for the parent in.
     * @param child - the area to find the parent for
     * @return the parent if it's found or null.
     */
	private IProcessAreaHandle getTeamAreaParent(ITeamAreaHierarchy hierarchy, ITeamAreaHandle child) {
		// A null parent is ambiguous, so the root set tells a root area (answered with its project
		// area) from one absent from the hierarchy (answered with null).
		IProcessAreaHandle parent = hierarchy.getParent(child);
		if (parent == null && hierarchy.getRoots().contains(child)) {
			// The cast requires the hierarchy to be a TeamAreaHierarchy; any other implementation
			// throws ClassCastException here.
			parent = ((TeamAreaHierarchy)hierarchy).getProjectArea();
		}
		return parent;
	}

    /**
     * Return true if the previous list of members is different from the new list of members.
     * 
     * @param previousArea - the original project or team area
     * @param newArea - the modified project or team area
     * @return - true if members have been changed.
     */
    protected static boolean membersModified(IProcessArea previousArea, IProcessArea newArea) {
        // Compares lengths first, then checks that each previous member has a new member with the
        // same id. For example, previous [a, b] against new [b, c] has equal lengths, but a is not
        // found, so it returns true. Repeats are not counted: previous [a, a] against new [a, b]
        // returns false.
        IContributorHandle[] previousMembers = previousArea.getMembers();
        IContributorHandle[] newMembers = newArea.getMembers();
        if (previousMembers.length != newMembers.length)
            return true;
        for (int i = 0; i < previousMembers.length; i++) {
            IContributorHandle previousMember = previousMembers[i];
            boolean found = false;
            for (int j = 0; j < newMembers.length; j++) {
                IContributorHandle newMember = newMembers[j];
                if (newMember.sameItemId(previousMember)) {
                    found = true;
                    break;
                }
            }
            if (!found)
                return true;
        }
        return false;
    }
    
    /**
     * Check if team area is being archived.
     * 
	 * @param previousArea- the original project or team area
     * @param newArea - the modified project or team area
     * @return - true is being archived
     */
    protected static boolean isArchiving(IProcessArea previousArea, IProcessArea newArea) {
        // True only on the change into archived; a null previous area counts as not archived, so a
        // new area created archived also returns true.
        if (newArea.isArchived() && (previousArea == null || !previousArea.isArchived())) {
        	return true;
        }
        return false;
    }
    
    protected static boolean contentModified(IProcessArea previousArea, IProcessArea newArea, String key) {
        // Content under the key is compared by its content id's UUID value: present on only one
        // side counts as modified, absent on both counts as unchanged. Both process data maps must
        // be non-null.
        IContent previousContent = (IContent)previousArea.getProcessData().get(key);
        IContent newContent = (IContent)newArea.getProcessData().get(key);
        if ((previousContent == null && newContent != null) ||
                (newContent == null && previousContent != null) ||
                (previousContent != null && newContent != null && !previousContent.getContentId().getUuidValue().equals(newContent.getContentId().getUuidValue())))
            return true;
        return false;
    }

    protected static boolean equalDescriptions(INamed previousItem, INamed newItem) {
        IDescription previousDescription = previousItem.getDescription();
        IDescription newDescription = newItem.getDescription();
        // Summaries are compared with the null-safe equalObjects, then details by content id value
        // with the same null rules as contentModified.
        if (!equalObjects(previousDescription.getSummary(), newDescription.getSummary()))
            return false;
        IContent previousDetails = previousDescription.getDetails();
        IContent newDetails = newDescription.getDetails();
        if ((previousDetails == null && newDetails != null) ||
                (newDetails == null && previousDetails != null) ||
                (previousDetails != null && newDetails != null && !previousDetails.getContentId().getUuidValue().equals(newDetails.getContentId().getUuidValue())))
            return false;
        return true;
    }

    private static boolean equalObjects(Object previousObject, Object newObject) {
        // Same reference, including both null, is equal; a null previous with a non-null new is
        // unequal; otherwise previous.equals decides.
        if (previousObject != newObject && (previousObject == null || !previousObject.equals(newObject)))
            return false;
        return true;
    }

    protected static boolean equalProcessDescriptions(IProcessArea previousArea, IProcessArea newArea) {
        String previousProcessName = previousArea.getProcessName();
        String newProcessName = newArea.getProcessName();
        // Each of the name, content path and summary is compared null-safely; both null counts as
        // equal, one null as different.
        if ((previousProcessName == null && newProcessName != null) ||
                (previousProcessName != null && !previousProcessName.equals(newProcessName)))
            return false;
        String previousPath = previousArea.getProcessContentPath();
        String newPath = newArea.getProcessContentPath();
        if ((previousPath == null && newPath != null) ||
                (previousPath != null && !previousPath.equals(newPath)))
            return false;
        String previousSummary = previousArea.getProcessSummary();
        String newSummary = newArea.getProcessSummary();
        if ((previousSummary == null && newSummary != null) ||
                (previousSummary != null && !previousSummary.equals(newSummary)))
            return false;
        return true;
   		
    }

    /**
     * A null previous counts as equal because the attachment is only being added; otherwise equal
     * needs the same path and the same content id, and a null new attachment gives false.
     */
    protected static boolean equalAttachment(IProcessAttachment previousAttachment, IProcessAttachment newAttachment) {
    	// if previous is null, we're just adding an attachment
    	if (previousAttachment == null)
    		return true;
        if (newAttachment != null && previousAttachment != null &&
        		newAttachment.getPath().equals(previousAttachment.getPath()) &&
        		newAttachment.getContent().getContentId().equals(previousAttachment.getContent().getContentId()))
        	return true;
        return false;
    }

    protected static boolean equalProjectLink(IProjectLink previousLink, IProjectLink newLink) {
    	// if previous is null, we're just adding an link
    	if (previousLink == null)
    		return true;
        // All five values must match; they are read from newLink first and equals is called on
        // them, so each must be non-null on the new link.
        if (newLink != null && previousLink != null &&
        		newLink.getTargetUrl().equals(previousLink.getTargetUrl()) &&
        		newLink.getLabel().equals(previousLink.getLabel()) &&
        		newLink.getLinkType().equals(previousLink.getLinkType()) &&
        		newLink.getTargetServicesUrl().equals(previousLink.getTargetServicesUrl()) &&
        		newLink.getProjectArea().getItemId().equals(previousLink.getProjectArea().getItemId()))
        	return true;
        return false;
    }

    /**
     * A null previous container reports no change. Otherwise it compares by position, so order
     * matters: previous [x, y] against new [y, x] returns true.
     */
    protected static boolean attachmentsModified(IProcessContainer previousContainer, IProcessContainer newContainer) {
        if (previousContainer != null) {
        	IProcessAttachmentHandle[] previousHandles = previousContainer.getAttachments();
        	IProcessAttachmentHandle[] newHandles = newContainer.getAttachments();
        	if (previousHandles.length != newHandles.length)
        		return true;
        	for (int i = 0; i < newHandles.length; i++) {
        		IProcessAttachmentHandle newHandle = newHandles[i];
        		IProcessAttachmentHandle previousHandle = previousHandles[i];
        		if (!newHandle.sameItemId(previousHandle))
        			return true;
        	}
        	return false;
        }
        return false;
    }

	/**
	 * A new content with the bytes, type, encoding and line delimiter of the given one, stored as
	 * the successor of the predecessor content (none when null).
	 */
	public static IContent copyContent(IContent content, IContentService contentService, UUID predecessorId) throws TeamRepositoryException {
		// The whole content is read into memory before storing, so memory use grows with its size.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		contentService.retrieveContent(content, bytes);
		byte[] data = bytes.toByteArray();
		try {
			// The hash consumes one stream, so a second stream over the same bytes is built for
			// storing, with the byte count passed as its length.
			HashCode hashCode = HashCode.createHashCode(new ByteArrayInputStream(data));
			return contentService.storeContent3(content.getContentType(), content.getCharacterEncoding(), content.getLineDelimiter(),
					new ByteArrayInputStream(data), data.length, predecessorId, hashCode);
		} catch (IOException e) {
			// Stream failures from hashing or storing are rethrown wrapped as
			// TeamRepositoryException.
			throw new TeamRepositoryException(e);
		}
	}
}
