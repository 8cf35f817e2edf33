package com.ibm.team.filesystem.service.internal;

import java.io.InputStream;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.common.ContentHash;

/** Stores file contents. */
public interface IServerSideFileContentService {

    /** Stores the bytes of the stream under their hash, with the encoding and line delimiter they have. */
    void storeContent(ContentHash hash, long length, ContentHash predecessorHint, String encoding, FileLineDelimiter lineDelimiter,
            long lineDelimiterCount, InputStream in) throws TeamRepositoryException;
}
