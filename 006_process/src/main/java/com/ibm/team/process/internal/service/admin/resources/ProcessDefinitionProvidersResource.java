/*
 * Answers a GET with an XML list of the process provider project areas that belong to the
 * requesting application. It fetches every provider from the process service, keeps only those
 * whose owning application key equals the key derived from the request, and turns each into a
 * project area representation.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreasRepresentation;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.rdf.RDFHelper;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessDefinitionProvidersResource extends AbstractResource {

	public static final String PROCESS_PROVIDERS_SEGMENT = "process-providers"; //$NON-NLS-1$
	
	public static final int EXPECTED_PROJECT_AREA_LENGTH = 2;
	
	/**
	 * Matches only a two-segment URI whose second segment is "process-providers".
	 */
	public static boolean isResource(String[] uriSegments) {
		if (uriSegments.length == EXPECTED_PROJECT_AREA_LENGTH && uriSegments[1].equals(PROCESS_PROVIDERS_SEGMENT)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {

        IProcessService processService = (IProcessService) context.getPeerService(IProcessService.class);
        IProjectArea[] providers = processService.getAllProcessProviders();

        ProjectAreasRepresentation responseRepresentation = new ProjectAreasRepresentation();
        String owningApplicationKey = getOwningApplicationKey(request, response, context);
        List<ProjectAreaRepresentation> providersApplicationScoped = new ArrayList<ProjectAreaRepresentation>();
        // Whether the request asks for an RDF language; this flag is handed to every project area
        // representation built below.
        boolean isRdfLanguage = RDFHelper.getRdfLanguage(request) != null;

        for (int i = 0; i < providers.length; i++) {
        	// Only providers with the same owning application key are kept, in the service's
        	// order; e.g. providers keyed A, B, A with request key A yield two entries.
        	if (owningApplicationKey.equals(providers[i].getOwningApplicationKey())) {
        		providersApplicationScoped.add(ProjectAreaResource.getProjectAreaRepresentation(providers[i], context, isRdfLanguage));
        	}
        }
        
        // An empty match list still produces a response, with a zero-length project area array.
        responseRepresentation.projectAreas = providersApplicationScoped.toArray(new ProjectAreaRepresentation[providersApplicationScoped.size()]);
                   
		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, responseRepresentation.toXmlString());
	
	}
}
