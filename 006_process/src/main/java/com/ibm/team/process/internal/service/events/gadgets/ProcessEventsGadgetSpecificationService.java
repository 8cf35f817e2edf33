/*
 * Routes gadget specification requests to one of two handlers by a single path segment, compared
 * case-insensitively with the two segment constants. Any other URI, including one with extra
 * segments, maps to null.
 */
package com.ibm.team.process.internal.service.events.gadgets;

import com.ibm.team.process.internal.service.events.gadgets.resources.EventSourcesGadgetSpecificationResource;
import com.ibm.team.process.internal.service.events.gadgets.resources.EventTypesGadgetSpecificationResource;
import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;

public class ProcessEventsGadgetSpecificationService extends AbstractProcessRestService {
	
	public static final String SEGMENT_EVENT_SOURCES_GADGET_SPECIFICATION = "eventSourcesGadgetSpecification";
	public static final String SEGMENT_EVENT_TYPES_GADGET_SPECIFICATION = "eventTypesGadgetSpecification";

	@Override
	protected AbstractResource mapUriToResource(String uri) {

		// A trailing "/" still yields one segment, because split drops trailing empty strings.
		String[] segments = uri.split("/");

		if (EventSourcesGadgetSpecificationResource.isResource(segments))
			return new EventSourcesGadgetSpecificationResource();

		if (EventTypesGadgetSpecificationResource.isResource(segments))
			return new EventTypesGadgetSpecificationResource();

		return null;
	}

}
