/*
 * Checks that a multipart reader, built from the boundary text and a byte stream, skips the
 * preamble, hands out each section's headers on request and then yields that section's body byte
 * by byte. Header lookup ignores case, an absent header gives an empty list, and after the closing
 * delimiter the next request for headers gives null.
 */
package com.ibm.team.filesystem.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class BoundaryInputStreamTest {

    /**
     * Drains the current section one byte at a time until read gives -1 at the section's end, then
     * decodes the collected bytes as UTF-8.
     */
    private static String body(BoundaryInputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toString("UTF-8");
    }

    @Test
    void readsTheHeadersAndBodyOfEachSection() throws IOException {
        // The first body holds a line that starts with two dashes but not with the boundary text,
        // so it must stay in the body; the second part spells its header names in lower case.
        String form = "preamble\r\n--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nfirst\r\n-- not the end\r\n"
                + "--XyZ\r\ncontent-disposition: form-data; name=\"file\"\r\nContent-Type: text/plain\r\n\r\nline1\r\nline2\r\n--XyZ--\r\n";
        BoundaryInputStream in = new BoundaryInputStream("XyZ", new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)));
        BoundaryInputStream.MimeHeaders h = in.getNextSectionHeaders();
        assertEquals("form-data; name=\"a\"", h.getHeaders("Content-Disposition").get(0));
        // The CRLF before the next boundary belongs to the delimiter, so the expected body ends
        // without it.
        assertEquals("first\r\n-- not the end", body(in));
        h = in.getNextSectionHeaders();
        assertEquals("text/plain", h.getHeaders("content-type").get(0));
        assertEquals(0, h.getHeaders("Content-Transfer-Encoding").size());
        assertEquals("line1\r\nline2", body(in));
        assertNull(in.getNextSectionHeaders());
    }
}
