/*
 * Stand-in for the repository server's content store (host code that can't be had): keeps the
 * bytes of each content in memory under a new content id.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContentService implements IContentService {

    private final Map<UUID, byte[]> bytes = new ConcurrentHashMap<UUID, byte[]>();
    private final String temporaryDirectory;

    public ContentService(String temporaryDirectory) {
        this.temporaryDirectory = temporaryDirectory;
    }

    public IContent storeContent3(String contentType, String characterEncoding, LineDelimiter lineDelimiter, InputStream stream,
            long length, UUID predecessorContentId, HashCode hashCode) throws TeamRepositoryException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            long left = length;
            for (int n; left > 0 && (n = stream.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1; left -= n) {
                out.write(buffer, 0, n);
            }
            byte[] data = out.toByteArray();
            if (data.length != length) {
                throw new TeamRepositoryException("Content is " + data.length + " bytes, " + length + " were announced");
            }
            HashCode actual = HashCode.createHashCode(new ByteArrayInputStream(data));
            if (hashCode != null && !hashCode.equals(actual)) {
                throw new TeamRepositoryException("Content does not match its hash code");
            }
            UUID id = UUID.generate();
            bytes.put(id, data);
            return new Content(id, contentType, characterEncoding, lineDelimiter, data.length, actual);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public IContent storeText(String contentType, String text, UUID predecessorContentId) throws TeamRepositoryException {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        return storeContent3(contentType, "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, new ByteArrayInputStream(data), data.length,
                predecessorContentId, null);
    }

    public void retrieveContent(IContent content, OutputStream stream) throws TeamRepositoryException {
        byte[] data = bytes.get(content.getContentId());
        if (data == null) {
            throw new TeamRepositoryException("No content " + content.getContentId());
        }
        try {
            stream.write(data);
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }

    public String getTemporaryDirectoryPath() {
        return temporaryDirectory;
    }

    /** A stored content's description. */
    static class Content implements IContent {
        private final UUID id;
        private final String contentType;
        private final String characterEncoding;
        private final LineDelimiter lineDelimiter;
        private final long length;
        private final HashCode hash;

        Content(UUID id, String contentType, String characterEncoding, LineDelimiter lineDelimiter, long length, HashCode hash) {
            this.id = id;
            this.contentType = contentType;
            this.characterEncoding = characterEncoding;
            this.lineDelimiter = lineDelimiter;
            this.length = length;
            this.hash = hash;
        }

        public UUID getContentId() {
            return id;
        }

        public String getContentType() {
            return contentType;
        }

        public String getCharacterEncoding() {
            return characterEncoding;
        }

        public LineDelimiter getLineDelimiter() {
            return lineDelimiter;
        }

        public long getRawLength() {
            return length;
        }

        public HashCode getRawHashCode() {
            return hash;
        }

        public boolean equals(Object o) {
            return o instanceof IContent && id.equals(((IContent) o).getContentId());
        }

        public int hashCode() {
            return id.hashCode();
        }
    }
}
