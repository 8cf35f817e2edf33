/*
 * Makes a new stored copy of an existing content item. copyContent reads all of its bytes into
 * memory through the content service, hashes them, and stores them again with the original content
 * type, character encoding and line delimiter, returning the new content.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ContentUtil {
	public static IContent copyContent(IContent aContent,
			IServiceContext aContext) throws TeamRepositoryException {
		IContentService contentService = (IContentService) aContext
				.getPeerService(IContentService.class);

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		try {
			contentService.retrieveContent(aContent, outStream);
			byte[] bytes = outStream.toByteArray();
			ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
			HashCode hashCode = HashCode.createHashCode(stream);
			// Hashing reads from the stream, so reset moves it back to position 0 before the same
			// bytes are stored with their full length.
			stream.reset();
			return contentService.storeContent3(aContent.getContentType(),
					aContent.getCharacterEncoding(),
					aContent.getLineDelimiter(), stream, bytes.length, null,
					hashCode);
		} catch (IOException e) {
			throw new TeamRepositoryException(e);
		} finally {
			try {
				outStream.close();
			} catch (IOException e) {
			}
		}
	}
}
