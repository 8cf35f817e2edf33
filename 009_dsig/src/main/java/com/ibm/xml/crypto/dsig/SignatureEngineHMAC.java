/*
 * Computes and checks HMAC signature values with a JCA Mac whose algorithm name comes from the
 * URI. setParameter chooses between the full MAC and a truncated prefix. initSign and initVerify
 * both only key the Mac. verify recomputes the value through sign and compares it, so the
 * truncation set earlier applies to both operations until setParameter(null) clears it.
 */
package com.ibm.xml.crypto.dsig;

import com.ibm.xml.crypto.spi.SignatureEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

/**
 * HMAC signatures over the JCA Mac. An HMACOutputLength parameter truncates the value to that
 * many bits.
 */
public class SignatureEngineHMAC implements SignatureEngine {

    private final String uri;
    private final Mac mac;
    /** Output length in bits, -1 for the whole MAC. */
    private int outputLength = -1;

    public SignatureEngineHMAC(String uri, Provider provider) throws NoSuchAlgorithmException {
        this.uri = uri;
        // The text after "hmac-" is upper-cased and prefixed, so "...#hmac-sha256" becomes
        // "HmacSHA256".
        String alg = "Hmac" + uri.substring(uri.indexOf("hmac-") + 5).toUpperCase();
        // A null provider takes the first installed provider that offers the Mac.
        this.mac = provider == null ? Mac.getInstance(alg) : Mac.getInstance(alg, provider);
    }

    public String getURI() {
        return uri;
    }

    public void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        if (params == null) {
            // null restores the full, untruncated MAC.
            outputLength = -1;
            return;
        }
        if (!(params instanceof HMACParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Unknown parameter: " + params);
        }
        int len = ((HMACParameterSpec) params).getOutputLength();
        // The value is truncated to whole bytes of the MAC.
        if (len % 8 != 0 || len < Math.max(80, mac.getMacLength() * 4) || len > mac.getMacLength() * 8) {
            throw new InvalidAlgorithmParameterException("HMACOutputLength not allowed: " + len);
        }
        outputLength = len;
    }

    private void init(Key key) throws InvalidKeyException {
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("A secret key is needed: " + key);
        }
        mac.init(key);
    }

    public void initSign(Key key) throws InvalidKeyException {
        init(key);
    }

    public void initVerify(Key key) throws InvalidKeyException {
        init(key);
    }

    public void update(byte[] input) throws SignatureException {
        mac.update(input);
    }

    public void update(byte[] input, int offset, int len) throws SignatureException {
        mac.update(input, offset, len);
    }

    public byte[] sign() throws SignatureException {
        byte[] value = mac.doFinal();
        // Truncation keeps the leading outputLength / 8 octets, so 160 bits keeps 20.
        return outputLength < 0 ? value : Arrays.copyOf(value, outputLength / 8);
    }

    public boolean verify(byte[] value) throws SignatureException {
        // The recomputed value is truncated the same way, and MessageDigest.isEqual returns false
        // for arrays of different lengths, so a value of any other length never matches.
        return MessageDigest.isEqual(sign(), value);
    }
}
