/*
 * Stand-in for the repository client's digesting stream (host code that can't be had): passes
 * the bytes on and digests and counts them.
 */
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

public class DigestComputingOutputStream extends FilterOutputStream {

    private final MessageDigest digest;
    private long size;
    private byte[] finalDigest;

    public DigestComputingOutputStream(OutputStream out, MessageDigest digest) {
        super(out);
        this.digest = digest;
    }

    public void write(int b) throws IOException {
        out.write(b);
        digest.update((byte) b);
        size++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        digest.update(b, off, len);
        size += len;
    }

    /** The digest of everything written; written bytes after this call are not counted in it. */
    public byte[] getFinalDigest() {
        if (finalDigest == null) {
            finalDigest = digest.digest();
        }
        return finalDigest;
    }

    public long getContentSize() {
        return size;
    }
}
