/*
 * Plugs process-definition mapping into the shared top-level-item base class. The GET hook turns
 * the fetched item into a representation with ProcessItemToRepresentationMapper. The part hook
 * turns a received representation back into process items with RepresentationToProcessItemMapper,
 * passing along the request's ETag and the uploaded content parts keyed by part name.
 * createEmptyRepresentation supplies the blank object the base class fills from the request.
 */
package com.ibm.team.process.internal.service.synchronization.resources;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.synchronization.SynchronizationConstants;
import com.ibm.team.process.internal.service.synchronization.mapping.ProcessItemToRepresentationMapper;
import com.ibm.team.process.internal.service.synchronization.mapping.RepresentationToProcessItemMapper;
import com.ibm.team.process.internal.service.synchronization.representations.ProcessDefinitionRepresentation;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The resource that handles GET requests and POST requests for {@link IProcessDefinition} for the Team Enterprise Module Interconnect
 * service.
 */
public class ProcessDefinitionResource extends AbstractTopLevelItemSynchronizationResource {

	@Override
	protected AbstractRepresentation doGet(String[] segments, IProcessItem processItem, HttpServletRequest request,
			HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		// The cast means the base class must hand in a process definition; GET tells the mapper
		// which direction and method apply.
		return new ProcessItemToRepresentationMapper().toRepresentation(
				SynchronizationConstants.Method.GET, (IProcessDefinition) processItem, null, context);
	}

	@Override
	protected IProcessItem[] doProcessItemPart(SynchronizationConstants.Method method, AbstractRepresentation representation,
			HttpServletRequest request, HttpServletResponse response, IServiceContext context, HashMap<String, IContent> partToContentMap)
			throws TeamRepositoryException {
		// The cast relies on createEmptyRepresentation having built this same representation type.
		ProcessDefinitionRepresentation definitionRep = (ProcessDefinitionRepresentation) representation;
		// getETag(request) forwards the client's ETag, and partToContentMap gives the mapper the
		// uploaded content blobs by part name.
		IProcessItem[] processItems = new RepresentationToProcessItemMapper().toProcessItems(method,
				definitionRep, getETag(request), partToContentMap, null, context);
		return processItems;
	}

	@Override
	protected AbstractRepresentation createEmptyRepresentation() {
		return new ProcessDefinitionRepresentation();
	}

	/**
	 * True for exactly "process-definition", or for any URI with that prefix when the caller's
	 * segments number exactly two. "process-definition" on its own matches whatever the segments
	 * are.
	 */
	public static boolean isResource(String uri, String[] segments) {
		if (uri.equals("process-definition")) { //$NON-NLS-1$
			return true;
		} else if (uri.startsWith("process-definition") && (segments.length == 2)) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
}
