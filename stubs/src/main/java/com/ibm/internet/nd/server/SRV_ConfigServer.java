/*
 * Stand-in for the load balancer's configuration server (host code that can't be had). Only its
 * socket API is kept: advisors address their open TCP socket by an int handle and write to and
 * read from it with a timeout. Every call returns -1 on failure.
 */
package com.ibm.internet.nd.server;

import com.ibm.internet.nd.common.CMNByteArrayWrapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SRV_ConfigServer {

    public static final SocketApi socketapi = new SocketApi();

    public static class SocketApi {

        private final Map<Integer, Socket> sockets = new ConcurrentHashMap<>();
        private final AtomicInteger nextHandle = new AtomicInteger(1);

        /** Connects to host:port; the timeout (seconds) bounds the connect and every read. */
        public int connect(String host, int port, int timeoutSec) {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), timeoutSec * 1000);
                s.setSoTimeout(timeoutSec * 1000);
            } catch (IOException e) {
                close(s);
                return -1;
            }
            int handle = nextHandle.getAndIncrement();
            sockets.put(handle, s);
            return handle;
        }

        public int sendBytes(int socket, CMNByteArrayWrapper data) {
            Socket s = sockets.get(socket);
            if (s == null) {
                return -1;
            }
            try {
                s.getOutputStream().write(data.getBytes());
                s.getOutputStream().flush();
                return data.getBytes().length;
            } catch (IOException e) {
                return -1;
            }
        }

        /** Appends what one read brings (bytes as ISO-8859-1 chars); -1 on timeout, error or end of stream. */
        public int receive(int socket, StringBuffer into) {
            Socket s = sockets.get(socket);
            if (s == null) {
                return -1;
            }
            byte[] buf = new byte[4096];
            try {
                int n = s.getInputStream().read(buf);
                if (n < 0) {
                    return -1;
                }
                into.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
                return n;
            } catch (IOException e) {
                return -1;
            }
        }

        public void close(int socket) {
            Socket s = sockets.remove(socket);
            if (s != null) {
                close(s);
            }
        }

        private static void close(Socket s) {
            try {
                s.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }
}
