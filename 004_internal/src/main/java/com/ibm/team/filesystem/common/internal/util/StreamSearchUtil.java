package com.ibm.team.filesystem.common.internal.util;

import java.io.IOException;
import java.io.Reader;
import org.eclipse.core.runtime.IProgressMonitor;

/** Searches text streams. */
public class StreamSearchUtil {

    private StreamSearchUtil() {
    }

    /**
     * True when the text read (at most length characters) contains the searched text. Reads in
     * blocks, keeping the tail of each block so a match across two blocks is found.
     */
    public static boolean streamContains(Reader in, long length, String text, IProgressMonitor monitor) throws IOException {
        // An empty text counts as found in any stream, even an empty one, without reading.
        if (text.isEmpty()) {
            return true;
        }
        // At least twice the text length, so each block holds more than the kept tail.
        char[] buf = new char[Math.max(8192, text.length() * 2)];
        StringBuilder window = new StringBuilder();
        long left = length;
        int n;
        // Stops after length chars or at the end of the stream; a length of 0 or less gives false.
        while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) != -1) {
            left -= n;
            window.append(buf, 0, n);
            if (window.indexOf(text) >= 0) {
                return true;
            }
            // Keeps the last text.length()-1 chars, enough for a match split across blocks. For
            // example, a 5-char text keeps 4.
            window.delete(0, Math.max(0, window.length() - (text.length() - 1)));
            // A cancel returns false, the same as not found.
            if (monitor != null && monitor.isCanceled()) {
                return false;
            }
        }
        return false;
    }
}
