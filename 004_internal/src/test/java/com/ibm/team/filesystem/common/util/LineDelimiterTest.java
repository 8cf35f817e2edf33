/*
 * Exercises line-delimiter handling on content streams: verifying converters that rewrite
 * delimiters and reject mixed ones, non-verifying converters that accept mixed input, delimiter
 * lookups and the delimiter chosen for storage, converted-length estimates, and a bounded text
 * search. Each test feeds small UTF-8 strings and reads the result back through a
 * character-by-character reader.
 */
package com.ibm.team.filesystem.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.filesystem.common.internal.FileContent;
import com.ibm.team.filesystem.common.internal.util.StreamSearchUtil;
import com.ibm.team.filesystem.service.internal.FileContentService;
import com.ibm.team.repository.common.utils.ContentLineDelimiterError;

class LineDelimiterTest {

    private static String read(Reader r) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = r.read()) != -1;) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    private static ByteArrayInputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void verifyingConverterConvertsAndCountsAndRefusesMixedDelimiters() throws IOException {
        // The two LFs become CRLF and are counted; the final "c" has no delimiter, so the count is
        // 2.
        LineDelimiterVerifier crlf = new VerifyConvertToCRLFInputStream(bytes("a\nb\nc"), "UTF-8");
        assertEquals("a\r\nb\r\nc", read(crlf));
        assertEquals(2, crlf.getLineDelimiterCount());
        assertEquals("a\rb\r", read(new VerifyConvertToCRInputStream(bytes("a\r\nb\r\n"), "UTF-8")));
        // Input mixing LF and CRLF makes the verifying converter throw while it is being read.
        assertThrows(ContentLineDelimiterError.class, () -> read(new VerifyConvertToLFInputStream(bytes("a\nb\r\nc"), "UTF-8")));
    }

    @Test
    void nonVerifyingConverterTakesMixedDelimitersAndNoneLeavesTheText() throws IOException {
        // CRLF, CR and LF in one input are each turned into LF, giving three delimiters counted.
        LineDelimiterVerifier lf = LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(bytes("a\r\nb\rc\n"), "UTF-8", FileLineDelimiter.LINE_DELIMITER_LF);
        assertEquals("a\nb\nc\n", read(lf));
        assertEquals(3, lf.getLineDelimiterCount());
        LineDelimiterVerifier none = LineDelimiterUtil.getNonVerifyingLineDelimiterConverter(bytes("a\r\nb"), "UTF-8", FileLineDelimiter.LINE_DELIMITER_NONE);
        assertEquals("a\r\nb", read(none));
        assertEquals(0, none.getLineDelimiterCount());
    }

    @Test
    void delimiterValuesQueriesAndStorage() {
        assertEquals(FileLineDelimiter.LINE_DELIMITER_CRLF, FileLineDelimiter.fromQuery("crlf"));
        assertNull(FileLineDelimiter.fromQuery("tab"));
        assertEquals(FileLineDelimiter.LINE_DELIMITER_CR, FileLineDelimiter.getLineDelimiter(FileLineDelimiter.LINE_DELIMITER_CR.dbValue()));
        assertNull(FileLineDelimiter.getLineDelimiter(9));
        // The platform delimiter is stored as LF, while an explicit delimiter such as CR is stored
        // unchanged.
        assertEquals(FileLineDelimiter.LINE_DELIMITER_LF, FileContentService.getLineDelimiterForStore(FileLineDelimiter.LINE_DELIMITER_PLATFORM));
        assertEquals(FileLineDelimiter.LINE_DELIMITER_CR, FileContentService.getLineDelimiterForStore(FileLineDelimiter.LINE_DELIMITER_CR));
    }

    @Test
    void estimatedConvertedLengthAddsOneByteForEachLfTurnedCrlf() {
        FileContent c = new FileContent();
        c.setSize(10);
        c.setLineDelimiter(FileLineDelimiter.LINE_DELIMITER_LF);
        c.setLineDelimiterCount(3);
        // Ten bytes with three LF delimiters grow by one byte for each LF turned into CRLF, 10 + 3
        // = 13; converting to none keeps 10.
        assertEquals(13, c.getEstimatedConvertedLength(FileLineDelimiter.LINE_DELIMITER_CRLF));
        assertEquals(10, c.getEstimatedConvertedLength(FileLineDelimiter.LINE_DELIMITER_NONE));
    }

    @Test
    void searchFindsTextAcrossReadBlocksAndWithinTheLengthOnly() throws IOException {
        StringBuilder sb = new StringBuilder();
        // The needle occupies offsets 8190 to 8195, straddling offset 8192; limiting the length to
        // 8192 leaves only its first two characters in range, so that search fails.
        for (int i = 0; i < 8190; i++) {
            sb.append('x');
        }
        sb.append("NEEDLE");
        String text = sb.toString();
        assertTrue(StreamSearchUtil.streamContains(new StringReader(text), text.length(), "NEEDLE", null));
        assertEquals(false, StreamSearchUtil.streamContains(new StringReader(text), 8192, "NEEDLE", null));
    }
}
