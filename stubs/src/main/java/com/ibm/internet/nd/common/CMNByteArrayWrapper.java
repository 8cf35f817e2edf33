/*
 * Stand-in for the load balancer's byte-array holder (host code that can't be had): carries raw
 * request bytes to SRV_ConfigServer.socketapi.sendBytes.
 */
package com.ibm.internet.nd.common;

public class CMNByteArrayWrapper {

    private final byte[] bytes;

    public CMNByteArrayWrapper(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
