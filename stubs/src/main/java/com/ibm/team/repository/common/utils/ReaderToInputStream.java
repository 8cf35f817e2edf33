/*
 * Stand-in for the repository server's ReaderToInputStream (host code that can't be had).
 */
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** The characters of a reader as the bytes of an encoding (UTF-8 unless given). */
public class ReaderToInputStream extends java.io.InputStream {

    private final Reader reader;
    private final CharsetEncoder encoder;
    private final CharBuffer chars = CharBuffer.allocate(4096);
    private final ByteBuffer bytes = ByteBuffer.allocate(16384);
    private boolean eof;

    public ReaderToInputStream(Reader reader) {
        this(reader, StandardCharsets.UTF_8);
    }

    public ReaderToInputStream(Reader reader, String encoding) throws UnsupportedEncodingException {
        this(reader, charset(encoding));
    }

    private static Charset charset(String encoding) throws UnsupportedEncodingException {
        if (!Charset.isSupported(encoding)) {
            throw new UnsupportedEncodingException(encoding);
        }
        return Charset.forName(encoding);
    }

    private ReaderToInputStream(Reader reader, Charset charset) {
        this.reader = reader;
        this.encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
        chars.flip();
        bytes.flip();
    }

    private boolean fill() throws IOException {
        while (!bytes.hasRemaining()) {
            if (eof && !chars.hasRemaining()) {
                return false;
            }
            if (!eof) {
                chars.compact();
                int n = reader.read(chars);
                chars.flip();
                eof = n == -1;
            }
            bytes.clear();
            CoderResult r = encoder.encode(chars, bytes, eof);
            if (eof && !chars.hasRemaining()) {
                encoder.flush(bytes);
            }
            bytes.flip();
            if (r.isError()) {
                r.throwException();
            }
        }
        return true;
    }

    public int read() throws IOException {
        return fill() ? bytes.get() & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, bytes.remaining());
        bytes.get(b, off, n);
        return n;
    }

    public void close() throws IOException {
        reader.close();
    }
}
