/*
 * Stand-in for a resource of the repository server's storage service (host code that can't be
 * had): named bytes in a storage area, with their type and encoding.
 */
package com.ibm.team.jfs.sdk.storage;

import com.ibm.team.jfs.sdk.common.JfsException;

import java.io.InputStream;

public interface IResource {

    /** The storage area's name; for a storage area itself, null. */
    String getStorageAreaName();

    String getName();

    InputStream getContent() throws JfsException;

    void setContent(InputStream content);

    long getContentLength();

    void setContentLength(long length);

    String getContentType();

    void setContentType(String contentType);

    String getCharacterEncoding();

    void setCharacterEncoding(String characterEncoding);

    String getContextUri();

    void setContextUri(String contextUri);
}
