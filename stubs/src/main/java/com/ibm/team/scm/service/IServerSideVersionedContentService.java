/*
 * Stand-in for the SCM server's IServerSideVersionedContentService (host code that can't be had).
 */
package com.ibm.team.scm.service;

import java.io.InputStream;
import java.io.OutputStream;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.common.ContentStatusResponse;
import com.ibm.team.scm.common.IVersionableHandle;

/** Stores and serves the bytes of versionable states by content hash. */
public interface IServerSideVersionedContentService {

    interface IVersionedContentReceiver {
        void receiveContent(long length, InputStream in) throws TeamRepositoryException;
    }

    void fetchContentTrusted(IVersionableHandle state, ContentHash hash, OutputStream out) throws TeamRepositoryException;

    void fetchContentWithReceiverTrusted(IVersionableHandle state, ContentHash hash, IVersionedContentReceiver receiver) throws TeamRepositoryException;

    ContentStatusResponse[] getContentStatus(IVersionableHandle[] states, ContentHash[] hashes) throws TeamRepositoryException;

    /** Stores the bytes of the stream (length bytes) under the hash. */
    void storeContent(ContentHash hash, long length, InputStream in) throws TeamRepositoryException;

    void deleteContent(ContentHash hash, boolean force) throws TeamRepositoryException;
}
