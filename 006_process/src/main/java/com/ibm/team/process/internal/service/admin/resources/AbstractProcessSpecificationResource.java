/*
 * Serves and replaces an XML process specification stored as repository content in a process
 * container's process data map. Subclasses supply UUID validation, container lookup and the map
 * key, and the final get and post call them in that order. GET returns the stored text, or an
 * empty body when the key has no content. POST parses the body as XML, stores it as content and
 * saves a working copy of the container.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.entity.InputStreamEntity;
import org.apache.http.util.EntityUtils;

public abstract class AbstractProcessSpecificationResource extends AbstractResource {

	@Override
	public final void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {
		
		// validate
		String processContainerUUID = validateUUID(relativeUri, response);
		
		// get the container
		IProcessContainer processContainer = getProcessContainer(processContainerUUID, context, response);
		
		// find and return the content
		String specContent = "";
		// The process data map holds the content reference under the subclass's key; a missing
		// entry yields an empty body with status 200 rather than 404.
		IContent content = (IContent) processContainer.getProcessData().get(getProcessSpecificationContentKey());
		if (content != null) {
			specContent = createStringFromContent(content, context);
		}
		
		// write the response
		response.setStatus(HttpServletResponse.SC_OK);
		writeXmlResponse(response, specContent, "application/xml;charset=UTF-8"); //$NON-NLS-1$
		
	}

	@Override
	public final void post(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {
		
		// validate
		String processContainerUUID = validateUUID(relativeUri, response);

		// get the container
		IProcessContainer processContainer = getProcessContainer(processContainerUUID, context, response);
		
		// get the content
		String specContent = ""; //$NON-NLS-1$
		try {
			// Reads the body as UTF-8 using the declared content length, then parses it only to
			// reject non-XML; any exception from either step ends the request with 400 before
			// anything is stored.
			specContent = EntityUtils.toString(new InputStreamEntity(request.getInputStream(), request.getContentLength()), "UTF-8"); //$NON-NLS-1$
			XMLUtil.constructDocument(specContent);
		} catch (Exception e) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, Messages.getClientString("AbstractProcessSpecificationResource.0")); //$NON-NLS-1$
			return;
		}
		
		// store the content
		try {
			// Changes go to a working copy, which is what saveProcessItems later persists.
			processContainer = (IProcessContainer) processContainer.getWorkingCopy();
			
			// get the old content if it exists
			String contentKey = getProcessSpecificationContentKey();
			IContent content = (IContent) processContainer.getProcessData().get(contentKey);
			
			// store the new content
			byte[] specificationBytes = specContent.getBytes("UTF-8"); //$NON-NLS-1$
			ByteArrayInputStream specStream = new ByteArrayInputStream(specificationBytes);
			HashCode contentHashCode = HashCode.createHashCode(specStream);
			// Hashing reads the stream; reset rewinds it to the start so storeContent3 receives
			// every byte.
			specStream.reset();
			IContentService contentService = context.getPeerService(IContentService.class);	
			// Existing content keeps its content type, character encoding and content id;
			// first-time content is typed text/xml in UTF-8 with no id.
			if (content != null) {
				content = contentService.storeContent3(content.getContentType(), content.getCharacterEncoding(), LineDelimiter.LINE_DELIMITER_NONE, 
						specStream, specificationBytes.length, content.getContentId(), contentHashCode);
			} else {
				content = contentService.storeContent3("text/xml", "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, //$NON-NLS-1$ //$NON-NLS-2$
						specStream, specificationBytes.length, null, contentHashCode);
			}
			processContainer.getProcessData().put(contentKey, content);
		} catch (IOException e) {
			// IOException here covers the UTF-8 encoding step and the stream reads; it is rethrown
			// as the repository exception type.
			throw new TeamRepositoryException(e);
		}
		IProcessService processService = context.getPeerService(IProcessService.class);
		processService.saveProcessItems(new IProcessItem[] {processContainer});
		
		response.setStatus(HttpServletResponse.SC_CREATED);
		// 201 with a Location built from the repository URL, "/process/" and this request's
		// relative URI.
		response.setHeader("Location", context.getTeamRepositoryURL() + "/process/" + relativeUri); //$NON-NLS-1$ //$NON-NLS-2$
		
	}
	
	/**
	 * Get the process container or write a response
	 * @param processContainerUUID
	 * @param context
	 * @param response
	 * @return
	 * @throws TeamRepositoryException
	 */
	protected abstract IProcessContainer getProcessContainer(String processContainerUUID, IServiceContext context, HttpServletResponse response)
			throws TeamRepositoryException;

	/**
	 * Both get and post call this first with the whole relative URI and use the returned string to
	 * look up the container.
	 */
	protected abstract String validateUUID(String uuid, HttpServletResponse response) throws TeamRepositoryException;
	
	protected abstract String getProcessSpecificationContentKey() throws TeamRepositoryException;
	
	/**
	 * Buffers the whole content in memory, then decodes it with the encoding recorded on the
	 * content, which may differ from UTF-8; an unknown encoding name becomes a
	 * TeamRepositoryException.
	 */
	@SuppressWarnings("resource")
	private String createStringFromContent(IContent content, IServiceContext context)
				throws TeamRepositoryException {
		IContentService service = context.getPeerService(IContentService.class);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		service.retrieveContent(content, stream);
		try {
			return new String(stream.toByteArray(), content.getCharacterEncoding());
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

}
