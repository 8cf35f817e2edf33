/*
 * Stand-in for the repository server's content hash (host code that can't be had): the first
 * eight bytes of the SHA-1 digest of the content.
 */
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashCode {

    private final long value;

    public HashCode(long value) {
        this.value = value;
    }

    /** Reads the stream to its end. */
    public static HashCode createHashCode(InputStream stream) throws IOException {
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) != -1;) {
            digest.update(buffer, 0, n);
        }
        return new HashCode(toLong(digest.digest()));
    }

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static long toLong(byte[] digest) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | (digest[i] & 0xff);
        }
        return v;
    }

    public long getValue() {
        return value;
    }

    public boolean equals(Object o) {
        return o instanceof HashCode && ((HashCode) o).value == value;
    }

    public int hashCode() {
        return Long.hashCode(value);
    }
}
