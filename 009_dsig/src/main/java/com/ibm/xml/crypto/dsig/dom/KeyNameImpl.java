package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.dsig.keyinfo.KeyName;

/**
 * This class represents the KeyName element of XMLSignature element.
 */
class KeyNameImpl extends XMLStructureImpl implements KeyName {

  /**
   * A text string of KeyName content. See <code>getName()</code>.
   */
  private String name;

  /**
   * A null name is rejected, but an empty string is accepted as it stands.
   */
  KeyNameImpl(AlgorithmFactory factory, String name) {
    super(factory);

    if (name == null)
      throw new NullPointerException("The name must not be null.");

    this.name = name;
  }

  /**
   * {@inheritDoc}
   */
  public String getName() {
    return name;
  }

}

// end of file.
