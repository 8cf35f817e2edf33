/*
 * Adapts repository content to a multipart body for the Apache HTTP client, reading the bytes
 * through the content service and reporting type, charset and raw length from the content itself.
 */
package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.content.AbstractContentBody;

public class ContentBody extends AbstractContentBody {
	private IContent fContent = null;
	private IContentService fContentService = null;

	public ContentBody(IContent content, IContentService contentService) {
		super(content.getContentType());
		fContent = content;
		fContentService = contentService;
	}

	/**
	 * Buffers the whole content in memory before writing any of it; a repository failure surfaces
	 * as an IOException carrying only its localized message.
	 */
	@Override
	public void writeTo(OutputStream out) throws IOException {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			fContentService.retrieveContent(fContent, os);
			out.write(os.toByteArray());
		} catch (TeamRepositoryException e) {
			throw new IOException(e.getLocalizedMessage());
		}
	}

	@Override
	public String getFilename() {
		// No file name is sent for this part.
		return null;
	}

	@Override
	public String getCharset() {
		return fContent.getCharacterEncoding();
	}

	@Override
	public long getContentLength() {
		return fContent.getRawLength();
	}

	@Override
	public String getTransferEncoding() {
		return "binary"; //$NON-NLS-1$
	}

}
