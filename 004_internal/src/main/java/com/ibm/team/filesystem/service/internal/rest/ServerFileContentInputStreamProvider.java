/*
 * Reads a file state's whole stored content into memory through the versioned content service,
 * looked up by the content's hash, and returns it as an in-memory input stream. The service, state
 * and content are fixed at construction, so each call fetches the same bytes again.
 */
package com.ibm.team.filesystem.service.internal.rest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import com.ibm.team.filesystem.common.IFileContent;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.internal.repository.rcp.streams.UnsynchronizedByteArrayOutputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.service.IServerSideVersionedContentService;
import org.eclipse.core.runtime.IProgressMonitor;

/** Opens the stored bytes of a file state's content. */
public class ServerFileContentInputStreamProvider {

    private final IServerSideVersionedContentService contentService;
    private final IFileItemHandle state;
    private final IFileContent content;

    public ServerFileContentInputStreamProvider(IServerSideVersionedContentService contentService, IFileItemHandle state, IFileContent content) {
        this.contentService = contentService;
        this.state = state;
        this.content = content;
    }

    public InputStream getInputStream(IProgressMonitor monitor) throws TeamRepositoryException {
        // The buffer is pre-sized from the raw length, capped by Math.min at Integer.MAX_VALUE so
        // that the cast to int cannot wrap a longer length into a negative or wrong size.
        UnsynchronizedByteArrayOutputStream out = new UnsynchronizedByteArrayOutputStream((int) Math.min(content.getRawLength(), Integer.MAX_VALUE));
        contentService.fetchContentTrusted(state, content.getHash(), out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
