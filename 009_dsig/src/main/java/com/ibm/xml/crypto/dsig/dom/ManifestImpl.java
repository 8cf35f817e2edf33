package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

/**
 * This class represents the Manifest element of XMLSignature element.
 */
class ManifestImpl extends XMLStructureImpl implements javax.xml.crypto.dsig.Manifest {

  /**
   * List of {@link javax.xml.crypto.dsig.Reference}s that make up this Manifest.
   */
  List content;

  /**
   * Id for Manifest. See <code>getId()</code>.
   */
  private String id;

  /**
   * The list must be non-null and non-empty. Each element is cast to Reference, so a wrong type
   * fails here with ClassCastException and not later during validation.
   */
  ManifestImpl(AlgorithmFactory factory, List references, String id) {
    super(factory);

    if (references == null)
      throw new NullPointerException("Reference List must not be null.");

    if (references.size() == 0)
      throw new IllegalArgumentException("Reference List is empty.");

    content = new ArrayList(references.size());
    for (Iterator iter = references.iterator(); iter.hasNext(); ) {
      Reference obj = (Reference) iter.next();
      content.add(obj);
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
  public List getReferences() {
    return Collections.unmodifiableList(content);
  }

  /**
   * Validates every Reference; returns true only if all of them are valid.
   */
  public boolean validate(XMLValidateContext vcontext)
    throws XMLSignatureException {
    // The validate call sits before the "&& result" so that every Reference is still validated
    // after one has failed. Swapping the operands would short-circuit and leave later references
    // unvalidated.
    boolean result = true;
    for (int i = 0; i < content.size(); i++) {
      result = ((Reference)(content.get(i))).validate(vcontext) && result;
    }
    return result;
  }

}

// end of file.
