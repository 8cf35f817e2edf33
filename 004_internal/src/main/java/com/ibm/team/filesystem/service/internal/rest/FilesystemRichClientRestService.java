/*
 * Serves rich-client REST requests: the same blame query as the plain filesystem REST service, and
 * a batch check of whether stored file contents are present, deleted, not found or inaccessible.
 * getContentStatus validates parallel arrays of item ids and state ids and fetches the file states
 * through IScmService. It marks unusable entries inaccessible and sends the rest, with their
 * content hashes, to the server-side versioned content service in one call. An index map ties each
 * position in that compacted query back to its input position, so the result array stays aligned
 * with the request. Statuses reach the client as the string constants declared at the top.
 */
package com.ibm.team.filesystem.service.internal.rest;

import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.common.IFilesystemService;
import com.ibm.team.filesystem.common.internal.rest.IFilesystemRichClientRestService;
import com.ibm.team.filesystem.common.internal.rich.rest.dto.ContentStatusDTO;
import com.ibm.team.filesystem.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.filesystem.service.internal.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IVersionedContentService;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class FilesystemRichClientRestService extends AbstractService implements IFilesystemRichClientRestService {

	/**
	 * Parameter names reported in missing-value error messages.
	 */
	private static final String FILE_ITEM_ID = "fileItemId"; //$NON-NLS-1$
	private static final String FILE_STATE_ID = "fileItemStateId"; //$NON-NLS-1$
	/**
	 * Status strings written into each ContentStatusDTO; clients receive exactly these values.
	 */
	private static final String CONTENT_STATUS_DELETED = "deleted"; //$NON-NLS-1$
	private static final String CONTENT_STATUS_PRESENT = "present"; //$NON-NLS-1$
	private static final String CONTENT_STATUS_NOT_FOUND = "not_found"; //$NON-NLS-1$
	private static final String CONTENT_STATUS_INACCESSIBLE = "inaccessible"; //$NON-NLS-1$

	public FilesystemRichClientRestService() {
		super();
	}

	@Override
	public String[] getBlame(ParmsGetBlame parms) throws TeamRepositoryException {
		// The blame logic matches the plain REST service: exactly one context is required, and the
		// result order follows the filesystem service's result.
		validate(parms);
		
		UUID itemId = UUID.valueOf(parms.fileItemId);
		UUID stateId = parms.fileStateId == null ? null : UUID.valueOf(parms.fileStateId);
		IFileItemHandle fh = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(itemId, stateId);
		IChangeSetHandle cs = parms.changeSetItemId == null ? null
				: (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.changeSetItemId), null);
		
		IChangeSetHandle[] resultCS;
		if (parms.workspaceItemId != null) {
			IWorkspaceHandle ws = (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.workspaceItemId), null);
			IComponentHandle cmp = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.componentItemId), null);
			resultCS = getFilesystemService().getBlameWS(ws, cmp, fh, cs, null, null);
		} else {
			IBaselineHandle bh = (IBaselineHandle) IBaseline.ITEM_TYPE.createItemHandle(UUID.valueOf(parms.baselineItemId), null);
			resultCS = getFilesystemService().getBlame(bh, fh, cs, null, null);
		}
		String[] result = new String[resultCS.length];
		for (int i = resultCS.length - 1; i >= 0; i--) {
			result[i] = resultCS[i].getItemId().getUuidValue();
		}
		return result;
	}

	@Override
	public ContentStatusDTO[] getContentStatus(ParmsContentStatus parms) throws TeamRepositoryException {
		validate(parms);
		// validate has already checked that both arrays have this length and hold no null entries.
		int length = parms.fileItemId.length;
		IVersionableHandle[] handles = new IVersionableHandle[length];
		for (int i = 0; i < length; i++) {
			UUID itemId = UUID.valueOf(parms.fileItemId[i]);
			// Unlike blame, every entry here has a state id, so each handle names a specific file
			// state.
			UUID stateId = UUID.valueOf(parms.fileItemStateId[i]);
			handles[i] = (IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(itemId, stateId);
		}
		IScmService scmService = (IScmService) getService(IScmService.class);
		// fetchedItems is read by the same index as handles below, so it is used as parallel to
		// the request.
		IVersionable[] fetchedItems = scmService.fetchStates(handles, null, null);

		// Check that the returned values are not null  
		Map<Integer, Integer> indexMap = new HashMap<>();
		List<IVersionableHandle> itemList = new ArrayList<>(length);
		List<ContentHash> hashList = new ArrayList<>(length);
		ContentStatusDTO[] results = new ContentStatusDTO[length];
		for (int i = 0; i < length; i++) {
			results[i] = RichRestDTOFactory.eINSTANCE.createContentStatusDTO();
			// An entry is inaccessible when nothing was fetched, the item is not a file, or it has
			// no content; such entries are left out of the content query.
			if (fetchedItems[i] == null || !(fetchedItems[i] instanceof IFileItem) ||
					((IFileItem) fetchedItems[i]).getContent() == null) {
				/* Not accessible */
				results[i].setStatus(CONTENT_STATUS_INACCESSIBLE);
			} else {
				itemList.add(handles[i]);
				hashList.add(((IFileItem)fetchedItems[i]).getContent().getHash());
				// Example: with three inputs where the second is inaccessible, the map becomes
				// {0→0, 2→1} and two items are queried.
				indexMap.put(i, itemList.size() - 1);
			} 
		}
		IVersionableHandle[] items = itemList.toArray(new IVersionableHandle[itemList.size()]);
		ContentHash[] hashes = hashList.toArray(new ContentHash[hashList.size()]);
		IServerSideVersionedContentService contentService = (IServerSideVersionedContentService) getService(IServerSideVersionedContentService.class);
		// The response entries are indexed like items and hashes, not like the input arrays.
		ContentStatusResponse[] contentStatus = contentService.getContentStatus(items, hashes);
		for (int i = 0 ; i < length; i++) {
			// Entries without a key keep the inaccessible status set in the first pass.
			if (indexMap.containsKey(i)) {
				int statusIndex = indexMap.get(i).intValue();
				switch (contentStatus[statusIndex].getContentStatus()) {
				case PRESENT:
					results[i].setStatus(CONTENT_STATUS_PRESENT);
					break;
				case DELETED:
					results[i].setStatus(CONTENT_STATUS_DELETED);
					// For deleted content, the DTO also records who deleted it and when, as epoch
					// milliseconds taken from the Timestamp.
					results[i].setDeletedByContributorId(contentStatus[statusIndex].getDeletedBy().getItemId().getUuidValue());
					results[i].setDeletedOn(((Timestamp)contentStatus[statusIndex].getDeletedDate()).getTime());
					break;
				case NOT_FOUND:
					results[i].setStatus(CONTENT_STATUS_NOT_FOUND);
					break;
				// Denied permission is reported the same way as an item that could not be fetched.
				case PERMISSION_DENIED:
					results[i].setStatus(CONTENT_STATUS_INACCESSIBLE);
					break;
				// Any other status value is reported as present.
				default:
					results[i].setStatus(CONTENT_STATUS_PRESENT);
					break;
				}
			}
		}
		// With empty input arrays, the content service is still called with empty arrays, and an
		// empty result is returned.
		return results;
	}

	private IFilesystemService getFilesystemService() {
		return (IFilesystemService) getService(IFilesystemService.class);
	}

	private void validate(ParmsGetBlame parms) throws TeamRepositoryException {
		required(parms.fileItemId, FILE_ITEM_ID);
		// Exactly one of the baseline or workspace ids must be given, and a component id exactly
		// when the workspace id is; error texts come from this service's own message keys.
		if ((parms.baselineItemId == null) == (parms.workspaceItemId == null)) {
			throw new IllegalArgumentException(Messages.getString("FilesystemRichClientRestService.1")); //$NON-NLS-1$
		}
		if ((parms.workspaceItemId == null) != (parms.componentItemId == null)) {
			throw new IllegalArgumentException(Messages.getString("FilesystemRichClientRestService.2")); //$NON-NLS-1$
		}
	}

	private void validate(ParmsContentStatus parms) throws TeamRepositoryException {
		// The arrays must be the same length so that entries pair up by index; each pair is then
		// checked for null.
		if (parms.fileItemId.length != parms.fileItemStateId.length) {
			throw new IllegalArgumentException(Messages.getString("FilesystemRichClientRestService.3")); //$NON-NLS-1$
		}
		for (int i = 0; i< parms.fileItemId.length; i++) {
			required(parms.fileItemId[i], FILE_ITEM_ID);
			required(parms.fileItemStateId[i], FILE_STATE_ID);
		}
	}

	/**
	 * Only null is rejected; an empty or malformed id fails later in UUID.valueOf.
	 */
	private void required(Object value, String parmName) {
		if (value == null) {
			throw new IllegalArgumentException(
				NLS.bind(Messages.getString("FilesystemRichClientRestService.0"), parmName)); //$NON-NLS-1$
		}
	}

}
