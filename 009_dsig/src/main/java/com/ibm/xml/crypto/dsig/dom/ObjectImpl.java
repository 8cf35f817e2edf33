package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLObject;

/**
 * This class represents the Object element of XMLSignature element.
 */
class ObjectImpl extends XMLStructureImpl implements XMLObject {

  /**
   * Content - List of {@link javax.xml.crypto.XMLStructure}s making up the this Object.
   */
  List content;

  /**
   * Id for Object. See <code>getId()</code>.
   */
  private String id;

  /**
   * MimeType. See <code>getMimeType()</code>.
   */
  private String mimeType;

  /**
   * Encoding. See <code>getEncoding()</code>.
   */
  private String encoding;

  /**
   * Unlike KeyInfo, null or empty content is allowed and is stored as null; getContent then
   * returns an empty list. The id, mime type and encoding may each be null.
   */
  ObjectImpl(AlgorithmFactory factory, List content,
             String id, String mime, String enc) {
    super(factory);

    if (content == null || content.size() == 0) {
      this.content = null;
    } else {
      this.content = new ArrayList(content.size());
      for (Iterator iter = content.iterator(); iter.hasNext(); ) {
        XMLStructure obj = (XMLStructure) iter.next();
        this.content.add(obj);
      }
    }
    this.id = id;
    this.mimeType = mime;
    this.encoding = enc;
  }

  /**
   * {@inheritDoc}
   */
  public String getEncoding() {
    return encoding;
  }

  /**
   * {@inheritDoc}
   */
  public String getMimeType() {
    return mimeType;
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
    // Null content maps to the shared immutable empty list.
    return content == null ?
      Collections.EMPTY_LIST : Collections.unmodifiableList(content);
  }

}

// end of file.
