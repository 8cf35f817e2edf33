/*
 * Stand-in for the repository server's content served by a raw content service (host code that
 * can't be had): the stream and what the HTTP layer says about it.
 */
package com.ibm.team.repository.common.transport;

import com.ibm.team.repository.common.LineDelimiter;

import java.io.InputStream;
import java.sql.Timestamp;

public class TeamContent {

    private int size;
    private InputStream inputStream;
    private Timestamp lastModified;
    private String mediaType;
    private LineDelimiter lineDelimiter;
    private String alternativeURI;

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public Timestamp getLastModified() {
        return lastModified;
    }

    public void setLastModified(Timestamp lastModified) {
        this.lastModified = lastModified;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public LineDelimiter getLineDelimiter() {
        return lineDelimiter;
    }

    public void setLineDelimiter(LineDelimiter lineDelimiter) {
        this.lineDelimiter = lineDelimiter;
    }

    public String getAlternativeURI() {
        return alternativeURI;
    }

    public void setAlternativeURI(String alternativeURI) {
        this.alternativeURI = alternativeURI;
    }
}
