/*
 * Serves HTTP PUT uploads that replace the contents of a provider cache. The multipart body must
 * begin with a part whose name starts with provider-cache-representation, holding XML that lists
 * content entries. Each later part is matched by field name to one of those entries, read into
 * memory for its declared length, hashed and stored through IContentService. The parsed
 * representation and the stored contents, keyed by content id, then go to
 * RemoteEnterpriseProcessUpdater under the provider id taken from the URI. Bad input gives 400, an
 * unknown cache gives 404 and success gives 200.
 */
package com.ibm.team.process.internal.service.enterprise.resources;

import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.rest.representations.enterprise.ContentRepresentation;
import com.ibm.team.process.internal.common.rest.representations.enterprise.ProcessAttachmentRepresentation;
import com.ibm.team.process.internal.common.rest.representations.enterprise.ProviderCacheRepresentation;
import com.ibm.team.process.internal.service.enterprise.RemoteEnterpriseProcessUpdater;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

public class ProviderCacheResource extends AbstractResource {
	public static String PROVIDER_CACHES_SEGMENT = "provider-caches";

	/**
	 * Check if "/provider-caches/<uuid>"
	 */
	public static boolean isResource(String[] segments)  {
		// Matches exactly two segments, e.g. ["provider-caches", "abc"] is true, while
		// ["provider-caches"] and ["provider-caches", "abc", "x"] are false.
		if (segments.length == 2 && segments[0].equals(PROVIDER_CACHES_SEGMENT))
			return true;
		return false;
	}

	/**
	 * updates a provider cache with new content.
	*/
	@Override
	public void put(String relativeUri, HttpServletRequest req, HttpServletResponse resp, IServiceContext context) throws TeamRepositoryException {
		//Make sure that the part is an attachment part
		String requestContentType = req.getContentType();
		// A missing content type is rejected, and the prefix test ignores case, so
		// "Multipart/form-data" is accepted.
		if (requestContentType == null || !requestContentType.toLowerCase().startsWith("multipart/")) { //$NON-NLS-1$
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(resp, Messages.getClientString("ProviderCacheResource.0")); //$NON-NLS-1$
			return;
		}
		
		RemoteEnterpriseProcessUpdater enterpriseProcessUpdater = new RemoteEnterpriseProcessUpdater(context);
		ProviderCacheRepresentation pcr = null;
		Map<String, IContent> contentMap = new HashMap<String, IContent>();
		ServletFileUpload upload = new ServletFileUpload();
		try {
			FileItemIterator iter = upload.getItemIterator(req);

			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				String name = item.getFieldName();
				// A later part with this prefix replaces pcr, but contents already gathered stay
				// in the map.
				if (name.startsWith("provider-cache-representation")) { //$NON-NLS-1$
					try {
						pcr = new ProviderCacheRepresentation();
						pcr.fromXml(getXmlDocument(item.openStream()).getDocumentElement()); //we may throw TeamRepositoryException here
					} catch (TeamRepositoryException e) {
						resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						writePlainTextResponse(resp, Messages.getClientString("ProviderCacheResource.1")); //$NON-NLS-1$
						return;
					}
				} else {
					// Part order matters because content parts can only be resolved against an
					// already parsed representation.
					if (pcr == null) {
						//the client has to provide the representation part first
						resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						writePlainTextResponse(resp, Messages.getClientString("ProviderCacheResource.2")); //$NON-NLS-1$
						return;
					}

					String contentId = item.getFieldName();
					ContentRepresentation cr = getContentRepresentation(contentId, pcr);
					if (cr == null) {
						resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						writePlainTextResponse(resp, Messages.getClientString("ProviderCacheResource.1")); //$NON-NLS-1$
						return;
					}

					// Exactly the declared contentLength is read from the part, and any bytes
					// after it are ignored.
					InputStream is = copyInputStream(item, Long.parseLong(cr.contentLength));
					IContent content = getContentFromStream(is, cr, context);
					// A repeated content id overwrites the content stored for the earlier part in
					// the map.
					contentMap.put(contentId, content);
				}
			}
			
			//parse extension provider id
			String providerId = relativeUri.split("/")[1];
			// Returns false when no cache exists for this provider id, which leads to the 404
			// below.
			boolean cacheFound = enterpriseProcessUpdater.updateProviderCache(providerId, pcr, contentMap);
			
			if (!cacheFound) {
				resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
				writePlainTextResponse(resp, NLS.bind(Messages.getClientString("ProviderCacheResource.3"), providerId)); //$NON-NLS-1$
				return;
			} else {
				resp.setStatus(HttpServletResponse.SC_OK);
			}
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} catch (FileUploadException e) {
			throw new TeamRepositoryException(e);
		}
	}

	//get a ContentRepresentation from a provider cache rep for a specific contentId
	protected ContentRepresentation getContentRepresentation(String contentId, ProviderCacheRepresentation pcr) {
		// The process specification is checked first, then attachments in order; the first match
		// wins and null means the id is unknown.
		ContentRepresentation content = null;
		if (pcr.processSpecification != null && pcr.processSpecification.contentId.equals(contentId))
			content = pcr.processSpecification;
		else if (pcr.processAttachments != null) {
			for (ProcessAttachmentRepresentation par : pcr.processAttachments) {
				if (par.content.contentId.equals(contentId))
				{
					content = par.content;
					break;
				}
			}
		}
		return content;
	}

	// store content given by an inputstream
	protected IContent getContentFromStream(InputStream inStream, ContentRepresentation representation, IServiceContext context) throws TeamRepositoryException {
		IContentService contentService = (IContentService) context.getPeerService(IContentService.class);
		String contentType = representation.contentType;
		String characterEncoding = representation.characterEncoding;
		LineDelimiter lineDelimiter = LineDelimiter.fromString(representation.lineDelimiter);
		long length = Long.parseLong(representation.contentLength);
		try {
			// Hashing reads the stream to its end, and reset rewinds the in-memory stream to the
			// start so that storeContent3 receives every byte again.
			HashCode contentHashCode = HashCode.createHashCode(inStream);
			inStream.reset();
			return contentService.storeContent3(contentType, characterEncoding, lineDelimiter, inStream, length, null, contentHashCode);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		}
	}

	private InputStream copyInputStream(FileItemStream stream, long length) throws IOException {
		// The whole part is buffered in one byte array, so lengths that are negative or larger
		// than an int are refused.
		if (length < 0 || length > Integer.MAX_VALUE) {
			throw new IOException();
		}
		InputStream inStream = stream.openStream();
		byte[] buffer = new byte[8192];
		// Initial capacity is capped at the buffer size of 8192, so a large declared length does
		// not allocate its full size up front.
		ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(length, buffer.length));
		int r;
		long read = 0;
		// Each read asks for at most min(8192, remaining) bytes, e.g. length 20000 needs at least
		// 8192, 8192 and 3616.
		while (read != length) {
			r = inStream.read(buffer, 0, (int) Math.min(buffer.length, length - read));
			// A part that ends before the declared length fails with EOFException instead of
			// storing truncated content.
			if (r < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, r);
			read += r;
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
