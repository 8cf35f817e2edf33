package com.ibm.team.process.internal.service.synchronization.utils;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.service.synchronization.ProcessSynchronizationService;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * Helpers of the synchronization service: the URL under which it serves a process item, and the
 * media type part of a content type.
 */
public class SynchronizationUtils {

	private static final String DEFAULT_MEDIA_TYPE = "application/octet-stream"; //$NON-NLS-1$

	private SynchronizationUtils() {
	}

	/**
	 * Returns the synchronization service URL of the item: "<segment>/<uuid>" after the service
	 * root. A timeline follows its project area and an iteration its timeline, as in
	 * ".../project-area/<uuid>/timeline/<uuid>/iteration/<uuid>"; the containers are fetched with
	 * the item service.
	 */
	public static String createURL(String teamRepositoryURL, IProcessItem processItem, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		StringBuilder url = new StringBuilder(teamRepositoryURL);
		// Exactly one slash before "service/": "x" and "x/" both give "x/service/...". An empty
		// URL gives "/service/...".
		if (url.length() == 0 || url.charAt(url.length() - 1) != '/') {
			url.append('/');
		}
		// getItemPath starts with '/', so no separator is needed after the class name.
		url.append("service/").append(ProcessSynchronizationService.class.getName()); //$NON-NLS-1$
		url.append(getItemPath(processItem, itemService));
		return url.toString();
	}

	private static String getItemPath(IProcessItem processItem, IRepositoryItemService itemService) throws TeamRepositoryException {
		String parentPath = ""; //$NON-NLS-1$
		IItemHandle parent = null;
		// Only timelines and iterations have a parent in the path. An iteration goes straight
		// under its development line, and that line under its project area, so the recursion is at
		// most three levels deep.
		if (processItem instanceof IDevelopmentLine) {
			parent = ((IDevelopmentLine) processItem).getProjectArea();
		} else if (processItem instanceof IIteration) {
			parent = ((IIteration) processItem).getDevelopmentLine();
		}
		if (parent != null) {
			// Each container is fetched. ItemNotFoundException here means the container is gone,
			// which ProcessSynchronizer treats as nothing to post.
			parentPath = getItemPath((IProcessItem) itemService.fetchItem(parent, IRepositoryItemService.COMPLETE), itemService);
		}
		// For example, a timeline appends "/timeline/<uuid>" to its project area's
		// "/project-area/<uuid>".
		return parentPath + '/' + getItemSegment(processItem) + '/' + processItem.getItemId().getUuidValue();
	}

	private static String getItemSegment(IProcessItem processItem) {
		for (int i = 0; i < SynchronizationConstants.ITEM_TYPES.length; i++) {
			if (SynchronizationConstants.ITEM_TYPES[i].equals(processItem.getItemType())) {
				return SynchronizationConstants.ITEM_SEGMENTS[i];
			}
		}
		// Reached for any type missing from ITEM_TYPES.
		throw new IllegalArgumentException(processItem.getItemType().toString());
	}

	/**
	 * Returns the content type without its parameters, for example "text/xml" for
	 * "text/xml; charset=UTF-8"; a missing content type counts as binary data.
	 */
	public static String getMediaType(String contentType) {
		if (contentType == null) {
			return DEFAULT_MEDIA_TYPE;
		}
		int separator = contentType.indexOf(';');
		// "text/xml ; charset=UTF-8" gives "text/xml". ";charset=UTF-8" leaves an empty type,
		// which falls back to the default.
		String mediaType = (separator < 0 ? contentType : contentType.substring(0, separator)).trim();
		return mediaType.length() == 0 ? DEFAULT_MEDIA_TYPE : mediaType;
	}
}
