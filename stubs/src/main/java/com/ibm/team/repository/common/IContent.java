/*
 * Stand-in for the repository server's stored content reference (host code that can't be had):
 * names bytes kept by the content service, with their type and encoding.
 */
package com.ibm.team.repository.common;

import com.ibm.team.repository.common.utils.HashCode;

public interface IContent {

    UUID getContentId();

    String getContentType();

    String getCharacterEncoding();

    long getRawLength();

    LineDelimiter getLineDelimiter();

    /** The hash of the stored bytes. */
    HashCode getRawHashCode();
}
