/*
 * Holds the child structures of a KeyInfo element and an optional Id, and marshals them under a
 * DOM parent. The constructor copies a non-empty caller list into its own list. getContent hands
 * out a read-only view of that list. marshal builds the element through Marshalling and appends it
 * to the parent's node. setSignatureNode forwards a node only to the RetrievalMethodImpl entries
 * in the content.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

/**
 * This class represents the KeyInfo element of XMLSignature element.
 */
class KeyInfoImpl extends XMLStructureImpl implements KeyInfo {

  /**
   * Key material. See <code>getContent()</code>.
   */
  List content;

  /**
   * Id for KeyInfo. See <code>getId()</code>.
   */
  private String id;

  KeyInfoImpl(AlgorithmFactory factory, List content, String id) {
    super(factory);

    // A null list raises NullPointerException and an empty one raises IllegalArgumentException, so
    // content always holds at least one entry.
    if (content == null)
      throw new NullPointerException("A null List is specified.");
    if (content.size() == 0)
      throw new IllegalArgumentException("No content");
    // Copies into a new list so that later changes to the caller's list do not alter this KeyInfo;
    // the elements themselves are shared.
    this.content = new ArrayList(content.size());
    for (Iterator iter = content.iterator(); iter.hasNext(); ) {
      // Any element that is not an XMLStructure makes the cast throw ClassCastException, and
      // construction fails.
      XMLStructure obj = (XMLStructure) iter.next();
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
  public List getContent() {
    return Collections.unmodifiableList(content);
  }

  /**
   * {@inheritDoc}
   */
  public void marshal(XMLStructure parent, XMLCryptoContext context)
    throws MarshalException {
    // The parent must be a DOMStructure and the context a DOMCryptoContext, or the casts throw
    // ClassCastException.
    DOMStructure domparent = (DOMStructure)parent;
    Node node = domparent.getNode();

    // The element built by Marshalling.marshalKeyInfo is appended after any existing children of
    // the parent node.
    node.appendChild(Marshalling.marshalKeyInfo(
      this, node, (DOMCryptoContext)context, afactory));
  }

  /**
   * Passes the signature node on to every RetrievalMethod in the content.
   */
  void setSignatureNode(Node n) {
    for (int i = 0; i < content.size(); i++) {
      Object o = content.get(i);
      // Entries of any other type are skipped without error.
      if (o instanceof RetrievalMethodImpl) {
        ((RetrievalMethodImpl) o).setSignatureNode(n);
      }
    }
  }

}

// end of file.
