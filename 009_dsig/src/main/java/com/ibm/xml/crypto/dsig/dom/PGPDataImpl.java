/*
 * Holds a PGP key id, a key packet and optional extra structures for a PGPData element. At least
 * one of the two byte arrays is required. Each supplied array is checked through the algorithm
 * factory and stored as a private copy. The getters hand out new copies on every call, so neither
 * caller can alter the stored bytes.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.keyinfo.PGPData;

/**
 * This class represents PGPData element of XMLSignature element.
 */
class PGPDataImpl extends XMLStructureImpl implements PGPData {

  /**
   * KeyId
   */
  byte[] keyId;

  /**
   * Key packet
   */
  byte[] keyPacket;

  /**
   * Content - List of {@link javax.xml.crypto.XMLStructure}s.
   */
  List content;

  PGPDataImpl(AlgorithmFactory factory, byte[] keyId, byte[] keyPacket, List content) {
    super(factory);

    // Either array alone is enough; only when both are null does construction fail.
    if (keyId == null && keyPacket == null)
      throw new NullPointerException("Both of keyId and keyPacket are null.");

    this.keyId = null;
    if (keyId != null) {
      // A key id that afactory.checkPGPKeyId rejects raises IllegalArgumentException before
      // anything is stored.
      if (!afactory.checkPGPKeyId(keyId))
        throw new IllegalArgumentException("Invalid PGP key id");
      // Copies the array so that later writes to the caller's keyId do not change this object.
      this.keyId = new byte[keyId.length];
      System.arraycopy(keyId, 0, this.keyId, 0, keyId.length);
    }

    this.keyPacket = null;
    if (keyPacket != null) {
      // The packet goes through the factory's packet check before it is copied.
      afactory.checkPGPKeyPacket(keyPacket);
      this.keyPacket = new byte[keyPacket.length];
      System.arraycopy(keyPacket, 0, this.keyPacket, 0, keyPacket.length);
    }

    // A null list and an empty list are both stored as null; getExternalElements turns null back
    // into an empty list.
    if (content == null || content.size() == 0) {
      this.content = null;
    } else {
      this.content = new ArrayList(content.size());
      for (Iterator iter = content.iterator(); iter.hasNext(); ) {
        XMLStructure obj = (XMLStructure) iter.next();
        this.content.add(obj);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getKeyId() {
    if (keyId == null)
      return null;
    // Returns a fresh copy on each call, so changes to the result never reach the stored id.
    byte[] ret = new byte[keyId.length];
    System.arraycopy(keyId, 0, ret, 0, ret.length);
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getKeyPacket() {
    if (keyPacket == null)
      return null;
    byte[] ret = new byte[keyPacket.length];
    System.arraycopy(keyPacket, 0, ret, 0, ret.length);
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public List getExternalElements() {
    return content == null ?
      Collections.EMPTY_LIST : Collections.unmodifiableList(content);
  }

}

// end of file.
