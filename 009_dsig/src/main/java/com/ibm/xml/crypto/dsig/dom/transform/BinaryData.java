package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.crypto.OctetStreamData;

/**
 * Octets held in memory: each getOctetStream() reads them from the start, and getData() gives
 * them directly.
 */
public class BinaryData extends OctetStreamData {

    private final byte[] data;

    public BinaryData(byte[] data) {
        super(new ByteArrayInputStream(data));
        this.data = data;
    }

    /**
     * Returns the held array itself, so changes to it show in every later stream.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * A new stream on each call, so every reader starts at the first byte.
     */
    public InputStream getOctetStream() {
        return new ByteArrayInputStream(data);
    }
}
