package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ProcessCommon;
import com.ibm.team.process.common.advice.IItemsResponse;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ItemHandleAwareHashSet;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemServiceIterator;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ItemServiceIteratorFactory;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IProcessInternalServerService
{

    /**
     * Checks that the iteration is listed by its parent, or by its development line when it has no
     * parent. It also checks that all siblings have distinct ids and that every child points back
     * to this iteration. It ends by validating the line's current iteration.
     */
    private void validateIteration(IIteration iteration) throws TeamRepositoryException {
		IRepositoryItemService repository = (IRepositoryItemService)getService(IRepositoryItemService.class);
    	
    	//retrieve the development line associated with the iteration (or fail)
    	IDevelopmentLine line = null;
    	try {
    		line = (IDevelopmentLine) repository.fetchItem(iteration.getDevelopmentLine(), IRepositoryItemService.COMPLETE );
		} catch (ItemNotFoundException e1) {
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.147"),iteration.getLabel()));  //$NON-NLS-1$
		} catch (PermissionDeniedException e1) {
			throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.148"),iteration.getLabel()));  //$NON-NLS-1$
		}    	

    	
    	List peerIterations;

    	//if there is a parent iteration, the new iteration must be known by it,
    	//or
    	//if there is no parent iteration, the new iteration must be known by the development line
    	IIterationHandle parentHandle = iteration.getParent();
    	if (parentHandle != null) {
    		//fetch the parent iteration to find its sibling iterations
			IIteration parent = null;
			try {
				parent = (IIteration)repository.fetchItem(parentHandle, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.149"),iteration.getLabel()));  //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.150"),iteration.getLabel()));  //$NON-NLS-1$
			}
	    	
			//ensure parent iteration knows iteration
	    	IIterationHandle[] childHandles = parent.getChildren();
	    	if ( ! containsHandle(childHandles, iteration)) 
	    		throw new ProcessDataValidationException(
	    				NLS.bind(Messages.getClientString("ProcessService.17"), iteration.getLabel(), parent.getLabel()));  //$NON-NLS-1$
	    	
	    	// The siblings include the iteration itself, so the id check below also catches a
	    	// sibling that reuses its id.
	    	IFetchResult fetchResult = repository.fetchItemsPermissionAware(childHandles, null);
	    	if (fetchResult.getNotFoundItems().size()>0) 
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.151"),parent.getLabel()));  //$NON-NLS-1$
	    	if (fetchResult.getPermissionDeniedItems().size()>0) 
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.152"),line.getLabel()));  //$NON-NLS-1$
	    	peerIterations = fetchResult.getRetrievedItems();
    	}
    	else {
    		//fetch the development line iterations to find the iteration's siblings 
			IIterationHandle[] childHandles = line.getIterations();
	    	
			//ensure development line knows iteration
	    	if ( ! containsHandle(childHandles, iteration)) 
	    		throw new ProcessDataValidationException(
	    				NLS.bind(Messages.getClientString("ProcessService.19"), iteration.getLabel(), line.getLabel()));  //$NON-NLS-1$

	    	IFetchResult fetchResult = repository.fetchItemsPermissionAware(childHandles, null);

	    	if (fetchResult.getNotFoundItems().size()>0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.153"), line.getLabel())); //$NON-NLS-1$
	    	if (fetchResult.getPermissionDeniedItems().size()>0)
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.154"), line.getLabel())); //$NON-NLS-1$
	    	peerIterations = fetchResult.getRetrievedItems();
    	}

    	//ensure the sibling iterations have unique ids
    	Set ids = new HashSet();
    	Iterator iterator = peerIterations.iterator();
    	while (iterator.hasNext()) {
    		IIteration child = (IIteration) iterator.next();

    		//fail on the first id that appears twice
    		if ( ! ids.add(child.getId()))
	    		throw new ProcessDataValidationException(
	    				NLS.bind(Messages.getClientString("ProcessService.16"), child.getId()));  //$NON-NLS-1$
    	}
    	
    	//if iteration has children, the each child must identify this iteration as the parent.
    	//  The case that the child list contains iteration has already been validated above.
    	IIterationHandle[] childrenHandles = iteration.getChildren();
    	if (childrenHandles.length > 0) {
    	    boolean iterationArchived = iteration.isArchived();
			IFetchResult fetchResult = repository.fetchItemsPermissionAware(childrenHandles, IRepositoryItemService.COMPLETE); 
	    	if (fetchResult.getNotFoundItems().size()>0) {
		    	throw new ProcessDataValidationException(
		    			NLS.bind(Messages.getClientString("ProcessService.20"), iteration.getLabel()));  //$NON-NLS-1$
	    	}
	    	if (fetchResult.getPermissionDeniedItems().size()>0) {
		    	throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.155"), line.getLabel())); //$NON-NLS-1$
	    	}
			List children = fetchResult.getRetrievedItems();
    	    Iterator childIterator = children.iterator();
			while (childIterator.hasNext()) {
				IIteration childItem = (IIteration) childIterator.next();
		    	IIterationHandle parent = childItem.getParent();
		    	if (parent == null || (!parent.sameItemId(iteration))) {
			    	throw new ProcessDataValidationException(
			    			NLS.bind(Messages.getClientString("ProcessService.21"), iteration.getLabel(), childItem.getName()));  //$NON-NLS-1$
	    	    }
		    	// An archived iteration may only have archived children. An unarchived child under
		    	// an archived parent is rejected.
		    	if (iterationArchived && !childItem.isArchived()) {

			    	throw new ProcessDataValidationException(
			    			NLS.bind(Messages.getClientString("ProcessService.22"), iteration.getLabel(), childItem.getLabel()));  //$NON-NLS-1$
		    	}
			}
    	}

    	//if iteration has a type, ensure it exists, and is accessible to the user
    	IIterationTypeHandle typeHandle = iteration.getIterationType();
    	// The fetched type is not used. The fetch only confirms that the type exists and can be
    	// read.
    	if (typeHandle != null) {
    		try {
				((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(typeHandle, IRepositoryItemService.COMPLETE);
			} catch (ItemNotFoundException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.112"), iteration.getLabel()));  //$NON-NLS-1$
			} catch (PermissionDeniedException e) {
				throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.156"), line.getLabel())); //$NON-NLS-1$
			}
    	}

	    //Validate the current iteration of the development line
		validateCurrentIteration(line, repository);
    }




	/**
	 * Only process areas contribute. The handle-aware set keeps one entry per project area, so
	 * each hierarchy is validated once even when several of its areas were saved.
	 */
	protected void validateItemHierarchies(IProcessItem[] savedItems) throws TeamRepositoryException {
		ItemHandleAwareHashSet affectedProjectAreas = new ItemHandleAwareHashSet();
		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProcessArea) {
				IProjectAreaHandle projectArea = ((IProcessArea) item).getProjectArea();
				affectedProjectAreas.add(projectArea);
			}
		}
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IItemServiceIterator projectAreaIterator = ItemServiceIteratorFactory.INSTANCE.createFetchItemsIterator(itemService, (IItemHandle[]) affectedProjectAreas
				.toArray(new IItemHandle[affectedProjectAreas.size()]), IRepositoryItemService.COMPLETE);
		while (projectAreaIterator.hasNext()) {
			IProjectArea projectArea = (IProjectArea) projectAreaIterator.next();
			if (projectArea == null) {
				try {
					itemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);
				} catch (ItemNotFoundException e) {
					throw new ProcessDataValidationException(Messages.getClientString("ProcessService.157")); //$NON-NLS-1$
				} catch (PermissionDeniedException e) {
					throw new PermissionDeniedException(Messages.getClientString("ProcessService.158")); //$NON-NLS-1$
				}
			}
			validateHierarchy(projectArea);
		}
	}

    /**
     * Matches by item id only, so a handle to any state of the same item counts. A null handle is
     * never contained.
     */
    private boolean containsHandle(IItemHandle[] collection, IItemHandle handle) {
    	if (handle != null) {
	    	for (int i = 0; i < collection.length; i++) {
				if (handle.sameItemId(collection[i]))
				    return true;
			}
	    	return false;
    	}
    	else
			return false;
	}

    public IItemsResponse saveProcessItem(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItems(new IProcessItem[] { newItem });
    }

	/**
	 * Plain saves never force an override and always keep license validation.
	 */
	public IItemsResponse saveProcessItems(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException {
		return saveProcessItemsWithOverride(newItems, false, false);
	}

    public IItemsResponse saveProcessItemWithOverride(IProcessItem newItem, boolean forceOverride) throws ProcessDataValidationException, TeamRepositoryException {
    	return saveProcessItemsWithOverride(new IProcessItem[] { newItem }, forceOverride, false);
    }

	public IItemsResponse saveProcessDefinitionImport(IProcessItem[] newItems) throws ProcessDataValidationException, TeamRepositoryException {
	    return saveProcessItemsWithOverride(newItems, false, true);
    }

	/**
	 * Throws if any item is permission-denied. Exactly one denied item gets a message specific to
	 * its type, and two or more get a generic message. Items that are not found are simply missing
	 * from the returned list.
	 */
	private List fetchPreviousItems(IItem[] items) throws TeamRepositoryException {
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IFetchResult fetchResult = itemService.fetchItemsPermissionAware(items, IRepositoryItemService.COMPLETE);
		List permissionDeniedItems = fetchResult.getPermissionDeniedItems();
		if (permissionDeniedItems.size() == 1) {
			Object item = permissionDeniedItems.get(0);
			String message;
			if (item instanceof IProjectArea) {
				message = Messages.getClientString("ProcessService.173"); //$NON-NLS-1$
			} else if (item instanceof ITeamArea) {
				message = Messages.getClientString("ProcessService.174"); //$NON-NLS-1$
			} else if (item instanceof IDevelopmentLine) {
				message = Messages.getClientString("ProcessService.175"); //$NON-NLS-1$
			} else if (item instanceof IIteration) {
				message = Messages.getClientString("ProcessService.176"); //$NON-NLS-1$
			} else if (item instanceof IIterationType) {
				message = Messages.getClientString("ProcessService.177"); //$NON-NLS-1$
			} else if (item instanceof IProcessDefinition) {
				message = Messages.getClientString("ProcessService.178"); //$NON-NLS-1$
			} else if (item instanceof IProcessAttachment) {
				message = Messages.getClientString("ProcessService.179"); //$NON-NLS-1$
			} else { 
				message = Messages.getClientString("ProcessService.180"); //$NON-NLS-1$
			}
			throw new PermissionDeniedException(message);
		}
		if (permissionDeniedItems.size() > 0) {
			throw new PermissionDeniedException(Messages.getClientString("ProcessService.181")); //$NON-NLS-1$
		}
		return fetchResult.getRetrievedItems();
	}

	private IItemsResponse saveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {

		// The save, the post-save validations and the visibility update all run inside this one
		// transaction runnable, so they share a single unit of work.
		IItemsResponse response = (IItemsResponse) runInTransaction(false, new ITransactionRunnable() {
		    public Object run() throws TeamRepositoryException {
				return doSaveProcessItemsWithOverride(newItems, forceOverride, ignoreLicenseValidation);
		    }
		});

		return response;
	}

	protected Object doSaveProcessItemsWithOverride(final IProcessItem[] newItems, final boolean forceOverride, final boolean ignoreLicenseValidation) throws TeamRepositoryException, ProcessDataValidationException, TeamOperationCanceledException {
	    // The import path accepts only process definitions and attachments. Any other item fails
	    // the whole call before validation.
	    if (ignoreLicenseValidation) {
	    	//accept only process definitions or attachments
	    	for ( int i = 0; i < newItems.length; i++ ) {
				IProcessItem processItem = newItems[i];
				if ( ! (processItem instanceof IProcessDefinition) && ! (processItem instanceof IProcessAttachment)) {
				    throw new TeamRepositoryException("Illegal argument: Process definition import method may only be called for process definitions and attachments."); //$NON-NLS-1$
				}
			}
	    }
		//validate each item before allowing any items to be saved
		for ( int i = 0; i<newItems.length; i++ ) {
			validatePreSave(newItems[i]);
		}
	    
	    // Contexts must be set before previous items are fetched and save operations are computed.
	    // Any item whose context cannot be derived makes the whole call fail here.
	    setItemContexts(newItems);
	    
		List previousItems = fetchPreviousItems(newItems);

	    final List operations = new ArrayList();
		final List savedList = new ArrayList();
		List definitionsAndNewProjectAreas = new ArrayList();
        IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
        ProcessItemSaveUtil.computeSaveOperations(newItems, previousItems, operations, definitionsAndNewProjectAreas, itemService, this);
		IOperationReport report = null;

		// Process definitions and new project areas are saved one by one before the other
		// operations and are added first to savedList. This means savedList follows save order,
		// not request order.
		for (Iterator iterator = definitionsAndNewProjectAreas.iterator(); iterator.hasNext();) {
			IProcessItem item = (IProcessItem) iterator.next();
			item = doSaveProcessItem(item, ignoreLicenseValidation);
			savedList.add(item);
		}


		// A single operation runs directly and its report is kept. Several operations are grouped
		// into one ProcessRunnable, and the report then comes from execute, not from the runnable,
		// which returns null.
		if(operations.size()==1) {
			IItemsResponse response = executeProcessItemSaveOperation((IProcessItemSaveOperation) operations.get(0), forceOverride, false);

			IItem[] saved = response.getClientItems();
			for (int k = 0; k < saved.length; k++) {
				savedList.add(saved[k]);
			}

			report = response.getOperationReport();
		}
		else if (operations.size() > 0) {
			ProcessRunnable runnable = new ProcessRunnable() {
				public IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException {
					for (Iterator iterator = operations.iterator(); iterator.hasNext();) {
						IProcessItemSaveOperation operation = (IProcessItemSaveOperation) iterator.next();
						IItemsResponse response = executeProcessItemSaveOperation(operation, forceOverride, false);

						IItem[] saved = response.getClientItems();
						for (int i = 0; i < saved.length; i++) {
							savedList.add(saved[i]);
						}
					}
					return null;
				}
			};

			report = execute(runnable, Messages.getClientString("ProcessService.23")); //$NON-NLS-1$
		}

		// savedList is in save order. It is passed to reorderItems together with newItems to
		// produce the array that is validated and returned.
		IProcessItem[] savedItems = reorderItems(savedList, newItems);

		//analyze the impact of this save on previously existing project areas
		validateItemHierarchies(savedItems);
		validateIterationStructure(savedItems);
		validateAttachments(savedItems);
		validateProjectLinks(savedItems);
		validateReadAccessLists(savedItems);
		generateIterationStructureNotifications(savedItems);
		updateUserContexts(savedItems);
		
		//if it is required, update each project area's visibility
		updateProjectAreaVisiblity(savedItems, previousItems);
		
        IItemsResponse response = ProcessCommon.createItemsResponse();
        response.setOperationReport(report);        
        response.setClientItems(savedItems);
		return response;
    }




	protected void updateProjectAreaVisiblity(IProcessItem[] savedItems, List previousItems) throws TeamRepositoryException {

		for (int i = 0; i < savedItems.length; i++) {
			IProcessItem item = savedItems[i];
			if (item instanceof IProjectArea) {
				IProjectArea savedItem = (IProjectArea) item;
				IProjectArea previousItem = (IProjectArea) findItem(savedItem, previousItems);
				// A project area with no previous version always gets its visibility set. An
				// existing one only does when its public flag has changed.
				if (previousItem == null || ((ProjectArea)savedItem).isInternalPublic() != ((ProjectArea)previousItem).isInternalPublic()) {
					setPublic(savedItem, previousItem, ((ProjectArea)savedItem).isInternalPublic());
				}
			}
		}
    }

    protected void setItemContexts(IProcessItem[] newItems) throws TeamRepositoryException {
    	for (int i = 0; i < newItems.length; i++) {
	        IProcessItem newItem = newItems[i];
	        UUID context = computeContext(newItem, newItems);
	        if (context == null) {
	            //do not allow a null context.
	            throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.129"), newItem.getName())); //$NON-NLS-1$
	        }
		    newItem.setContextId(context);
	    }
	}

	/**
	 * Derives the context from the item type. Process definitions are public, a project area is
	 * its own context, and most other items use their project area's id. Iterations go through
	 * their development line and attachments through their container, so they end up with whatever
	 * context those items resolve to. An unlisted type yields null, which setItemContexts rejects.
	 */
	private UUID computeContext(IProcessItem newItem, IProcessItem[] newItems) throws TeamRepositoryException {
		UUID context = null;
        if (newItem instanceof IProcessDefinition) {
        	context = IContext.PUBLIC;
        }
        else if (newItem instanceof IProjectArea) {
        	context = newItem.getItemId();
        }
        else if (newItem instanceof ITeamArea) {
        	context = ((ITeamArea)newItem).getProjectArea().getItemId();
        }
        else if (newItem instanceof IDevelopmentLine) {
        	context = ((IDevelopmentLine)newItem).getProjectArea().getItemId();
        }
        else if (newItem instanceof IIteration) {
        	IIteration iteration = (IIteration) newItem;
			IDevelopmentLineHandle lineHandle = iteration.getDevelopmentLine();
			// A development line in the same batch takes precedence over the stored copy, so an
			// iteration can be saved together with a line that does not exist in the repository
			// yet.
			IDevelopmentLine line = (IDevelopmentLine) findItem(lineHandle, newItems);
			if (line == null) {
	            try {
					line = (IDevelopmentLine) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(lineHandle, IRepositoryItemService.COMPLETE);
				} catch (PermissionDeniedException pde) {
					throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.171"), iteration.getLabel())); //$NON-NLS-1$
				}
			}
			context = computeContext(line, newItems);
        }
        else if (newItem instanceof IIterationType) {
        	context = ((IIterationType)newItem).getProjectArea().getItemId();
        }
        else if (newItem instanceof IProcessAttachment) {
            IProcessAttachment attachment = (IProcessAttachment) newItem;
			IProcessContainerHandle containerHandle = attachment.getProcessContainer();
			// As with iterations, a container in the same batch takes precedence over the
			// repository copy.
			IProcessContainer container = (IProcessContainer) findItem(containerHandle, newItems);
			if (container == null) {
	            try {
					container = (IProcessContainer) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(containerHandle, IRepositoryItemService.COMPLETE);
				} catch (PermissionDeniedException pde) {
					throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.172"), attachment.getPath())); //$NON-NLS-1$
				}
			}
			context = computeContext(container, newItems);
        }
        else if (newItem instanceof IReadAccessList) {
        	context = ((IReadAccessList)newItem).getProjectArea().getItemId();
        }
        else if (newItem instanceof IProjectLink) {
        	context = ((IProjectLink)newItem).getProjectArea().getItemId();
        }
		return context;
	}


	/**
	 * Callers who are not process-area administrators of the previous version need the
	 * JazzProjectAdmins permission. This includes every caller for a brand-new area, because there
	 * is no previous area.
	 */
	private void setPublic(IProjectAreaHandle projectArea, IProjectArea previousArea, boolean isPublic) throws TeamRepositoryException {
		//project admin or project area admin only
		if (previousArea == null || !isProcessAreaAdministrator(previousArea)) {
			((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.131")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		((IInternalContextManagerService)getService(IInternalContextManagerService.class)).setPublic(projectArea.getItemId(), isPublic);
	}

}
