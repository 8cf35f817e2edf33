/*
 * Serves two REST requests for the filesystem layer: a change-set lookup and a per-file blame
 * query. getChangeSet validates its parameters, then inside a transaction fetches the change set,
 * and the workspace when one is named. It takes the base DTO from the SCM REST service and passes
 * that DTO's changes to FilesystemRestUtils.fillInChangeSetDTO. getBlame builds item handles from
 * UUID strings and turns the change-set handles returned by the filesystem service into UUID
 * strings. Missing or conflicting parameters raise IllegalArgumentException with a localized
 * message.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.rest.IFilesystemRestService;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.filesystem.service.internal.ServiceHelper;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.rest.IScmRestService;
import com.ibm.team.scm.common.internal.rest.dto.ChangeSetDTO;

import org.eclipse.osgi.util.NLS;

public class FilesystemRestService extends AbstractService implements IFilesystemRestService {

	public FilesystemRestService() {
		super();
	}
	
	/**
	 * The service is looked up on every call rather than kept in a field.
	 */
	private IFilesystemService getFilesystemService() {
		return (IFilesystemService) getService(IFilesystemService.class);
	}

	@Override
	public ChangeSetDTO getChangeSet(final IScmRestService.ParmsGetChangeSet parms) throws TeamRepositoryException {
		// Validation runs before the transaction is opened, so a null id fails without starting
		// one.
		validate(parms);
		// The anonymous ITransactionRunnable does nothing except forward to getChangeSet0.
		return (ChangeSetDTO) runInTransaction(true, new ITransactionRunnable<ChangeSetDTO>() {
			@Override
			public ChangeSetDTO run() throws TeamRepositoryException {
				return getChangeSet0(parms);
			}
		});
	}

	private ChangeSetDTO getChangeSet0(IScmRestService.ParmsGetChangeSet parms) throws TeamRepositoryException {
		ServiceHelper serviceHelper = new ServiceHelper(this);
		IRepositoryItemService repoItemService = serviceHelper.getRepoItemService();

		// This stays null when the id string is empty or names no existing workspace, and that
		// null is what fillInChangeSetDTO receives.
		IWorkspaceHandle workspaceHandle = null;
		String workspaceItemIdString = parms.workspaceItemId;
		// validate has rejected a null id, so an empty string is the only way to ask for no
		// workspace.
		if (workspaceItemIdString.length() > 0) {
			workspaceHandle = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceItemIdString), null);
			try {
				// The handle is replaced by the fetched item, and an ItemNotFoundException is
				// swallowed so an unknown workspace id does not fail the request.
				workspaceHandle = (IWorkspace) repoItemService.fetchItem(workspaceHandle, null);
			} catch (ItemNotFoundException e) {
				workspaceHandle = null;
			}
		}

		IChangeSetHandle changeSetHandle = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.changeSetItemId), null);
		// Unlike the workspace lookup, a missing change set is not caught here, and the exception
		// propagates to the caller.
		IChangeSet changeSet = (IChangeSet) repoItemService.fetchItem(changeSetHandle, null);

		// The SCM REST service builds the base DTO from the same parms; this method then only adds
		// filesystem details to its change list.
		ChangeSetDTO result = ((IScmRestService)getService(IScmRestService.class)).getChangeSet(parms);

		// This value is passed to fillInChangeSetDTO as null.
		Long maxDiffLengthConfigValue = null;

		FilesystemRestUtils.fillInChangeSetDTO(
				result.getChanges(), 
				changeSet, 
				maxDiffLengthConfigValue,
				workspaceHandle,
				result.getComponent(),
				serviceHelper,
				getLog());

		return result;
	}

	private void validate(IScmRestService.ParmsGetChangeSet parms) throws TeamRepositoryException {
		// Both ids must be non-null, although the workspace id may be an empty string.
		required(parms.workspaceItemId, "workspaceItemId");
		required(parms.changeSetItemId, "changeSetItemId");
	}

	public String[] getBlame(ParmsGetBlame parms) throws TeamRepositoryException {
		validate(parms);
		
		UUID itemId = UUID.valueOf(parms.fileItemId);
		// Without a state id, the file handle is created with a null state.
		UUID stateId = parms.fileStateId == null ? null : UUID.valueOf(parms.fileStateId);
		IFileItemHandle fh = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(itemId, stateId);
		// The change-set id is optional; when it is absent, a null handle is passed to the blame
		// call.
		IChangeSetHandle cs = parms.changeSetItemId == null ? null
				: (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.changeSetItemId), null);
		
		IChangeSetHandle[] resultCS;
		// validate ensures that exactly one of the workspace or baseline ids is set, so the else
		// branch always has a baseline id.
		if (parms.workspaceItemId != null) {
			IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null);
			IComponentHandle cmp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
			resultCS = getFilesystemService().getBlameWS(ws, cmp, fh, cs, null, null);
		} else {
			IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.baselineItemId), null);
			resultCS = getFilesystemService().getBlame(bh, fh, cs, null, null);
		}
		// Each returned handle becomes its UUID string at the same index, so the output keeps the
		// service's order even though the loop runs backward.
		String[] result = new String[resultCS.length];
		for (int i = resultCS.length - 1; i >= 0; i--) {
			result[i] = resultCS[i].getItemId().getUuidValue();
		}
		return result;
	}

	private void validate(ParmsGetBlame parms) throws TeamRepositoryException {
		required(parms.fileItemId, "fileItemId"); //$NON-NLS-1$
		// Both-null and both-set are rejected: with baseline "b" and workspace "w", the test is
		// false == false, which is true, so it throws.
		if ((parms.baselineItemId == null) == (parms.workspaceItemId == null)) {
			throw new IllegalArgumentException(Messages.getString("FilesystemRestService.1")); //$NON-NLS-1$
		}
		// A component id is accepted only together with a workspace id, so a baseline plus a
		// component throws, as does a workspace without a component.
		if ((parms.workspaceItemId == null) != (parms.componentItemId == null)) {
			throw new IllegalArgumentException(Messages.getString("FilesystemRestService.2")); //$NON-NLS-1$
		}
	}

	/**
	 * Only null is rejected; empty strings pass this check.
	 */
	private void required(Object value, String parmName) {
		if (value == null) {
			throw new IllegalArgumentException(
				NLS.bind(Messages.getString("FilesystemRestService.0"), parmName)); //$NON-NLS-1$
		}
	}

}
