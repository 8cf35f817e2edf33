package com.ibm.team.filesystem.service.internal;

import java.io.InputStream;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.scm.common.ContentHash;
import com.ibm.team.scm.service.IServerSideVersionedContentService;

/** Stores file contents in the SCM content store. */
public class FileContentService extends AbstractService implements IServerSideFileContentService {

    /** The delimiter content is stored with: platform text is stored with LF, any other as it is. */
    public static FileLineDelimiter getLineDelimiterForStore(FileLineDelimiter delimiter) {
        return delimiter == FileLineDelimiter.LINE_DELIMITER_PLATFORM ? FileLineDelimiter.LINE_DELIMITER_LF : delimiter;
    }

    public void storeContent(ContentHash hash, long length, ContentHash predecessorHint, String encoding, FileLineDelimiter lineDelimiter,
            long lineDelimiterCount, InputStream in) throws TeamRepositoryException {
        getService(IServerSideVersionedContentService.class).storeContent(hash, length, in);
    }
}
