package com.ibm.team.filesystem.common.util;

import java.io.IOException;
import java.io.Reader;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;

/** Reads text and gives it with every line delimiter (CR, LF or CRLF) replaced by one target delimiter, counting the delimiters; a verifying reader refuses text that mixes delimiter kinds. The NONE target leaves the text as it is and counts nothing. */
public class LineDelimiterVerifier extends java.io.Reader {

    private final Reader in;
    private final String target;
    private final boolean verify;
    private String seen;
    private long count;
    /**
     * A char read past a lone CR, held here so that the next read returns it.
     */
    private int pending = -1;
    private String out = ""; //$NON-NLS-1$
    private int outPos;

    protected LineDelimiterVerifier(Reader in, FileLineDelimiter target, boolean verify) {
        this.in = in;
        // A null target means pass-through, with no conversion and no counting.
        this.target = target == null || target == FileLineDelimiter.LINE_DELIMITER_NONE ? null : target.text();
        this.verify = verify;
    }

    public long getLineDelimiterCount() {
        return count;
    }

    private int next() throws IOException {
        if (pending != -1) {
            int c = pending;
            pending = -1;
            return c;
        }
        return in.read();
    }

    /** The next char of the converted text, or -1 at the end. */
    private int convertedChar() throws IOException {
        if (outPos < out.length()) {
            return out.charAt(outPos++);
        }
        int c = next();
        if (target == null || (c != '\r' && c != '\n')) {
            return c;
        }
        // A lone LF.
        String delimiter = "\n"; //$NON-NLS-1$
        if (c == '\r') {
            int d = next();
            if (d == '\n') {
                delimiter = "\r\n"; //$NON-NLS-1$
            } else {
                // The char after a lone CR belongs to the text. It may itself be a CR or -1, and
                // is handled on the next call.
                pending = d;
                delimiter = "\r"; //$NON-NLS-1$
            }
        }
        // Compares with the last delimiter seen, so the first one sets the kind. CR, LF and CRLF
        // all count as different.
        if (verify && seen != null && !seen.equals(delimiter)) {
            throw new ContentLineDelimiterError("Mixed line delimiters"); //$NON-NLS-1$
        }
        seen = delimiter;
        count++;
        out = target;
        // Returns the first target char now and the rest from out on later calls. For example, a
        // CRLF target gives CR now and LF next.
        outPos = 1;
        return target.charAt(0);
    }

    public int read(char[] buf, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = convertedChar();
            if (c == -1) {
                // Returns -1 only when this call read nothing; otherwise it returns the partial
                // count.
                return n == 0 ? -1 : n;
            }
            buf[off + n++] = (char) c;
        }
        return n;
    }

    public void close() throws IOException {
        in.close();
    }
}
