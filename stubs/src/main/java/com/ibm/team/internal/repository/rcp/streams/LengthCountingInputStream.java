/*
 * Stand-in for the repository client's counting stream (host code that can't be had).
 */
package com.ibm.team.internal.repository.rcp.streams;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LengthCountingInputStream extends FilterInputStream {

    private long count;

    public LengthCountingInputStream(InputStream in) {
        super(in);
    }

    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            count++;
        }
        return b;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    public long bytesRead() {
        return count;
    }
}
