/*
 * Answers a GET with an XML description holding the fixed process version "2" and a component
 * version string. The representation is built on the first request and kept in a field for later
 * requests to this instance.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.internal.common.rest.representations.enterprise.ProcessAboutRepresentation;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessVersionChecker;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ProcessAboutResource extends AbstractResource {
	
	public static final String PROCESS_PROVIDERS_SEGMENT = "process-about"; //$NON-NLS-1$
	
	ProcessAboutRepresentation fRepresentation;
	
	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {
	
		// Built lazily, so the component versions are only gathered on the first GET this instance
		// serves.
		if (fRepresentation == null) {
			fRepresentation = new ProcessAboutRepresentation();			
			fRepresentation.processVersion = "2"; //$NON-NLS-1$
			try {
				fRepresentation.componentVersions = RemoteEnterpriseProcessVersionChecker.createComponentVersionString();
			} catch (IOException exception) {
				// The IOException is rethrown wrapped as a TeamRepositoryException, so the caller
				// sees the repository exception type.
				throw new TeamRepositoryException(exception);
			}
			
		}
			
		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, fRepresentation.toXmlString());
	}

}
