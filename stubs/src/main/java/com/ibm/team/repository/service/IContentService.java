/*
 * Stand-in for the repository server's content service (host code that can't be had): stores
 * bytes under a content id.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;

import java.io.InputStream;
import java.io.OutputStream;

public interface IContentService {

    /**
     * Stores length bytes of the stream; TeamRepositoryException when the bytes don't have the
     * given hash (when one is given). The predecessor names the content this one replaces.
     */
    IContent storeContent3(String contentType, String characterEncoding, LineDelimiter lineDelimiter, InputStream stream,
            long length, UUID predecessorContentId, HashCode hashCode) throws TeamRepositoryException;

    /** Stores the text in UTF-8. */
    IContent storeText(String contentType, String text, UUID predecessorContentId) throws TeamRepositoryException;

    void retrieveContent(IContent content, OutputStream stream) throws TeamRepositoryException;

    /** A folder for the server's temporary files. */
    String getTemporaryDirectoryPath();
}
