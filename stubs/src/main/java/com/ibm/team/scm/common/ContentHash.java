/*
 * Stand-in for the SCM server's content hash (host code that can't be had): the SHA-256 digest
 * of stored bytes, written as URL-safe base64.
 */
package com.ibm.team.scm.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;

import com.ibm.team.internal.repository.rcp.streams.DigestComputingOutputStream;

public final class ContentHash {

    private final byte[] digest;

    private ContentHash(byte[] digest) {
        this.digest = digest.clone();
    }

    static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("SHA-256"); //$NON-NLS-1$
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ContentHash valueOf(byte[] digest) {
        return new ContentHash(digest);
    }

    /** Parses the text form; throws IllegalArgumentException when it is not one. */
    public static ContentHash valueOf(String text) {
        byte[] bytes = Base64.getUrlDecoder().decode(text);
        if (bytes.length != 32) {
            throw new IllegalArgumentException(text);
        }
        return new ContentHash(bytes);
    }

    /** Reads the stream to its end and hashes what it gave. */
    public static ContentHash valueOf(InputStream in) throws IOException, ContentHashAlgorithmException {
        MessageDigest md = newDigest();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            md.update(buf, 0, n);
        }
        return new ContentHash(md.digest());
    }

    public static DigestComputingOutputStream getDigestComputingOutputStream(OutputStream out) {
        return new DigestComputingOutputStream(out, newDigest());
    }

    public boolean equals(Object o) {
        return o instanceof ContentHash && Arrays.equals(((ContentHash) o).digest, digest);
    }

    public int hashCode() {
        return Arrays.hashCode(digest);
    }

    public String toString() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }
}
