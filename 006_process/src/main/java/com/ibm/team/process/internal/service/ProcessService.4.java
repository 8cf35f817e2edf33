package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessAttachmentHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessContainerHandle;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IProjectLinkHandle;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProjectArea;
import com.ibm.team.process.internal.common.ProjectLink;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.IReconcileReport;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.ReconcileKind;
import com.ibm.team.repository.common.model.ReconcileReport;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.permission.read.IInternalContextManagerService;
import java.util.ArrayList;
import java.util.Date;
import org.eclipse.osgi.util.NLS;

public class ProcessService
extends AbstractService
implements IProcessService, IProcessServerService, IProcessInternalServerService {

	/**
	 * Saves a process item and returns {previous state, saved state}; the previous state is null
	 * when the item did not exist yet. Permission and license checks run before the save, and
	 * removed attachments and links are deleted only after a save has succeeded.
	 */
	protected Object doTransactionalSaveProcessItem(IProcessItem newItem, boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException, LicenseNotGrantedException, PermissionDeniedException, StaleDataException {
		IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
		IProcessItem previousItem= null;
		try {
			previousItem= (IProcessItem)itemService.fetchItem(newItem.getItemHandle(), computeProperties(newItem));
		} catch (ItemNotFoundException exc) {
			// an item that is not found leaves previousItem null, which is treated as a new item
		}
		IProcessItem oldState= previousItem;
		IProcessItem newState= newItem;
		IProcessItem savedState;

		try {
			// Validation must come before setComputedFields: a project link's unique id
			// dereferences its project area, which is only guaranteed non-null once
			// validateProjectLinkPreSave has passed.
			validatePreSave(newState);
			setComputedFields(newItem);

			// Type 1 with no stored state means a new project area. It needs the license and
			// JazzProjectAdmins, and it is persisted by initializeProcess rather than by saveItem.
			if (1 == newItem.getProcessItemType() && previousItem == null) {
				// inserting project area
				((ILicenseService)getService(ILicenseService.class)).assertLicense("com.ibm.team.process.server.saveProjectArea");
				((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.28"));
				updateProjectAreaVisiblity(new IProcessItem[] { newItem }, new ArrayList());
				addContextURLMapping((IProjectArea)newItem);					
				// The implied read access list must exist before initializeProcess, because the
				// project area refers to it.
				createImpliedItems((IProjectArea)newItem);
				savedState= initializeProcess((IProjectArea)newItem);
			}
			else {

				// check permissions
				if (newItem instanceof IProcessArea && previousItem instanceof IProcessArea) {
					// updating an existing process area
					// CHECKSTYLE:OFF
					IProcessArea previousArea= (IProcessArea)previousItem;
					IProcessArea newArea= (IProcessArea)newItem;
					if (previousArea instanceof IProjectArea && newArea instanceof IProjectArea) {
						ProjectArea newProjectArea= (ProjectArea)newArea;
						ProjectArea previousProjectArea= (ProjectArea)previousArea;
						// Flipping the initialized flag in either direction needs
						// JazzProjectAdmins, even for the area's own administrators.
						if (newProjectArea.isInitialized() != previousProjectArea.isInitialized()) {
							((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.29"));
						}
						//Check if we are changing the readAccessList, in this case we need to check
						//if the user administers the project area
						IReadAccessListHandle previousAccess= previousProjectArea.getReadAccessList();
						IReadAccessListHandle newAccess= newProjectArea.getReadAccessList();
						// A change is a null/non-null switch or a different list id. The first
						// clause catches a null previousAccess before sameItemId is reached.
						if (
								(previousAccess == null && newAccess != null)
								|| (newAccess == null && previousAccess != null)
								|| (newAccess != null && !newAccess.sameItemId(previousAccess))) {
									//check if user have admin permission on this process
									if (!isProcessAreaAdministrator(previousProjectArea)) {
										((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189"));
								}
						}
					}
					// check if we are changing the administrators
					if (!equalAdministrators(previousArea, newArea)) {
						// check if user have admin permission on this process
						if (!isProcessAreaAdministrator(previousArea)) {
							((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.30"));
						}
					}
					// CHECKSTYLE:ON
				}
				// Every process definition save needs the license and JazzProjectAdmins. Only the
				// message differs between create (no previous state) and update.
				if (newItem instanceof IProcessDefinition) {
					assertCanSaveProcessDefinition((IProcessDefinition)previousItem);
				}
				else if (newItem instanceof IProcessAttachment && ((IProcessAttachment)newItem).getProcessContainer() instanceof IProcessDefinitionHandle) {
					((ILicenseService)getService(ILicenseService.class)).assertLicense("com.ibm.team.process.server.saveProcessTemplate");
					((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.122"));
				}
				// check that if we are allowed to change the the read access list
				else if (newItem instanceof IReadAccessList && previousItem instanceof IReadAccessList && !equalReadAccessLists((IReadAccessList)previousItem, (IReadAccessList)newItem)) {
					// we need to check if user holds admin rights for the parent project area
					IProjectArea projectArea = (IProjectArea) itemService.fetchItem(((IReadAccessList)newItem).getProjectArea(), IRepositoryItemService.COMPLETE);
					if (!isProcessAreaAdministrator(projectArea)) {
						((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", Messages.getClientString("ProcessService.189"));
					}
				}
				savedState= (IProcessItem)itemService.saveItem(newState);
			}

			validatePostSave(oldState, savedState, ignoreLicenseValidation);
		} catch (StaleDataException x) {
			IReconcileReport report= computeReconcileReport(newState);
			StaleDataReconciler reconciler= new StaleDataReconciler();
			boolean isConflictResolved= reconciler.reconcile(report);
			if (!isConflictResolved) {
				x.setData(report);
				throw x;
			}
			// The merged item is validated again because the merge may combine fields that were
			// never validated together.
			IProcessItem merged= (IProcessItem)report.getMergeResult();
			validatePreSave(merged);
			savedState= (IProcessItem)itemService.saveItem(merged);
			validatePostSave(oldState, savedState, ignoreLicenseValidation);
		}

		// Only updates have a previous container to compare, so inserts never delete anything.
		if (savedState instanceof IProcessContainer && previousItem instanceof IProcessContainer) {
			// Check if some of the attachments needs to be deleted
			deleteRemovedAttachments((IProcessContainer)savedState, (IProcessContainer)previousItem);
			if (savedState instanceof IProjectArea) {
				// Check if some of the links needs to be deleted
				deleteRemovedLinks((IProjectArea)savedState, (IProjectArea)previousItem);
			}
		}

		return new IProcessItem[] { oldState, savedState, };
	}

	private void addContextURLMapping(
			IProjectArea projectArea) throws TeamRepositoryException{
		// Maps "/process/project-areas/<uuid>" to the project area's item id as its context.
		StringBuffer buffer = new StringBuffer();
		buffer.append("/process/project-areas/");
		buffer.append(projectArea.getItemId().getUuidValue());
		((IInternalContextManagerService)getService(IInternalContextManagerService.class)).addContextURLMapping(buffer.toString(),projectArea.getItemId());
	}
	
	/**
	 * Creates and saves a read access list only when the project area has none. The list's context
	 * id is the project area's own item id.
	 */
	protected void createImpliedItems(IProjectArea projectArea)
			throws TeamRepositoryException {
		if (projectArea.getReadAccessList() == null) {
			IReadAccessList accesList = (IReadAccessList) IReadAccessList.ITEM_TYPE.createItem();
			accesList.setProjectArea(projectArea);
			accesList.setContextId(projectArea.getItemId());
			((ProjectArea)projectArea).setReadAccessList(accesList);
			IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
			itemService.saveItem(accesList);
		}
	}

	/**
	 * Compares contributor lists as multisets, ignoring order. Each match is consumed by writing
	 * null into the array returned by getContributors. Example: [A,B] vs [B,A] is equal; [A] vs
	 * [A,A] leaves one A unconsumed, so the result is false.
	 */
	protected boolean equalReadAccessLists(IReadAccessList previousAccess, IReadAccessList newAccess) throws TeamRepositoryException{
		IContributorHandle[] previousContributors = previousAccess.getContributors();
		IContributorHandle[] newContributors = newAccess.getContributors();
		for (int i = 0; i < previousContributors.length; i++) {
			IContributorHandle previousContributor = previousContributors[i];
			boolean found = false;
			for (int j = 0; j < newContributors.length; j++) {
				if(previousContributor.sameItemId(newContributors[j])){
					found = true;
					//just mark as used
					newContributors[j] = null;
					break;
				}
			}
			if(!found){
				return false;
			}
		}
		// check that the new array was entirely consumed
		for (int i = 0; i < newContributors.length; i++) {
			if(newContributors[i] != null){
				return false;
			}
		}
		return true;
	}

	private void setComputedFields(IProcessItem item) {
		if (item instanceof IProcessArea) {
			setProcessAreaComputedFields((ProcessArea) item);
		}
		else if (item instanceof IProjectLink) {
			setProjectLinkComputedFields((ProjectLink) item);
		}
	}

	/**
	 * A project area's unique name is its display name, and it is its own project area. A team
	 * area's unique name is its uuid, so team area names need not be unique.
	 */
	private void setProcessAreaComputedFields(ProcessArea processArea) {
		if (processArea instanceof IProjectArea) {
			ProjectArea projectArea= (ProjectArea)processArea;
			projectArea.setUniqueName(projectArea.getName());
			projectArea.setProjectArea(projectArea);
		}
		else if (processArea instanceof ITeamArea) {
			processArea.setUniqueName(processArea.getItemId().getUuidValue());
		}
	}

	private void setProjectLinkComputedFields(ProjectLink projectLink) {
		// The parts are joined without separators. Example: uuid "U", type "t", urls "a" and "b"
		// give "Utab".
		projectLink.setUniqueId(projectLink.getProjectArea().getItemId().getUuidValue() + projectLink.getLinkType() + projectLink.getTargetUrl() + projectLink.getTargetServicesUrl());
	}

	private void assertCanSaveProcessDefinition(IProcessDefinition previousDefinition) throws LicenseNotGrantedException, PermissionDeniedException {
		((ILicenseService)getService(ILicenseService.class)).assertLicense("com.ibm.team.process.server.saveProcessTemplate");
		String message= (previousDefinition == null) ?
				Messages.getClientString("ProcessService.31") :
					Messages.getClientString("ProcessService.32");
		((IPermissionService)getService(IPermissionService.class)).assertPermissionWithMessage("JazzProjectAdmins", message);
	}

	/**
	 * The lengths must match, and every previous administrator must appear somewhere in the new
	 * array; order is ignored.
	 */
	private boolean equalAdministrators(IProcessArea previousArea, IProcessArea newArea) {
		IContributorHandle[] previousAdministrators = previousArea.getAdministrators();
		IContributorHandle[] newAdministrators = newArea.getAdministrators();
		if (previousAdministrators.length != newAdministrators.length) {
			return false;
		}
		for (int i = 0; i < previousAdministrators.length; i++) {
			IContributorHandle previousMember = previousAdministrators[i];
			boolean found = false;
			for (int j = 0; j < newAdministrators.length; j++) {
				IContributorHandle newMember = newAdministrators[j];
				if (newMember.sameItemId(previousMember)) {
					found = true;
					break;
				}
			}

			if (!found) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Attachments present in the previous container but missing from the new one are deleted from
	 * the repository.
	 */
	protected void deleteRemovedAttachments(IProcessContainer newContainer, IProcessContainer previousContainer) throws TeamRepositoryException {
		IProcessAttachmentHandle[] previousHandles = previousContainer.getAttachments();
		IProcessAttachmentHandle[] newHandles = newContainer.getAttachments();
		for (int i = 0; i < previousHandles.length; i++) {
			IProcessAttachmentHandle previousHandle = previousHandles[i];
			boolean found = false;
			for (int j = 0; j < newHandles.length; j++) {
				IProcessAttachmentHandle newHandle = newHandles[j];
				if (newHandle.sameItemId(previousHandle)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// the previousAttachemnt has been removed we need to delete it
				IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
				itemService.deleteItem(previousHandle);
			}
		}
	}

	/**
	 * Same rule as for attachments, applied to the project links of a project area.
	 */
	protected void deleteRemovedLinks(IProjectArea newProjectArea, IProjectArea previousProjectArea) throws TeamRepositoryException {
		IProjectLinkHandle[] previousHandles = previousProjectArea.getProjectLinks();
		IProjectLinkHandle[] newHandles = newProjectArea.getProjectLinks();
		for (int i = 0; i < previousHandles.length; i++) {
			IProjectLinkHandle previousHandle = previousHandles[i];
			boolean found = false;
			for (int j = 0; j < newHandles.length; j++) {
				IProjectLinkHandle newHandle = newHandles[j];
				if (newHandle.sameItemId(previousHandle)) {
					found = true;
					break;
				}
			}
			if (!found) {
				// the previousLink has been removed - we need to delete it
				IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);
				itemService.deleteItem(previousHandle);
			}
		}
	}

	/**
	 * The base is the state the client's working copy came from, the outgoing side is the client's
	 * item, and the incoming side is the current stored item. The merge result starts as a working
	 * copy of the incoming item.
	 */
	private IReconcileReport computeReconcileReport(IProcessItem newItem) throws TeamRepositoryException {
		IRepositoryItemService itemService= (IRepositoryItemService)getService(IRepositoryItemService.class);

		ReconcileReport report= (ReconcileReport)RepositoryFactory.eINSTANCE.createReconcileReport();

		// fetch the state to which newState was a work copy, and compute the reconcile report
		IAuditableHandle stateHandle= (IAuditableHandle)newItem.getItemType().createItemHandle(newItem.getItemId(), ((Auditable)newItem).getWorkingCopyPredecessor());
		report.setBase((IAuditable)itemService.fetchState(stateHandle, IRepositoryItemService.COMPLETE));
		report.setOutgoing((IAuditable)newItem);
		IAuditable incoming= (IAuditable)itemService.fetchItem(newItem.getItemHandle(), IRepositoryItemService.COMPLETE);
		report.setIncoming(incoming);
		report.setMergeResult((IAuditable)incoming.getWorkingCopy());
		report.setInternalKind(ReconcileKind.CONFLICTING_UPDATE_LITERAL);

		return report;
	}

	/**
	 * Type codes: 1 project area, 2 team area, 3 process definition, 5 development line, 6
	 * iteration, 7 iteration type, 8 attachment, 9 read access list, 10 project link. Other codes
	 * get no pre-save checks.
	 */
	private void validatePreSave(IProcessItem newItem) throws ProcessDataValidationException, TeamRepositoryException {
		switch (newItem.getProcessItemType()) {
			case 1:
				validateProjectAreaPreSave((IProjectArea)newItem); break;
			case 2:
				validateTeamAreaPreSave((ITeamArea)newItem); break;
			case 3:
				validateProcessDefinitionPreSave((IProcessDefinition)newItem); break;
			case 7:
				validateIterationTypePreSave((IIterationType)newItem); break;
			case 6:
				validateIterationePreSave((IIteration)newItem); break;
			case 5:
				validateDevelopmentLinePreSave((IDevelopmentLine)newItem); break;
			case 8:
				validateAttachmentPreSave((IProcessAttachment)newItem); break;
			case 9:
				validateReadAccessListPresave((IReadAccessList)newItem); break;
			case 10:
				validateProjectLinkPreSave((IProjectLink)newItem); break;
		}
	}

	private void validateReadAccessListPresave(IReadAccessList readAccessList) throws ProcessDataValidationException {
		if(readAccessList.getProjectArea() == null){
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.182"));
		}
	}
	
	/**
	 * Blank means null or whitespace only.
	 */
	private void validateProjectLinkPreSave(IProjectLink projectLink) throws TeamRepositoryException {
		if (projectLink.getProjectArea() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.201"));
		}
		String label= projectLink.getLabel();
		if (label == null || label.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.202"));
		}
		String linkType= projectLink.getLinkType();
		if (linkType == null || linkType.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.203"));
		}
		String targetUrl= projectLink.getTargetUrl();
		if (targetUrl == null || targetUrl.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.204"));
		}

		String targetServicesUrl= projectLink.getTargetServicesUrl();
		if (targetServicesUrl == null || targetServicesUrl.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.15"));
		}
		//Check if a project link with same link type, target-URL and target-Services-URL does not exist
		IProjectLink existingProjectLink =  findProjectLink(projectLink.getProjectArea(), linkType, targetUrl, targetServicesUrl);
		if (existingProjectLink != null && !existingProjectLink.sameItemId(projectLink)){
			throw new ProcessDataValidationException(NLS.bind(Messages.getClientString("ProcessService.18"), new String[]{linkType,targetUrl,targetServicesUrl}));
		}
	}

	/**
	 * Path is checked without trimming, so a path of only spaces is accepted.
	 */
	private void validateAttachmentPreSave(IProcessAttachment attachment) throws ProcessDataValidationException {
		String path= attachment.getPath();
		if (path == null || path.length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.33"));
		}
		IContent content= attachment.getContent();
		if (content == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.34"));
		}
		IProcessContainerHandle processContainer= attachment.getProcessContainer();
		if (processContainer == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.35"));
		}
	}

	private void validateIterationTypePreSave(IIterationType newType) throws ProcessDataValidationException {
		String id= newType.getId();
		// The id is checked without trimming, unlike development line and iteration ids.
		if (id == null || id.length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.36"));
		}
		if (newType.getProjectArea() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.115"));
		}
	}

	/**
	 * Runs the save-time checks without saving. The item is passed as both previous and new state,
	 * and license checks are skipped.
	 */
	public void validateProcessItem(IProcessItem processItem) throws ProcessDataValidationException, TeamRepositoryException {
		validatePreSave(processItem);
		validatePostSave(processItem, processItem, true);

		if (processItem instanceof IProcessArea) {
			// check hierarchy
			IProjectArea parentProjectArea;
			if (processItem instanceof IProjectArea) {
				parentProjectArea= (IProjectArea)processItem;
			}
			else {
				// A team area's hierarchy is validated through its stored project area.
				parentProjectArea= (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(((IProcessArea)processItem).getProjectArea(), IRepositoryItemService.COMPLETE);
			}
			validateHierarchy(parentProjectArea);
		}

		// check iteration structure
		IProcessItem[] processItems= new IProcessItem[1];
		processItems[0]= processItem;
		validateIterationStructure(processItems);

		validateAttachments(processItems);
		validateProjectLinks(processItems);
		validateReadAccessLists(processItems);
	}

	/**
	 * Only project areas, team areas and process definitions have post-save checks. previousItem
	 * is null for newly created items.
	 */
	private void validatePostSave(IProcessItem previousItem, IProcessItem newItem, boolean ignoreLicenseValidation) throws ProcessDataValidationException, TeamRepositoryException {
		switch (newItem.getProcessItemType()) {
			case 1:
				validateProjectAreaPostSave((IProjectArea)previousItem, (IProjectArea)newItem); break;
			case 2:
				validateTeamAreaPostSave((ITeamArea)previousItem, (ITeamArea)newItem); break;
			case 3:
				validateProcessDefinitionPostSave((IProcessDefinition)previousItem, (IProcessDefinition)newItem, ignoreLicenseValidation); break;
		}
	}

	private void validateDevelopmentLinePreSave(IDevelopmentLine newLine) throws ProcessDataValidationException {
		if (newLine.getProjectArea() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.37"));
		}
		String id= newLine.getId();
		if (id == null || id.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.38"));
		}
		// An end date requires a start date. A start date alone is allowed, and equal start and
		// end dates pass because after() is strict.
		Date endDate= newLine.getEndDate();
		if (endDate != null) {
			Date startDate= newLine.getStartDate();
			if (startDate == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.192"));
			}
			if (startDate.after(endDate)) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.193"));
			}
		}
	}

	private void validateIterationePreSave(IIteration newIteration) throws ProcessDataValidationException {
		if (newIteration.getDevelopmentLine() == null) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.39"));
		}
		String id= newIteration.getId();
		if (id == null || id.trim().length() == 0) {
			throw new ProcessDataValidationException(Messages.getClientString("ProcessService.40"));
		}
		// Same date rules as for development lines: an end date needs a start date that is not
		// after it.
		Date endDate= newIteration.getEndDate();
		if (endDate != null) {
			Date startDate= newIteration.getStartDate();
			if (startDate == null) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.41"));
			}
			if (startDate.after(endDate)) {
				throw new ProcessDataValidationException(Messages.getClientString("ProcessService.42"));
			}
		}
	}

}
