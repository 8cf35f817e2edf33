/*
 * Stand-in for the repository server's hashing stream (host code that can't be had): counts and
 * hashes the bytes read through it, as HashCode does.
 */
package com.ibm.team.repository.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class HashComputingInputStream extends FilterInputStream {

    private final MessageDigest digest = HashCode.newDigest();
    private long size;

    public HashComputingInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int b = super.read();
        if (b != -1) {
            digest.update((byte) b);
            size++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            digest.update(b, off, n);
            size += n;
        }
        return n;
    }

    public long getContentSize() {
        return size;
    }

    /** The hash of the bytes read so far (read to the end first). */
    public long getHash() {
        try {
            return HashCode.toLong(((MessageDigest) digest.clone()).digest());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
