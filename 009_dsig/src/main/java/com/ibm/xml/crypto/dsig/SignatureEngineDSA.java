/*
 * Adapts a JCA DSA Signature to the XML value format. initSign and initVerify first compute the
 * per-key half length from q. sign turns the JCA DER output into r || s, and verify turns r || s
 * back into DER before checking it. SignatureEngineECDSA reuses all of this and changes only how
 * sizeOf derives the length from the key.
 */
package com.ibm.xml.crypto.dsig;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.interfaces.DSAKey;

/**
 * DSA signatures over the JCA. XML Signature writes the value as r and s side by side, each as
 * long as the subgroup order q; the JCA writes a DER sequence of two integers.
 */
public class SignatureEngineDSA extends SignatureEngineRSA {

    /** Octets of r and of s in the XML value. */
    protected int size;

    public SignatureEngineDSA(String uri, Provider provider) throws NoSuchAlgorithmException {
        super(uri, provider);
    }

    protected int sizeOf(Key key) throws InvalidKeyException {
        if (!(key instanceof DSAKey)) {
            throw new InvalidKeyException("A DSA key is needed: " + key);
        }
        // Rounds q's bit length up to whole octets; a 160-bit q gives (160 + 7) / 8 = 20, so the
        // XML value is 40 octets.
        return (((DSAKey) key).getParams().getQ().bitLength() + 7) / 8;
    }

    public void initSign(Key key) throws InvalidKeyException {
        // size is set before the JCA init so that sign and verify use the length for this key; if
        // sizeOf throws, neither size nor the JCA state changes.
        size = sizeOf(key);
        super.initSign(key);
    }

    public void initVerify(Key key) throws InvalidKeyException {
        size = sizeOf(key);
        super.initVerify(key);
    }

    public byte[] sign() throws SignatureException {
        return derToRaw(signature.sign(), size);
    }

    public boolean verify(byte[] value) throws SignatureException {
        // A value of the wrong length is reported as not verifying rather than raised as an error;
        // with a 20-octet q, only a 40-octet value reaches rawToDer.
        if (value.length != 2 * size) {
            return false;
        }
        return signature.verify(rawToDer(value));
    }

    /**
     * DER SEQUENCE { INTEGER r, INTEGER s } to r || s, each left-padded to n octets.
     */
    static byte[] derToRaw(byte[] der, int n) throws SignatureException {
        try {
            // pos is a one-element array so that readLength can advance a shared read position;
            // starting at 1 steps over the SEQUENCE tag, and the first readLength consumes the
            // sequence length.
            int[] pos = {1};
            readLength(der, pos);
            byte[] out = new byte[2 * n];
            for (int k = 0; k < 2; k++) {
                if (der[pos[0]++] != 0x02) {
                    throw new SignatureException("Not a DER integer");
                }
                int len = readLength(der, pos);
                // Re-encoding through BigInteger drops surplus leading zero octets but keeps a
                // 0x00 sign octet when the top bit is set.
                byte[] mag = new BigInteger(1, java.util.Arrays.copyOfRange(der, pos[0], pos[0] + len)).toByteArray();
                // Only octets beyond n at the front are discarded, which removes that sign octet;
                // for n = 20, a 21-octet r starting with 0x00 gives skip 1 and 20 copied octets.
                int skip = (mag.length > n) ? mag.length - n : 0;
                // Right-aligns each value in its half so that leading zeros remain; with n = 20,
                // an 18-octet s is written at offset 40 - 18 = 22.
                System.arraycopy(mag, skip, out, (k + 1) * n - (mag.length - skip), mag.length - skip);
                pos[0] += len;
            }
            return out;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new SignatureException("Invalid DER signature");
        }
    }

    private static int readLength(byte[] der, int[] pos) {
        // Short form: a first octet below 0x80 is the length itself.
        int len = der[pos[0]++] & 0xff;
        if (len < 0x80) {
            return len;
        }
        // Long form: the low seven bits count the big-endian length octets that follow, so 0x81
        // 0x2E gives 46.
        int count = len & 0x7f;
        len = 0;
        for (int i = 0; i < count; i++) {
            len = (len << 8) | (der[pos[0]++] & 0xff);
        }
        return len;
    }

    /**
     * r || s (two halves of equal length) to DER SEQUENCE { INTEGER r, INTEGER s }.
     */
    static byte[] rawToDer(byte[] raw) {
        int n = raw.length / 2;
        // toByteArray adds a 0x00 prefix when the top bit is set, which keeps each DER INTEGER
        // positive, and drops leading zeros, so a half with leading zeros encodes shorter.
        byte[] r = new BigInteger(1, java.util.Arrays.copyOfRange(raw, 0, n)).toByteArray();
        byte[] s = new BigInteger(1, java.util.Arrays.copyOfRange(raw, n, 2 * n)).toByteArray();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeTlv(body, 0x02, r);
        writeTlv(body, 0x02, s);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, 0x30, body.toByteArray());
        return out.toByteArray();
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        // Writes a DER definite length: short form below 128, 0x81 plus one octet below 256, and
        // otherwise 0x82 plus two octets.
        if (value.length < 0x80) {
            out.write(value.length);
        } else if (value.length < 0x100) {
            out.write(0x81);
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length & 0xff);
        }
        out.write(value, 0, value.length);
    }
}
