/*
 * Serves the stored bytes of one content blob belonging to a process item in answer to a GET. The
 * relative URI is split on "/". The rightmost segment that names an item type, read together with
 * the segment after it as a UUID, picks the item to fetch from the repository. A content keyword
 * found anywhere in the path then picks which of that item's contents to send. When both are
 * found, the descriptive headers are set, then the status, then the body is streamed through the
 * content service and flushed. A path with no item segment gets 400, and one with no known keyword
 * or with null content gets 410.
 */
package com.ibm.team.process.internal.service.synchronization.resources;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resource that handles GET request for content within temi server.
 */
public class ContentResource extends AbstractResource {
	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response,
			IRestServiceContext context) throws TeamRepositoryException {
		// Every later lookup works on this array, so the process-data key has to sit at the fixed
		// index given by SEGMENT_INDEX_PROCESS_DATA.
		String[] segments = relativeUri.split("/"); //$NON-NLS-1$
		IProcessItem processItem = getProcessItem(segments, context);
		if (processItem != null) {
			IContent content = getContent(segments, processItem);
			if (content != null) {
				// Headers and status are set before any body bytes are written, because once the
				// servlet output is committed they can no longer be changed.
				addHeaders(content, response, request);
				response.setStatus(HttpServletResponse.SC_OK);
				writeContent(response, context, content);
				// Flushing commits the response here rather than leaving it to the container.
				finalizeResponse(response);
			} else {
				response.setStatus(HttpServletResponse.SC_GONE);
			}
		} else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	/**
	 * Wraps an IOException from the flush in a TeamRepositoryException, so get can keep its throws
	 * clause.
	 */
	private void finalizeResponse(HttpServletResponse response) throws TeamRepositoryException {
		try {
			response.flushBuffer();
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}
	
	/**
	 * Looks up the content service peer and has it copy the stored bytes straight into the servlet
	 * output stream; an I/O failure is rethrown as a TeamRepositoryException.
	 */
	private void writeContent(HttpServletResponse response, IServiceContext context, IContent content)
			throws TeamRepositoryException {
		try {
			ServletOutputStream outputStream = response.getOutputStream();
			IContentService contentService = (IContentService) context
					.getPeerService(IContentService.class);
			contentService.retrieveContent(content, outputStream);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Content-Length uses the raw length and the ETag is the content id's UUID string. The hash
	 * and the character encoding go in non-standard headers, named exactly as a client has to read
	 * them.
	 */
	private void addHeaders(IContent content, HttpServletResponse response, HttpServletRequest request) {
		response.setHeader("Content-Location", request.getRequestURL().toString()); //$NON-NLS-1$
		response.setHeader("Content-Type", content.getContentType()); //$NON-NLS-1$
		response.setHeader("_charEncoding", content.getCharacterEncoding()); //$NON-NLS-1$
		response.setHeader("Content-Length", Long.toString(content.getRawLength())); //$NON-NLS-1$
		response.setHeader("X-com-ibm-process-synchronization-content-hashcode", Long.toString(content.getRawHashCode() //$NON-NLS-1$
				.getValue()));
		response.setHeader("ETag", content.getContentId().getUuidValue()); //$NON-NLS-1$
	}

	/**
	 * Scans from the end, so when several item-type segments appear the last one wins.
	 * UUID.valueOf on the following segment throws IllegalArgumentException if that text is not a
	 * UUID. The fetched item is cast to IProcessItem, so the type picked must be a process item.
	 */
	private IProcessItem getProcessItem(String[] segments, IServiceContext context) throws TeamRepositoryException {
		for (int i = segments.length - 1; i >= 0; i--) {
			String segment = segments[i];
			if (isItemSegment(segment)) {
				IItemType itemType = getItemType(segment);
				IItemHandle itemHandle = itemType.createItemHandle(UUID.valueOf(segments[i+1]), null);
				IRepositoryItemService itemService = (IRepositoryItemService) context
						.getPeerService(IRepositoryItemService.class);
				return (IProcessItem) itemService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			}
		}
		return null;
	}
	
	/**
	 * Each branch casts the item to the kind its keyword implies, so the item segment and the
	 * keyword in the path must agree. For process-data, a key that is not in the map yields null,
	 * and get answers that with 410.
	 */
	private IContent getContent(String[] segments, IProcessItem processItem) {
		if (isContentTypeOf(segments, "description")) { //$NON-NLS-1$
			return processItem.getDescription().getDetails();
		} else if (isContentTypeOf(segments, "process-data")) { //$NON-NLS-1$
			Map processData = ((IProcessContainer) processItem).getProcessData();
			return (IContent) processData.get(segments[SEGMENT_INDEX_PROCESS_DATA]);
		} else if (isContentTypeOf(segments, "attachment")) { //$NON-NLS-1$
			return ((IProcessAttachment) processItem).getContent();
		} else if (isContentTypeOf(segments, "process-description")) { //$NON-NLS-1$
			return ((ProcessArea) processItem).getInternalProcessDescription().getDescDetails();
		} else {
			return null;
		}
	}

	/**
	 * Compares whole segments, so "description" does not match "process-description". The
	 * direction of the scan has no effect on the boolean result.
	 */
	private boolean isContentTypeOf(String[] segments, String contentType) {
		for (int i = segments.length - 1; i >= 0; i--) {
			String segment = segments[i];
			if (segment.equals(contentType)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * A plain linear membership test against the shared list of item segment names.
	 */
	private boolean isItemSegment(String segment) {
		for (String itemElement : SynchronizationConstants.ITEM_SEGMENTS) {
			if (itemElement.equals(segment)) {
				return true;
			}
		}
		return false; 
	}
	
	/**
	 * Names that are not listed here raise a TeamRepositoryException. A segment that isItemSegment
	 * accepts but this method does not know therefore fails the request with an exception, not
	 * with a status code.
	 */
	private IItemType getItemType(String segment) throws TeamRepositoryException {
		if ("process-definition".equals(segment)) { //$NON-NLS-1$
			return IProcessDefinition.ITEM_TYPE;
		} else if ("attachment".equals(segment)) { //$NON-NLS-1$
			return IProcessAttachment.ITEM_TYPE;
		} else if ("iteration".equals(segment)) { //$NON-NLS-1$
			return IIteration.ITEM_TYPE;
		} else if ("iteration-type".equals(segment)) { //$NON-NLS-1$
			return IIterationType.ITEM_TYPE;
		} else if ("project-area".equals(segment)) { //$NON-NLS-1$
			return IProjectArea.ITEM_TYPE;
		} else if ("team-area".equals(segment)) { //$NON-NLS-1$
			return ITeamArea.ITEM_TYPE;
		} else if ("read-access-list".equals(segment)) { //$NON-NLS-1$
			return IReadAccessList.ITEM_TYPE;
		} else if ("timeline".equals(segment)) { //$NON-NLS-1$
			return IDevelopmentLine.ITEM_TYPE;
		} else if ("project-link".equals(segment)) { //$NON-NLS-1$
			return IProjectLink.ITEM_TYPE;
		} else {
			throw new TeamRepositoryException(NLS.bind("Retrieving content for item of type ''{0}'' is not supported.", //$NON-NLS-1$
					segment));
		}
	}
	
	/**
	 * This is a suffix test on the whole URI, so any path whose last characters are "content" is
	 * routed here.
	 */
	public static boolean isResource(String uri) {
		return uri.endsWith("content"); //$NON-NLS-1$
	}
	
	/**
	 * Position of the process-data map key in the split path.
	 */
	private static final int SEGMENT_INDEX_PROCESS_DATA = 3;

}
