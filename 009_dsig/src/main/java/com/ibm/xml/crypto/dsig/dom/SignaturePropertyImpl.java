package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.SignatureProperty;

/**
 * This class represents the SignatureProperty element of SignatureProperties element.
 */
class SignaturePropertyImpl extends XMLStructureImpl implements SignatureProperty {

  /**
   * Content - List of {@link javax.xml.crypto.XMLStructure}s making up this SignatureProperty.
   */
  List content;

  /**
   * Target. See <code>getTarget()</code>.
   */
  private String target;

  /**
   * Id for SignatureProperty. See <code>getId()</code>.
   */
  private String id;

  /**
   * The content must be non-empty, and it is checked before the target. So an empty list with a
   * null target reports the content error first.
   */
  SignaturePropertyImpl(AlgorithmFactory factory, List content, String target, String id) {
    super(factory);

    if (content.size() == 0)
      throw new IllegalArgumentException("No content");

    this.content = new ArrayList(content.size());
    for (Iterator iter = content.iterator(); iter.hasNext(); ) {
      XMLStructure obj = (XMLStructure) iter.next();
      this.content.add(obj);
    }

    if (target == null)
      throw new NullPointerException("The target must not be null.");
    this.target = target;
    this.id = id;
  }

  /**
   * {@inheritDoc}
   */
  public String getTarget() {
    return target;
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
  public List getContent() {
    return Collections.unmodifiableList(content);
  }

}

// end of file.
