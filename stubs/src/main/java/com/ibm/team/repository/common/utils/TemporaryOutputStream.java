/*
 * Stand-in for the repository server's TemporaryOutputStream (host code that can't be had).
 */
package com.ibm.team.repository.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import org.eclipse.core.runtime.IProgressMonitor;

/** Collects bytes in memory up to a limit and in a temporary file beyond it; reads them back. */
public class TemporaryOutputStream extends java.io.OutputStream {

    private static final int MEMORY_LIMIT = 1 << 20;

    private ByteArrayOutputStream memory;
    private File file;
    private FileOutputStream fileOut;

    private TemporaryOutputStream(int estimatedSize) {
        memory = new ByteArrayOutputStream(Math.max(32, Math.min(estimatedSize, MEMORY_LIMIT)));
    }

    public static TemporaryOutputStream getEstimatedSizeTemporaryOutputStream(int estimatedSize) {
        return new TemporaryOutputStream(estimatedSize);
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (fileOut == null && memory.size() + len > MEMORY_LIMIT) {
            file = File.createTempFile("content", ".tmp"); //$NON-NLS-1$ //$NON-NLS-2$
            fileOut = new FileOutputStream(file);
            memory.writeTo(fileOut);
            memory = null;
        }
        if (fileOut != null) {
            fileOut.write(b, off, len);
        } else {
            memory.write(b, off, len);
        }
    }

    public void close() throws IOException {
        if (fileOut != null) {
            fileOut.close();
        }
    }

    /** The bytes written, from the start. */
    public InputStream getInputStream(IProgressMonitor monitor) throws IOException {
        if (file != null) {
            fileOut.close();
            return new FileInputStream(file);
        }
        return new ByteArrayInputStream(memory.toByteArray());
    }

    /** Frees the memory or deletes the file. */
    public void dispose() {
        try {
            close();
        } catch (IOException e) {
            // nothing left to free
        }
        if (file != null) {
            file.delete();
        }
        memory = null;
    }
}
