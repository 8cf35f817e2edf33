/*
 * Groups four algorithm families: digests, signatures, data encryption and key encryption. Each
 * family has a set of supported URIs, an acquire method and a boolean release method. Three
 * further methods move algorithm parameters between XML elements, property maps and
 * AlgorithmParameterSpec objects, keyed by algorithm URI.
 */
package com.ibm.xml.crypto.spi;

import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Hands out the engines of the algorithms, named by their URIs, and reads and writes their
 * parameters. An engine taken with get* goes back with the matching release*.
 */
public interface EngineFactory {

    Set getDigestAlgorithms();

    MessageDigest getMessageDigest(String uri, AlgorithmParameterSpec spec) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

    /**
     * Unlike the engine release methods, the digest release takes the URI alongside the
     * MessageDigest itself.
     */
    boolean releaseMessageDigest(String uri, MessageDigest digest);

    Set getSignatureAlgorithms();

    SignatureEngine getSignatureEngine(String uri) throws NoSuchAlgorithmException;

    boolean releaseSignatureEngine(SignatureEngine engine);

    Set getDataEncryptionAlgorithms();

    EncryptionEngine getEncryptionEngine(String uri) throws NoSuchAlgorithmException;

    boolean releaseEncryptionEngine(EncryptionEngine engine);

    Set getKeyEncryptionAlgorithms();

    /**
     * Unlike the other acquire methods, this one takes a second string, alg, besides the URI.
     */
    KeyGenerationEngine getKeyGenerationEngine(String uri, String alg) throws NoSuchAlgorithmException;

    boolean releaseKeyGenerationEngine(KeyGenerationEngine engine);

    /**
     * Declared to throw NoSuchAlgorithmException for the URI and
     * InvalidAlgorithmParameterException for its content, as are the two methods after it.
     */
    AlgorithmParameterSpec unmarshalParameter(String uri, Element el) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

    AlgorithmParameterSpec convertParameter(String uri, Map properties) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;

    void marshalParameter(String uri, AlgorithmParameterSpec spec, Element param) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException;
}
