/*
 * Runs one scripted conversation on a background thread over a single loopback connection. Any
 * exception or failed assert in the dialog is kept and rethrown from close.
 */
package com.ibm.internet.nd.metriccollector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A one-connection server on 127.0.0.1 that plays one protocol dialog; its failures surface in close(). */
final class ProtocolServer implements AutoCloseable {

    interface Dialog {
        void run(InputStream in, OutputStream out) throws Exception;
    }

    private final ServerSocket server;
    private final Thread thread;
    private volatile Throwable failure;

    ProtocolServer(Dialog dialog) throws IOException {
        // Port 0 picks a free port, and the backlog of 1 suits the single client.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        thread = new Thread(() -> {
            try (Socket s = server.accept()) {
                // The 5 s read timeout makes a dialog that waits on a silent client fail instead
                // of hanging.
                s.setSoTimeout(5000);
                dialog.run(s.getInputStream(), s.getOutputStream());
            } catch (Throwable t) {
                // The field is volatile so the stored failure is visible to close on the test
                // thread.
                failure = t;
            }
        });
        thread.start();
    }

    int port() {
        return server.getLocalPort();
    }

    static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Reads up to and including the terminator byte; returns what came before it. */
    static String readUntil(InputStream in, int terminator) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // read() returns -1 at end of stream; this throws along with what had arrived so far.
        for (int c; (c = in.read()) != terminator; ) {
            if (c < 0) {
                throw new IOException("end of stream after '" + b + "'");
            }
            b.write(c);
        }
        // ISO-8859-1 maps each byte to one char.
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = in.readNBytes(n);
        // readNBytes only returns fewer bytes when the stream ended, meaning the peer closed
        // early.
        if (b.length != n) {
            throw new IOException("short read: " + b.length + " of " + n);
        }
        return b;
    }

    @Override
    public void close() throws Exception {
        // The join waits at most 10 s for the dialog to finish.
        thread.join(10000);
        server.close();
        if (failure != null) {
            throw new AssertionError("server side: " + failure, failure);
        }
    }
}
