/*
 * Serves the compiled process specification of a process template, filling in the hooks of
 * AbstractProcessSpecificationResource. isResource decides whether a split URI matches,
 * validateUUID takes and checks the template UUID from the second segment, getProcessContainer
 * fetches the process definition with that UUID, and getProcessSpecificationContentKey supplies a
 * fixed content key.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.process.common.IProcessDefinitionHandle;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IRepositoryItemService;

import javax.servlet.http.HttpServletResponse;

public class TemplateProcessSpecificationResource extends
		AbstractProcessSpecificationResource {

	/**
	 * isResource accepts only URIs that split into exactly this many segments, with SPEC_SEGMENT
	 * as the last one.
	 */
	private static final int EXPECTED_SEGMENTS_TEMPLATE_BASED = 3;
	private static final String SPEC_SEGMENT = "spec";

	@Override
	protected String validateUUID(String relativeUri,
			HttpServletResponse response) throws TeamRepositoryException {
		// For templates/abc/spec the split gives three segments and the UUID is abc; the first
		// segment is not checked here. The message key and the UUID are handed to validateUuid for
		// its error text.
		String[] segments = relativeUri.split("/");
		String templateUUID = segments[1];
		validateUuid(templateUUID, "TemplateProcessSpecificationResource.0",
				templateUUID, response); //$NON-NLS-1$
		return templateUUID;
	}

	@Override
	protected IProcessContainer getProcessContainer(
			String processContainerUUID, IServiceContext context,
			HttpServletResponse response) throws TeamRepositoryException {
		IProcessContainer processContainer = null;
		try {
			// The handle is typed as a process definition, but the fetch returns whatever item has
			// this UUID, so the cast below throws ClassCastException when that item is of another
			// type.
			IProcessDefinitionHandle procDefHandle = (IProcessDefinitionHandle) IProcessDefinition.ITEM_TYPE
							.createItemHandle(
									UUID.valueOf(processContainerUUID),
									null);
			IProcessDefinition procDef = (IProcessDefinition) ((IRepositoryItemService) context
					.getPeerService(IRepositoryItemService.class)).fetchItem(
					procDefHandle, IRepositoryItemService.COMPLETE);
			processContainer = procDef;
		} catch (ClassCastException e) {
			// A UUID that names a non-template item gets a 400 with a message bound to the UUID,
			// and the exception is still rethrown after the response is written.
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind(Messages
					.getClientString("TemplateProcessSpecificationResource.1"),
					processContainerUUID, new Object[] {}));
			throw e;
		} catch (ItemNotFoundException e) {
			// A missing item gets a 404 the same way, and ItemNotFoundException is also rethrown
			// to the caller.
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			writePlainTextResponse(response, NLS.bind(Messages
					.getClientString("TemplateProcessSpecificationResource.2"),
					processContainerUUID, new Object[] {}));
			throw e;
		}
		return processContainer;
	}

	@Override
	protected String getProcessSpecificationContentKey()
			throws TeamRepositoryException {
		// The key is a constant, the same for every template.
		return "com.ibm.team.internal.process.40.compiled.xml";
	}

	/*
	 * URL must be in form
	 * templates/<processTemplateUUID>/<SPEC_SEGMENT>
	 */
    public static boolean isResource(String[] uriSegments) {
        // The length check runs first, so uriSegments[2] is read only when there are exactly three
        // segments and shorter arrays return false without an index error.
        if (uriSegments.length == EXPECTED_SEGMENTS_TEMPLATE_BASED
                && uriSegments[2].equals(SPEC_SEGMENT)) {
            return true;
        }
        return false;
    }

}
