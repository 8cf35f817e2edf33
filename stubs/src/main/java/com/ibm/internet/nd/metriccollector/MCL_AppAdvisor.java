/*
 * Stand-in for the load balancer's advisor base class (host code that can't be had). The host
 * opens one TCP socket to the target; send and receive go through SRV_ConfigServer.socketapi with
 * the host's timeout and return -1 on failure. Log lines go to stderr up to the level given by the
 * system property advisor.logLevel (default 0: none).
 */
package com.ibm.internet.nd.metriccollector;

import com.ibm.internet.nd.common.CMNByteArrayWrapper;
import com.ibm.internet.nd.server.SRV_ConfigServer;

import java.nio.charset.StandardCharsets;

public abstract class MCL_AppAdvisor {

    protected String _sMCL_Name;
    protected MCL_Target _oTarget;

    private final String version;
    private int socket = -1;

    protected MCL_AppAdvisor(String version, boolean unused) {
        this.version = version;
    }

    /** The host's part: points the advisor at its target and opens the socket (left closed if the connect fails). */
    public void open(MCL_Target target, String host, int port, int timeoutSec) {
        _oTarget = target;
        socket = SRV_ConfigServer.socketapi.connect(host, port, timeoutSec);
    }

    public void close() {
        SRV_ConfigServer.socketapi.close(socket);
        socket = -1;
    }

    public abstract int getLoad(int iTimeOut);

    protected int getSleepFudgeFactor() {
        return 0;
    }

    public boolean requestAndResponseStrIsApplicable() {
        return true;
    }

    protected boolean logLevel(int level) {
        return level <= Integer.getInteger("advisor.logLevel", 0);
    }

    protected void log(String message) {
        System.err.print(_sMCL_Name + version + ": " + message);
    }

    protected int getCurrentSocket() {
        return socket;
    }

    protected int send(String data) {
        return SRV_ConfigServer.socketapi.sendBytes(socket,
                new CMNByteArrayWrapper(data.getBytes(StandardCharsets.ISO_8859_1)));
    }

    protected int receive(StringBuffer into) {
        return SRV_ConfigServer.socketapi.receive(socket, into);
    }
}
