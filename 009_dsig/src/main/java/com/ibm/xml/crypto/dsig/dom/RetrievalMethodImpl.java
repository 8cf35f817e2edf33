/*
 * Resolves a RetrievalMethod's URI to bytes. dereference uses the context's URIDereferencer, or
 * the package default when the context has none. It feeds the result through each stored transform
 * in order. If the final result is not an octet stream, it is canonicalized with Canonical XML
 * 1.0. A TransformContext is registered on the context under its class while the transforms run,
 * and it is cleared afterwards.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;

/**
 * This class represents the RetrievalMethod element of ds:KeyInfo element.
 */
class RetrievalMethodImpl extends URIReferenceImpl implements RetrievalMethod {

  /**
   * Transforms made up the RetrievalMethod.(optional). See <code>getTransforms()</code>.
   */
  List transforms;

  RetrievalMethodImpl(AlgorithmFactory factory, String uri, String type, List transforms) {
    super(factory, uri, type);

    // A null list and an empty list are both stored as null, which getTransforms reports as an
    // empty list and dereference treats as no transforms.
    if (transforms == null || transforms.size() == 0) {
      this.transforms = null;
    } else {
      this.transforms = new ArrayList(transforms.size());
      for (Iterator iter = transforms.iterator(); iter.hasNext(); ) {
        Transform obj = (Transform) iter.next();
        this.transforms.add(obj);
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  public List getTransforms() {
    return transforms == null ?
      Collections.EMPTY_LIST : Collections.unmodifiableList(transforms);
  }

  /**
   * Dereferences the URI, applies the transforms and canonicalizes
   * a node-set result into an octet stream.
   */
  public Data dereference(XMLCryptoContext context)
    throws URIReferenceException {

    URIDereferencer ud = context.getURIDereferencer();
    if (ud == null)
      ud = URIDereferencerImpl.getInstance();

    TransformContext tcontext = new TransformContext(afactory, transforms);
    context.put(TransformContext.class, tcontext);

    // Called before the try block, so a URIReferenceException from the dereferencer propagates
    // unwrapped and the finally block below does not run for it.
    Data  data = ud.dereference(this, context);

    try {
      if (transforms != null && transforms.size() > 0) {

        for (int i = 0; i < transforms.size(); i++) {
          // Each transform must be a TransformBase, and each one's output becomes the next one's
          // input.
          TransformBase tr = (TransformBase) transforms.get(i);
          data = tr.transform(data, context);
        }
      }

      // A node-set result is serialized here so that the caller receives octet data.
      if (!(data instanceof javax.xml.crypto.OctetStreamData)) {
        TransformService tr =
          TransformService.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM");
        tr.init(null);
        data = tr.transform(data, context);
      }
    } catch (Exception e) {
      // Any failure, including a ClassCastException from a non-TransformBase entry, reaches the
      // caller as a URIReferenceException.
      throw new URIReferenceException(e);
    } finally {
      // Runs on success and failure alike, then replaces the registered TransformContext with
      // null.
      tcontext.mightCleanTree();
      context.put(TransformContext.class, null);
    }

    return data;
  }

}

// end of file.
