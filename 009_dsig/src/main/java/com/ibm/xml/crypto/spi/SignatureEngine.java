/*
 * Mirrors the flow of java.security.Signature: optionally set parameters, call initSign or
 * initVerify with a key, feed bytes through update, then finish with sign or verify. getURI names
 * the XML algorithm.
 */
package com.ibm.xml.crypto.spi;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Computes and checks the value of one XML signature algorithm, named by its URI.
 */
public interface SignatureEngine {

    void setParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException;

    String getURI();

    void initSign(Key key) throws InvalidKeyException;

    void initVerify(Key key) throws InvalidKeyException;

    void update(byte[] input) throws SignatureException;

    /**
     * Feeds len bytes of input starting at offset.
     */
    void update(byte[] input, int offset, int len) throws SignatureException;

    byte[] sign() throws SignatureException;

    boolean verify(byte[] signature) throws SignatureException;
}
