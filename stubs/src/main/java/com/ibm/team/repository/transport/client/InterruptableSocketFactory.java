/*
 * Stand-in for the repository server's socket factory of outbound HTTP (host code that can't be
 * had): plain sockets whose connect and reads time out, so a stuck peer can't hold a thread.
 */
package com.ibm.team.repository.transport.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;

public class InterruptableSocketFactory implements ProtocolSocketFactory {

    private static final int DEFAULT_TIMEOUT = 60000;

    public Socket createSocket(String host, int port) throws IOException {
        return createSocket(host, port, null, 0, null);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return createSocket(host, port, localAddress, localPort, null);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
        int timeout = params != null && params.getConnectionTimeout() > 0 ? params.getConnectionTimeout() : DEFAULT_TIMEOUT;
        Socket socket = new Socket();
        if (localAddress != null) {
            socket.bind(new InetSocketAddress(localAddress, localPort));
        }
        socket.setSoTimeout(params != null && params.getSoTimeout() > 0 ? params.getSoTimeout() : DEFAULT_TIMEOUT);
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }
}
