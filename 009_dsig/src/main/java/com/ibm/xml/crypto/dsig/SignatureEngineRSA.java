/*
 * Wraps a JCA Signature chosen from the signature URI by jcaName and passes updates, signing and
 * verification straight through, so the XML value is the raw JCA output. It accepts no algorithm
 * parameters and checks the key type before each init. SignatureEngineDSA extends it, keeping the
 * fields, key checks and updates and changing only the value format.
 */
package com.ibm.xml.crypto.dsig;

import com.ibm.xml.crypto.spi.SignatureEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * RSA PKCS#1 v1.5 signatures over the JCA; the XML signature value is the JCA value as it is.
 */
public class SignatureEngineRSA implements SignatureEngine {

    /**
     * Protected so that subclasses can call the same JCA Signature directly.
     */
    protected final String uri;
    protected final Signature signature;

    public SignatureEngineRSA(String uri, Provider provider) throws NoSuchAlgorithmException {
        this.uri = uri;
        this.signature = getSignature(jcaName(uri), provider);
    }

    static Signature getSignature(String alg, Provider provider) throws NoSuchAlgorithmException {
        // A null provider takes the first installed provider that supports alg.
        return provider == null ? Signature.getInstance(alg) : Signature.getInstance(alg, provider);
    }

    /**
     * The JCA name for a signature URI: its digest part ("sha256" in "...#rsa-sha256") with the
     * key algorithm.
     */
    static String jcaName(String uri) throws NoSuchAlgorithmException {
        // The fragment after '#' is split at its first dash into a key part and a digest part;
        // without '#', indexOf gives -1 and the whole URI is split.
        String frag = uri.substring(uri.indexOf('#') + 1);
        int dash = frag.indexOf('-');
        if (dash < 0) {
            throw new NoSuchAlgorithmException(uri);
        }
        String key = frag.substring(0, dash).toUpperCase();
        String digest = frag.substring(dash + 1).toUpperCase();
        // "...#rsa-sha256" gives "SHA256withRSA", and "...#dsa-sha1" gives "SHA1withDSA".
        return digest + "with" + key;
    }

    public String getURI() {
        return uri;
    }

    public void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
        // Only null is accepted, since these methods take no parameters.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("Unknown parameter: " + params);
        }
    }

    public void initSign(Key key) throws InvalidKeyException {
        // The type is checked here so that a mismatched key fails with a clear message before the
        // JCA sees it.
        if (!(key instanceof PrivateKey)) {
            throw new InvalidKeyException("A private key is needed to sign: " + key);
        }
        signature.initSign((PrivateKey) key);
    }

    public void initVerify(Key key) throws InvalidKeyException {
        if (!(key instanceof PublicKey)) {
            throw new InvalidKeyException("A public key is needed to verify: " + key);
        }
        signature.initVerify((PublicKey) key);
    }

    public void update(byte[] input) throws SignatureException {
        signature.update(input);
    }

    public void update(byte[] input, int offset, int len) throws SignatureException {
        signature.update(input, offset, len);
    }

    public byte[] sign() throws SignatureException {
        return signature.sign();
    }

    public boolean verify(byte[] value) throws SignatureException {
        return signature.verify(value);
    }
}
