package com.ibm.team.filesystem.common;

import com.ibm.team.scm.common.ContentHash;

/** The stored bytes of a file state: their hash, length, encoding and line delimiters. */
public interface IFileContent {

    ContentHash getHash();

    /** The length of the bytes as stored. */
    long getRawLength();

    long getSize();

    String getCharacterEncoding();

    FileLineDelimiter getLineDelimiter();

    /** Same bytes (same hash), whatever the encoding or delimiter recorded with them. */
    boolean sameContent(IFileContent other);
}
