package com.ibm.team.filesystem.common.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import com.ibm.team.filesystem.common.FileLineDelimiter;

/** Decodes bytes and gives them with CRLF delimiters, refusing mixed delimiters. */
public class VerifyConvertToCRLFInputStream extends LineDelimiterVerifier {

    public VerifyConvertToCRLFInputStream(InputStream in, String encoding) throws UnsupportedEncodingException {
        super(new InputStreamReader(in, encoding), FileLineDelimiter.LINE_DELIMITER_CRLF, true);
    }
}
