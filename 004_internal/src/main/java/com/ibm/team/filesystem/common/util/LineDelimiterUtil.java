package com.ibm.team.filesystem.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import com.ibm.team.filesystem.common.FileLineDelimiter;

/** Line delimiter conversion of file contents. */
public class LineDelimiterUtil {

    private LineDelimiterUtil() {
    }

    /** A reader of the bytes (decoded with the encoding, or the platform's when null) with all delimiters converted to the target, mixed or not. */
    public static LineDelimiterVerifier getNonVerifyingLineDelimiterConverter(InputStream in, String encoding, FileLineDelimiter target) {
        // A null encoding uses the JVM default charset; an unknown name makes Charset.forName
        // throw.
        InputStreamReader reader = new InputStreamReader(in, encoding == null ? Charset.defaultCharset() : Charset.forName(encoding));
        // Verify is false, so mixed delimiters are converted, not refused.
        return new LineDelimiterVerifier(reader, target, false) {
        };
    }
}
