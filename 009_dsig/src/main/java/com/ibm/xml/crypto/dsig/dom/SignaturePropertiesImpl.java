package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;

/**
 * This class represents the SignatureProperties element of XMLObject element.
 */
class SignaturePropertiesImpl extends XMLStructureImpl implements SignatureProperties {

  /**
   * Content - List of {@link javax.xml.crypto.dsig.SignatureProperty}s.
   */
  List content;

  /**
   * Id for SignatureProperties. See <code>getId()</code>.
   */
  private String id;

  /**
   * A null list fails with NullPointerException and an empty one with IllegalArgumentException.
   * Each element must be a SignatureProperty.
   */
  SignaturePropertiesImpl(AlgorithmFactory factory, List content, String id) {
    super(factory);

    if (content.size() == 0)
      throw new IllegalArgumentException("No content");

    this.content = new ArrayList(content.size());
    for (Iterator iter = content.iterator(); iter.hasNext(); ) {
      SignatureProperty obj = (SignatureProperty) iter.next();
      this.content.add(obj);
    }
    this.id = id;
  }

  /**
   * {@inheritDoc}
   */
  public String getId() {
    return id;
  }

  /**
   * {@inheritDoc}
   */
  public List getProperties() {
    return Collections.unmodifiableList(content);
  }

}

// end of file.
