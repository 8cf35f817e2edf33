package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.ProcessModelCache;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.osgi.util.NLS;

/**
 * Server-side process service. The validators here check that saved process items agree with the
 * items they reference in both directions: a child must name its parent, and the parent must list
 * the child.
 */
public class ProcessService
	extends AbstractService 
    implements IProcessService, IProcessServerService, IProcessInternalServerService 
{	
    /**
     * Operation used by the process service to perform an internal save of a template
     */
    private static final String ID_SAVE_TEMPLATE_OPERATION = "com.ibm.team.process.server.saveProcessTemplate"; //$NON-NLS-1$
    
    /**
     * Event categories that signal process changes.
     */
    public static final List<String> fgProcessChangeEventCategories = new ArrayList<String>();
    
	/**
     * Page size used by event queries.
     */
    private static final int EVENT_QUERY_PAGE_SIZE = 100;

    /**
     * Page size used by team area queries.
     */
    private static final int TEAM_AREAS_QUERY_PAGE_SIZE = 100;
    
    /**
     * Number of retries.
     */
    private static final int NUMBER_OF_RETRIES = 5;
    
    private ProcessModelCache fModelCache;
    
	static {
		// Filled once when the class loads, with these eight categories in this order.
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processCustomizationChanged");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.processSpecificationChanged");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.currentIterationChanged");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaCreated");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.projectAreaDeleted");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaCreated");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.teamAreaDeleted");
		fgProcessChangeEventCategories.add("com.ibm.team.process.service.membershipChanged");
	}
	
	
	/**
	 * Items that are neither containers nor attachments are skipped. An item that is both is
	 * checked only as a container, because that branch is tested first.
	 */
	protected void validateAttachments(IProcessItem[] savedItems) throws TeamRepositoryException {
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProcessContainer) {
				validateContainerAttachments((IProcessContainer) item);
			} else if (item instanceof IProcessAttachment) {
				validateAttachment((IProcessAttachment) item);
			}
		}
	}

	/**
	 * Same dispatch as validateAttachments, but for project areas and project links. The overload
	 * that runs is chosen by the cast.
	 */
	private void validateProjectLinks(IProcessItem[] savedItems) throws TeamRepositoryException {
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				validateProjectLinks((IProjectArea) item);
			} else if (item instanceof IProjectLink) {
				validateProjectLink((IProjectLink) item);
			}
		}		
	}

	/**
	 * Two-way check between a project area and its read access list. A project area with no read
	 * access list passes. Unlike the other validators, both a missing item and a denied fetch are
	 * reported here as ProcessDataValidationException.
	 */
	protected void validateReadAccessLists(IProcessItem[] savedItems) throws TeamRepositoryException {
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				IReadAccessListHandle listHandle = ((IProjectArea) item).getReadAccessList();
				if (listHandle != null) {
					// Get the item to see if it exists
					IReadAccessList accessList = null;
					try {
						accessList = (IReadAccessList) itemService.fetchItem(listHandle, IRepositoryItemService.COMPLETE);
					} catch (ItemNotFoundException e) {
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.183"),item.getName())); //$NON-NLS-1$
					} catch (PermissionDeniedException e) {
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.184"),item.getName())); //$NON-NLS-1$
					}
					
					// The fetched list must point back at this project area. A list that exists
					// but is owned by another area is still rejected.
					if (!item.sameItemId(accessList.getProjectArea())) {
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.185"),item.getName()));						 //$NON-NLS-1$
					}	
				}
			} else if (item instanceof IReadAccessList) {
				
				// Get the project area 
				IProjectArea projectArea;
				try {
					projectArea = (IProjectArea) itemService.fetchItem(((IReadAccessList) item).getProjectArea(), IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.186"));  //$NON-NLS-1$
				} catch (PermissionDeniedException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.187")); //$NON-NLS-1$
				}
				
				// Make sure the project area is pointing at this list
				if (!item.sameItemId(projectArea.getReadAccessList())) {
					throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.188"),projectArea.getName())); //$NON-NLS-1$
				}
				
			}
		}
	}
	
	
	/**
	 * Attachment side of the check. A null container is rejected before any fetch. A missing
	 * container becomes a validation error; a denied fetch is rethrown as
	 * PermissionDeniedException with the attachment path in the message.
	 */
	private void validateAttachment(IProcessAttachment attachment) throws TeamRepositoryException {
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		IProcessContainerHandle containerHandle = attachment.getProcessContainer();
		if (containerHandle == null) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.0"), attachment.getPath())); //$NON-NLS-1$
		}
		
		IProcessContainer container = null; 
		try {
			container = (IProcessContainer) service.fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.133"), attachment.getPath())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.134"), attachment.getPath())); //$NON-NLS-1$
		}
		
		// Make sure the parent container has a list of all the attachments
		IProcessAttachmentHandle[] containerAttachments = container.getAttachments(); 
		
		// The check uses the container's stored list, so the container must already list the
		// attachment when the attachment itself is validated.
		if (!containsHandle(containerAttachments,attachment)) {
			
			// We were not in the list
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.1"), attachment.getPath(), container.getName())); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Container side of the check. Every listed attachment must exist, be readable, point back at
	 * this container and have a path that is unique within it.
	 */
	private void validateContainerAttachments(IProcessContainer container) throws TeamRepositoryException {
		Set paths = new HashSet();
		IProcessAttachmentHandle[] attachmentHandles = container.getAttachments();

		// fetch all attachments
		IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class))
											.fetchItemsPermissionAware(attachmentHandles, IRepositoryItemService.COMPLETE);
		
		// Missing items are tested before denied ones, so when both occur the validation error is
		// the one reported.
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.2"), container.getName())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			// Both branches raise the same exception type; only the message differs between
			// process areas and other containers.
			if (container instanceof IProcessArea) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.135"), container.getName())); //$NON-NLS-1$
			} else {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.136"), container.getName())); //$NON-NLS-1$
			}
		}
		
		List retrieved = fetchResult.getRetrievedItems();

		for (Iterator iterator = retrieved.iterator(); iterator.hasNext();) {
			IProcessAttachment attachment = (IProcessAttachment) iterator.next();
			
			IProcessContainerHandle attachmentContainer = attachment.getProcessContainer();
			// Ownership is checked before the path, so an attachment belonging to another
			// container is reported even if its path is also a duplicate.
			if (!container.sameItemId(attachmentContainer)) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.3"), container.getName())); //$NON-NLS-1$

			}
			
			// No duplicate paths
			String path = attachment.getPath();
			// Set.add returns false on the second occurrence of a path, and the first repeat stops
			// validation. For example, paths "a", "b", "a" fail at the third attachment. Paths
			// compare by String equality, so "A" and "a" count as distinct.
			if (paths.add(path)) {
				continue;
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.4"), path, container.getName())); //$NON-NLS-1$
		}
	}
	
	
	/**
	 * Project area side of the link check. Every listed link must exist, be readable and name this
	 * area as its project area. Missing links are tested before denied ones.
	 */
	private void validateProjectLinks(IProjectArea projectArea) throws TeamRepositoryException {
		
		// All the links must exist
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks();
		
		IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(projectLinks, IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.194"), projectArea.getName())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.195"), projectArea.getName())); //$NON-NLS-1$
		}
		
		List retrieved = fetchResult.getRetrievedItems();
		for (Iterator iterator = retrieved.iterator(); iterator.hasNext();) {
			IProjectLink link = (IProjectLink) iterator.next();

			// Link's parent must be the same
			IProjectAreaHandle linkProjectArea = link.getProjectArea();
			if (projectArea.sameItemId(linkProjectArea)) {
				continue;
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.196"), projectArea.getName())); //$NON-NLS-1$

		}
	}
	
	
	/**
	 * Link side of the check. A null project area is rejected before any fetch, and the fetched
	 * area must list this link.
	 */
	private void validateProjectLink(IProjectLink link) throws TeamRepositoryException {
		IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		IProjectAreaHandle projectAreaHandle = link.getProjectArea();
		if (projectAreaHandle == null) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.197"), link.getLabel())); //$NON-NLS-1$
		}
		
		IProjectArea projectArea = null; 
		try {
			projectArea = (IProjectArea) service.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.198"), link.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.199"), link.getLabel())); //$NON-NLS-1$
		}
		
		// Make sure the parent project area lists this link
		IProjectLinkHandle[] projectLinks = projectArea.getProjectLinks(); 
		
		if (!containsHandle(projectLinks,link)) {
			
			// We were not in the list
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.200"), link.getLabel(), projectArea.getName())); //$NON-NLS-1$
		}
	}

	
	/**
	 * Project areas get both the development line and the iteration type checks. Lines, iterations
	 * and iteration types are each checked from their own side, and other item kinds are ignored.
	 */
	private void validateIterationStructure(IProcessItem[] savedItems) throws TeamRepositoryException {
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				validateProjectAreaDevelopmentLines((IProjectArea) item);
				validateProjectAreaIterationTypes((IProjectArea) item);
			} else if (item instanceof IDevelopmentLine) {
				validateDevelopmentLine((IDevelopmentLine) item);
			} else if (item instanceof IIteration) {
				validateIteration((IIteration) item);
			} else if (item instanceof IIterationType) {
				validateIterationType((IIterationType) item);
			}
		}
	}

	/**
	 * Checks an iteration type from its own side, then checks all peer types of its project area.
	 * Only ItemNotFoundException is converted here; a denied fetch of the project area propagates
	 * as the item service raised it.
	 */
	private void validateIterationType(IIterationType type) throws TeamRepositoryException {
		IRepositoryItemService repository = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea) repository.fetchItem(type.getProjectArea(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			ProcessDataValidationException ex = new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.120"), type.getId())); //$NON-NLS-1$
			throw ex;
		}

		IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
		if (!containsHandle(iterationTypeHandles, type)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.119"),type.getId(),projectArea.getName())); //$NON-NLS-1$
		}
		
		// Check if all the iteration types exist
		IFetchResult fetchResult = repository.fetchItemsPermissionAware(iterationTypeHandles, IRepositoryItemService.COMPLETE);
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.145"), projectArea.getName())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.146"), projectArea.getName())); //$NON-NLS-1$
		}
		
		// The iteration types should have unique id
		HashSet ids = new HashSet();
		
		List types = fetchResult.getRetrievedItems();
		for (Iterator iterator = types.iterator(); iterator.hasNext();) {
			IIterationType peerType = (IIterationType) iterator.next();
			String id = peerType.getId();
			// Ids must be unique across all types of the project area, not just differ from this
			// type's id. For example, two peers with id "x" fail even when neither of them is the
			// type being saved.
			if (ids.add(id)) {
				continue;
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.111"), projectArea.getName(), id)); //$NON-NLS-1$
		}
	}


	/*
	I1. All iteration types are reachable
	I2. All iteration types are known to this project area
	B1. An archived project area may only hold archived iteration types
	 */
	private void validateProjectAreaIterationTypes(IProjectArea area) throws TeamRepositoryException {
		// B1 only forbids active types in an archived area. An active area may still hold archived
		// types.
		boolean archivedArea = area.isArchived();
		
		IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware( 
				area.getIterationTypes(), 
				IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(
					NLS.bind(Messages.getClientString("ProcessService.110"), //$NON-NLS-1$
							area.getName()));
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(
					NLS.bind(Messages.getClientString("ProcessService.137"), area.getName())); //$NON-NLS-1$
		}
		
		List types = fetchResult.getRetrievedItems();
		for (Iterator iterator = types.iterator(); iterator.hasNext();) {
			IIterationType type = (IIterationType) iterator.next();
			
			// I2
			if (!area.sameItemId(type.getProjectArea())) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.116"), //$NON-NLS-1$
								area.getName(),
								type.getId()));				
			}
			
			// B1
			if (archivedArea && !type.isArchived()) {
				throw new ProcessDataValidationException(
						NLS.bind(Messages.getClientString("ProcessService.118"), //$NON-NLS-1$
								area.getName(),
								type.getId()));				
			}
			
		}
	}


	/*
	I1. All development lines are reachable
	I2. All development lines are known to this project area
	I3. The project development line, if set, is one of the area's development lines
	B1. An archived project area may only hold archived development lines
	 */
	private void validateProjectAreaDevelopmentLines(IProjectArea area) throws TeamRepositoryException {

		// Make sure all the development lines exist
		IDevelopmentLineHandle[] devLineHandles = area.getDevelopmentLines();
		IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(devLineHandles, IRepositoryItemService.COMPLETE);
		
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.5"), area.getName())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.138"), area.getName())); //$NON-NLS-1$
		}
		
		boolean archivedArea = area.isArchived();
		
		List lines = fetchResult.getRetrievedItems();
		for (Iterator iterator = lines.iterator(); iterator.hasNext();) {
			IDevelopmentLine line = (IDevelopmentLine) iterator.next();
			
			// I2
			if (!area.sameItemId(line.getProjectArea())) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.6"), area.getName(), line.getLabel())); //$NON-NLS-1$
			}

			// B1
			if (archivedArea && !line.isArchived()) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.7"), area.getName(), line.getLabel())); //$NON-NLS-1$
			}
		}
		
		// Membership is tested against the handle array, not the fetched lines. By this point
		// every entry is known to exist and point back at this area. A null handle means no
		// project line is set, which is allowed.
		IDevelopmentLineHandle projectDevelopmentLine = area.getProjectDevelopmentLine();
		if (projectDevelopmentLine != null) {
			// Project dev line must be one of the area's lines
			boolean found = false;
			for (int i = 0; i < devLineHandles.length; i++) {
				if (projectDevelopmentLine.sameItemId(devLineHandles[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.191"), area.getName())); //$NON-NLS-1$
			}
		}
	}


	/**
	 * Checks a development line from its own side, then the ids of all lines in its project area,
	 * then its top-level iterations, then its current iteration.
	 */
	private void validateDevelopmentLine(IDevelopmentLine line) throws TeamRepositoryException {
		IRepositoryItemService repository = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectArea projectArea = null;
		try {
			projectArea = (IProjectArea) repository.fetchItem(line.getProjectArea(), IRepositoryItemService.COMPLETE);
		} catch (ItemNotFoundException e) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.139"), line.getLabel())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.140"), line.getLabel())); //$NON-NLS-1$
		}

		// Make sure this development line is listed by its project area
		IDevelopmentLineHandle[] lineHandles = projectArea.getDevelopmentLines();
		if (!containsHandle(lineHandles, line)) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.9"),line.getLabel(),projectArea.getName())); //$NON-NLS-1$
		}
		
		IFetchResult fetchResult = repository.fetchItemsPermissionAware(lineHandles, null);
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.128")); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.141"), projectArea.getName())); //$NON-NLS-1$
		}
		
		// Development line's ids must be unique
		Set ids = new HashSet();
		List areaLines = fetchResult.getRetrievedItems();
		for (Iterator iterator = areaLines.iterator(); iterator.hasNext();) {
			IDevelopmentLine areaLine = (IDevelopmentLine) iterator.next();
			// Ids must be unique across all lines of the area, not just differ from this line's
			// id.
			if (ids.add(areaLine.getId())) {
				continue;
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.8"),areaLine.getId())); //$NON-NLS-1$
		}

		// Make sure first level iterations exist and are parentless and are direct childed
		fetchResult = repository.fetchItemsPermissionAware(line.getIterations(), null);
		if (fetchResult.getNotFoundItems().size() > 0) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.10"),line.getLabel())); //$NON-NLS-1$
		}
		if (fetchResult.getPermissionDeniedItems().size() > 0) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.142"), projectArea.getName())); //$NON-NLS-1$
		}
		boolean archivedLine = line.isArchived();
		List iterations = fetchResult.getRetrievedItems();
		for (Iterator iterator = iterations.iterator(); iterator.hasNext();) {
			IIteration iteration = (IIteration) iterator.next(); 
			// Each top-level iteration must name this line, must have no parent and, when the line
			// is archived, must be archived itself. The tests run in that order, so the first
			// failing condition decides the message: an iteration from another line is reported as
			// such even if it also has a parent.
			if (iteration.getDevelopmentLine().sameItemId(line)) {
				if (iteration.getParent() == null) {
					// An archived line may only hold archived iterations
					if (archivedLine && !iteration.isArchived()) {
						throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.13"),line.getLabel(),iteration.getLabel())); //$NON-NLS-1$
					}
					continue;
				}
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.12"),line.getLabel(),iteration.getLabel())); //$NON-NLS-1$
			}
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.11"),line.getLabel(),iteration.getLabel())); //$NON-NLS-1$
		}
		
		// Current iteration must belong to this line
		validateCurrentIteration(line,repository);
	}


	/**
	 * A line without a current iteration passes. The current iteration only has to name this line;
	 * it does not have to be top-level or appear in the line's iteration list.
	 */
	private void validateCurrentIteration(IDevelopmentLine line, IRepositoryItemService repository) throws TeamRepositoryException {
		IIterationHandle currentHandle = line.getCurrentIteration();
		if (currentHandle == null) {
			return;	
		}
		IIteration current = null;
		try {
			current = (IIteration) repository.fetchItem(currentHandle, null);
		} catch (ItemNotFoundException e) { 
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.143"),line.getName())); //$NON-NLS-1$
		} catch (PermissionDeniedException e) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.144"),line.getName()));//$NON-NLS-1$
		}			
		IDevelopmentLineHandle handle = current.getDevelopmentLine();
		// A current iteration with no development line is rejected the same way as one that
		// belongs to another line.
		if (handle == null || !handle.sameItemId(line)) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.14")); //$NON-NLS-1$
		}

	}
}
