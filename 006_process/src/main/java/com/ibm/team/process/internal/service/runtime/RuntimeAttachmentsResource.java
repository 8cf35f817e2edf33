/*
 * Serves a GET that lists process attachments of a process area as XML, reporting only each
 * attachment's item UUID. The required "context" parameter picks the process area, and a missing
 * one yields a 400 plain-text reply. The optional "attachmentPath" parameter narrows the result to
 * the single attachment at that path. Without it, every attachment the server process returns for
 * the area is listed.
 */
package com.ibm.team.process.internal.service.runtime;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.internal.common.rest.representations.runtime.RuntimeAttachmentsRepresentation;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.security.ProcessSecurityService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.osgi.util.NLS;

public class RuntimeAttachmentsResource extends AbstractResource {

  private final static String PARAM_SECURITY_CONTEXT = "context"; //$NON-NLS-1$
  private final static String PARAM_ATTACHMENT_PATH = "attachmentPath"; //$NON-NLS-1$
  
  @Override
  public void get(final String relativeUri, final HttpServletRequest request, final HttpServletResponse response, IRestServiceContext context) throws TeamRepositoryException {

    String contextUrl = request.getParameter(PARAM_SECURITY_CONTEXT);
    if(contextUrl == null) {
      response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
      writePlainTextResponse(response, NLS.bind("Request to retrieve process attachments missing required parameter \"{0}\"", PARAM_SECURITY_CONTEXT)); //$NON-NLS-1$
      return;
    } else {
      contextUrl = decodeString(contextUrl);
    }
     
    IProcessArea processArea = ProcessSecurityService.getProcessArea(contextUrl, context);
    IProcessServerService processService = (IProcessServerService)context.getPeerService(IProcessServerService.class);
    IServerProcess serverProcess = processService.getServerProcess(processArea);
    
    // The path is read only after the area and server process are resolved, because both lookups
    // below need them.
    String attachmentPath = request.getParameter(PARAM_ATTACHMENT_PATH);
    List<IProcessAttachment> attachments = new ArrayList<>();
    
    if(attachmentPath != null) {
      attachmentPath = decodeString(attachmentPath);
      IProcessAttachment attachment = serverProcess.getProcessAttachment(processArea, attachmentPath);
      // A path that matches no attachment leaves the list empty, so the reply is still 200 with
      // zero entries rather than a not-found status.
      if(attachment != null) {
        attachments.add(attachment);
      }
    } else {
      IProcessAttachment[] processAttachments = serverProcess.getProcessAttachments(processArea);
      // Both branches fill the same list, so the conversion below works the same whichever lookup
      // ran; the order follows the server process's array.
      attachments.addAll(Arrays.asList(processAttachments));
    }
    
    RuntimeAttachmentsRepresentation representation = new RuntimeAttachmentsRepresentation();
    representation.attachments = new RuntimeAttachmentsRepresentation.Attachment[attachments.size()];
    // Each entry gets only the attachment's item UUID, in list order, so entry i of the reply
    // matches element i of the list.
    for(int i = 0; i < representation.attachments.length; i++) {
      RuntimeAttachmentsRepresentation.Attachment attachmentRepresentation = new RuntimeAttachmentsRepresentation.Attachment();
      attachmentRepresentation.itemId = attachments.get(i).getItemId().getUuidValue();
      representation.attachments[i] = attachmentRepresentation;
    }
    
    response.setStatus(HttpServletResponse.SC_OK);
    writeXmlResponse(response, representation.toXmlString());
  }
  
}
