package com.ibm.team.filesystem.service.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Reads a multipart body: the headers of each section, then the bytes of the section up to the next boundary. */
public class BoundaryInputStream extends java.io.InputStream {

    /** The headers of one section; names compare without case. */
    public static class MimeHeaders {
        private final Map<String, List<String>> headers = new HashMap<>();

        void add(String name, String value) {
            headers.computeIfAbsent(name.toLowerCase(Locale.ENGLISH), k -> new ArrayList<>()).add(value);
        }

        /** The values of the header, none when it is absent. */
        public List<String> getHeaders(String name) {
            List<String> values = headers.get(name.toLowerCase(Locale.ENGLISH));
            return values == null ? new ArrayList<>() : values;
        }
    }

    private final PushbackInputStream in;
    private final byte[] delimiter;
    private boolean sectionEnded = true;
    private boolean finished;

    public BoundaryInputStream(String boundary, InputStream in) throws IOException {
        this.delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.US_ASCII); //$NON-NLS-1$
        this.in = new PushbackInputStream(in, delimiter.length + 2);
        // the body starts with the boundary, without the line break before it
        this.in.unread(new byte[] { '\r', '\n' });
        this.sectionEnded = false;
        while (read() != -1) {
            // skip the preamble
        }
    }

    public int read() throws IOException {
        if (sectionEnded) {
            return -1;
        }
        int b = in.read();
        if (b == -1) {
            sectionEnded = true;
            finished = true;
            return -1;
        }
        if (b != delimiter[0]) {
            return b;
        }
        byte[] rest = new byte[delimiter.length - 1];
        int got = 0;
        while (got < rest.length) {
            int c = in.read();
            if (c == -1) {
                break;
            }
            rest[got++] = (byte) c;
            if (rest[got - 1] != delimiter[got]) {
                break;
            }
        }
        if (got == rest.length && rest[got - 1] == delimiter[got]) {
            sectionEnded = true;
            return -1;
        }
        in.unread(rest, 0, got);
        return b;
    }

    /** Skips what is left of the current section and reads the next section's headers; null after the last section. */
    public MimeHeaders getNextSectionHeaders() throws IOException {
        while (read() != -1) {
            // skip the rest of the section
        }
        if (finished) {
            return null;
        }
        String line = readLine();
        if (line == null || line.startsWith("--")) { //$NON-NLS-1$
            finished = true;
            return null;
        }
        MimeHeaders headers = new MimeHeaders();
        for (line = readLine(); line != null && !line.isEmpty(); line = readLine()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.add(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        sectionEnded = false;
        return headers;
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String s = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s; //$NON-NLS-1$
    }
}
