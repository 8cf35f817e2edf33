/*
 * Routes synchronization REST requests to resource handlers by matching the request URI, and turns
 * validation and stale-data failures into HTTP 409 responses whose XML body describes the
 * exception. mapUriToResource splits the URI into path segments once and tests the candidate
 * resources in a fixed order, so the first check that accepts the URI decides the handler.
 * handleException writes the conflict body itself for the two conflict exception types and passes
 * every other exception to the base service. The two writeXmlResponse overloads serve only that
 * conflict path.
 */
package com.ibm.team.process.internal.service.synchronization;

import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.synchronization.representations.SynchronizationExceptionRepresentation;
import com.ibm.team.process.internal.service.synchronization.resources.ContentResource;
import com.ibm.team.process.internal.service.synchronization.resources.FeedResource;
import com.ibm.team.process.internal.service.synchronization.resources.ProcessDefinitionResource;
import com.ibm.team.process.internal.service.synchronization.resources.ProcessItemResource;
import com.ibm.team.process.internal.service.synchronization.resources.ProjectAreaResource;
import com.ibm.team.process.internal.service.synchronization.resources.TeamAreaResource;
import com.ibm.team.repository.common.StaleDataException;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

public class ProcessSynchronizationService extends AbstractProcessRestService {

    @Override
    protected AbstractResource mapUriToResource(String uri) {
        // String.split keeps a leading empty segment but drops trailing ones, so "/a/b/" yields
        // ["", "a", "b"].
        String[] segments = uri.split(
            "/"
        );
        // Order matters: a URI accepted by more than one check goes to the earliest. The content
        // and feed checks look only at the raw URI, not at the segments.
        if (ProcessDefinitionResource.isResource(uri, segments)) {
            return new ProcessDefinitionResource();
        } else if (ContentResource.isResource(uri)) {
            return new ContentResource();
        } else if (FeedResource.isResource(uri)) {
            return new FeedResource();
        } else if (ProjectAreaResource.isResource(uri, segments)) {
            return new ProjectAreaResource();
        } else if (TeamAreaResource.isResource(uri, segments)) {
            return new TeamAreaResource();
        } else if (ProcessItemResource.isResource(uri, segments)) {
            return new ProcessItemResource();
        }
        // No check accepted the URI.
        return null;
    }
    
    protected void handleException(HttpServletResponse response, Exception originalException) {
        // instanceof also catches subclasses of either exception, so they are reported as 409
        // Conflict too.
        if (originalException instanceof ProcessDataValidationException || originalException instanceof StaleDataException) {
            response.setStatus(HttpServletResponse.SC_CONFLICT);
            
            SynchronizationExceptionRepresentation exceptionRep = new SynchronizationExceptionRepresentation();
            exceptionRep.className = originalException.getClass().getName();
            exceptionRep.detailedMessage = originalException.getMessage();
            try {
                // handleException declares no checked exceptions, so a failure while writing the
                // body is rethrown unchecked.
                writeXmlResponse(response, exceptionRep.toXmlString());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }                
        } else {
            super.handleException(response, originalException);
        }
    }

    private void writeXmlResponse(HttpServletResponse response, String output) throws IOException {
        // The charset named here must match the encoding applied to the bytes in the overload
        // below.
        writeXmlResponse(response, output, "application/xml;charset=UTF-8"); //$NON-NLS-1$
    }

    private void writeXmlResponse(HttpServletResponse response, String output, String contentTypeString) throws IOException {
        response.setContentType(contentTypeString);

        ServletOutputStream outputStream = response.getOutputStream();
        // The string is encoded as UTF-8. Closing the stream ends the response body, so nothing
        // can be written to the response afterwards.
        outputStream.write(output.getBytes("UTF-8")); //$NON-NLS-1$
        outputStream.flush();
        outputStream.close();
    }
}
