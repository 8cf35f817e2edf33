package com.ibm.team.filesystem.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import com.ibm.team.filesystem.common.FileLineDelimiter;

/** Decodes bytes and gives them with CR delimiters, refusing mixed delimiters. */
public class VerifyConvertToCRInputStream extends LineDelimiterVerifier {

    public VerifyConvertToCRInputStream(InputStream in, String encoding) throws UnsupportedEncodingException {
        super(new InputStreamReader(in, encoding), FileLineDelimiter.LINE_DELIMITER_CR, true);
    }
}
