/*
 * Stand-in for the repository client's byte buffer (host code that can't be had).
 */
package com.ibm.team.internal.repository.rcp.streams;

import java.io.ByteArrayOutputStream;

public class UnsynchronizedByteArrayOutputStream extends ByteArrayOutputStream {

    /** The size is a hint: the buffer starts at most 64 KB and grows as needed. */
    public UnsynchronizedByteArrayOutputStream(int sizeHint) {
        super(Math.max(32, Math.min(sizeHint, 1 << 16)));
    }
}
