/*
 * Stand-in for the repository server's UnsynchronizedByteArrayInputStream (host code that can't be had).
 */
package com.ibm.team.repository.common.utils;

/** A stream over a byte array. */
public class UnsynchronizedByteArrayInputStream extends java.io.ByteArrayInputStream {

    public UnsynchronizedByteArrayInputStream(byte[] bytes) {
        super(bytes);
    }
}
