/*
 * Wraps a public key for a KeyValue element, rejecting null keys and any key type other than RSA,
 * DSA or EC.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.security.KeyException;
import java.security.PublicKey;

import javax.xml.crypto.dsig.keyinfo.KeyValue;

/**
 * This class represents the KeyValue element of XMLSignature element.
 */
class KeyValueImpl extends XMLStructureImpl implements KeyValue {

  /**
   * Content - Public Key. See <code>getPublicKey()</code>.
   */
  private PublicKey key;

  KeyValueImpl(AlgorithmFactory factory, PublicKey key)
    throws KeyException {
    super(factory);

    if (key == null)
      throw new NullPointerException("The key must not be null.");
    // A key that is none of the three interfaces raises KeyException, with the key's algorithm
    // name in the message.
    if (!(key instanceof java.security.interfaces.RSAPublicKey) &&
        !(key instanceof java.security.interfaces.DSAPublicKey) &&
        !(key instanceof java.security.interfaces.ECPublicKey)) {
      throw new KeyException(
        "This type of key is not supported: " + key.getAlgorithm());
    }
    this.key = key;
  }

  /**
   * {@inheritDoc}
   */
  public PublicKey getPublicKey() {
    return key;
  }

}

// end of file.
