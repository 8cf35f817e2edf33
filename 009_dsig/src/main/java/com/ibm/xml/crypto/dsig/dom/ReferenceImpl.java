package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.BinaryData;
import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;
import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Node;

/**
 * This class represents the Reference element of XMLSignature element.
 */
class ReferenceImpl extends URIReferenceImpl implements Reference {

  /**
   * Boolean property to fetch and cache reference itself.
   * If this property is set to true, <code>Reference#getDereferencedData()</code>'s return value.
   */
  static String PROP_CACHEREFERENCE = "javax.xml.crypto.dsig.cacheReference";

  /**
   * Buffer size for digest.
   */
  private static final int FETCH_BUFFER_SIZE = 1024;

  /**
   * DigestMethod.(required). See <code>getDigestMethod()</code>.
   */
  private DigestMethod digestMethod;

  /**
   * Transforms made up the Reference.(optional). See <code>getTransforms()</code>.
   */
  List transforms;

  /**
   * The number of <code>applied</code>'s transform.
   */
  private int applied;

  /**
   * Transform result. If the Reference is sign mode and the application specifies
   * the <code>XMLReferece</code> with data or node set. the data or node set are set in this field.
   */
  private Data appliedData;

  /**
   * Id for Reference. See <code>getId()</code>.
   */
  private String id;

  /**
   * DigestValue. See <code>getDigestValue()</code>.
   */
  private byte[] digest;

  /**
   * DOM representation of <code>digest</code>. If the reference is non sign mode, this field is null.
   */
  private Node digestValueNode;

  /**
   * Calculated DigestValue by <code>Reference#validate()</code>'s invocation
   * or <code>Reference#sign()</code>'s invocation.
   */
  private byte[] calculated;

  /**
   * Saves the first calculation result. See <code>Reference#validate()</code> for more information.
   */
  private boolean cachedResult;

  /**
   * True once <code>Reference#validate()</code> has computed <code>cachedResult</code>.
   */
  private boolean validated;

  /**
   * the most resent dereferenced data.
   * If the class {@link #PROP_CACHEREFERENCE} property is set to true on the {@link XMLCryptoContext#setProperty},
   * this field is not null.
   *
   * The Object type depends on the dereferencing <code>URIReference</code> and
   * <code>Transform</code>s. The type must be one of them:
   * <ul>
   *   <li> byte[]            --- until transform, the most recent dereferenced data is binary.
   *   <li> List of org.w3c.dom.Node
   * </ul>
   */
  private Object dereferencedData;

  /**
   * Input for MessageDigest operation.
   * If the class {@link #PROP_CACHEREFERENCE} property is set to true on the {@link XMLCryptoContext#setProperty},
   * this field is not null.
   */
  private byte[] digestInput;

  /**
   * The applied transforms come first and transforms follows them in one list. The applied field
   * counts how many leading entries have already been run, so calculateDigestValue skips them. For
   * example, 2 applied plus 3 transforms gives a 5-entry list with applied = 2, and transforms 2
   * to 4 are run. A non-null result stands in for dereferencing. A non-null digestValue is stored
   * as the calculated digest, so sign() uses it without digesting anything.
   */
  ReferenceImpl(AlgorithmFactory factory, String uri, DigestMethod dm,
                List applied,
                Data result,
                List transforms, String type, String id, byte[] digestValue) {
    super(factory, uri, type, true);

    if (dm == null)
      throw new NullPointerException("DigestMethod is null.");
    digestMethod = dm;

    // With no transforms at all, the shared immutable empty list is used.
    if ((applied == null || applied.size() == 0) &&
        (transforms == null || transforms.size() == 0) ) {
      this.transforms = Collections.EMPTY_LIST;
      this.applied = 0;
    } else if (applied != null && applied.size() > 0) {
      if (transforms != null) {
        this.transforms = new ArrayList(applied.size() + transforms.size());
        for (Iterator iter = applied.iterator(); iter.hasNext(); ) {
          Transform obj = (Transform) iter.next();
          this.transforms.add(obj);
        }
        for (Iterator iter = transforms.iterator(); iter.hasNext(); ) {
          Transform obj = (Transform) iter.next();
          this.transforms.add(obj);
        }
      } else {
        this.transforms = new ArrayList(applied.size());
        for (Iterator iter = applied.iterator(); iter.hasNext(); ) {
          Transform obj = (Transform) iter.next();
          this.transforms.add(obj);
        }
      }
      this.applied = applied.size();
    } else {
      this.transforms = new ArrayList(transforms.size());
      for (Iterator iter = transforms.iterator(); iter.hasNext(); ) {
        Transform obj = (Transform) iter.next();
        this.transforms.add(obj);
      }
      this.applied = 0;
    }

    appliedData = null;
    if (result != null) {
      appliedData = result;
    }

    if (digestValue != null) {
      calculated = new byte[digestValue.length];
      System.arraycopy(digestValue, 0, calculated, 0, digestValue.length);
    }
    this.id = id;
    digest = null;
    digestValueNode = null;
    dereferencedData = null;
    digestInput = null;
  }

  /**
   * {@inheritDoc}
   */
  public DigestMethod getDigestMethod() {
    return digestMethod;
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
  public List getTransforms() {
    return Collections.unmodifiableList(transforms);
  }

  void setDigestValue(byte[] value) {
    digest = value;
  }

  /**
   * True once a digest value has been set, by sign() or by setDigestValue.
   */
  public boolean isDigested() {
    if (digest != null)
      return true;

    return false;
  }

  void setDigestValueNode(Node node) {
    digestValueNode = node;
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getDigestValue() {
    if (digest == null)
      return null;

    byte[] ret = new byte[digest.length];
    System.arraycopy(digest, 0, ret, 0, ret.length);
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public byte[] getCalculatedDigestValue() {
    if (calculated == null)
      return null;

    byte[] ret = new byte[calculated.length];
    System.arraycopy(calculated, 0, ret, 0, ret.length);
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public Data getDereferencedData() {
    // This is non-null only after a digest was calculated with the cache property set. Bytes are
    // returned as an octet stream; otherwise the value is a cached node list.
    if (dereferencedData == null)
      return null;

    if (dereferencedData instanceof byte[]) {
      InputStream is = new ByteArrayInputStream((byte[]) dereferencedData);
      return new OctetStreamData(is);
    } else {
      return new NodeSetDataImpl(((List)dereferencedData).iterator());
    }
  }

  /**
   * {@inheritDoc}
   */
  public InputStream getDigestInputStream() {
    if (digestInput == null)
      return null;

    return new ByteArrayInputStream(digestInput);
  }

  /**
   * Sign-operation side.
   * Generate a DigestValue and set it under the <code>DigestValue</code> element.
   */
  void sign(XMLSignContext scontext)
    throws XMLSignatureException {

    if (scontext == null)
     throw new NullPointerException("Null context");

    if (digestValueNode == null)
      throw new XMLSignatureException("Internal Error: <ds:DigestValue> node is not registered.");

    if (digestValueNode == null)
      throw new XMLSignatureException("Internal Error: <ds:DigestValue> element is not registered.");

    DOMUtil.removeAllChildren(digestValueNode);

    // A precomputed digest from the constructor takes precedence over calculating one.
    if (calculated != null) {
      digest = calculated;
    } else {
      digest = calculateDigestValue(scontext);
    }
    Marshalling.insertBase64Binary(digestValueNode, digest);
  }

  /**
   * {@inheritDoc}
   */
  public boolean validate(XMLValidateContext vcontext)
    throws XMLSignatureException {

    if (vcontext == null)
      throw new NullPointerException("Null context");

    // Throws ClassCastException unless the context is a DOMValidateContext.
    DOMValidateContext dvcontext = (DOMValidateContext) vcontext;

    if (digest == null)
      throw new XMLSignatureException("This Reference has no DigestValue.");

    // This object is immutable, so that JavaDoc says, the first calculation
    // result when calling this method is cached.
    if (validated)
      return cachedResult;

    calculated = calculateDigestValue(vcontext);
    // MessageDigest.isEqual compares the two digests.
    cachedResult =
      MessageDigest.isEqual(calculated, digest);
    validated = true;
    return cachedResult;
  }

  /**
   * Calculate Transforms and MessageDigest and return the calculated digest value.
   * This method is used by {@link #validate(XMLValidateContext)} and
   * {@link #sign(XMLSignContext)}.
   */
  private byte[] calculateDigestValue(XMLCryptoContext context)
    throws XMLSignatureException {

    // Both flags are read from context properties; an absent property counts as false.
    boolean cacheReference = false;
    boolean checkEmptyReference = false;

    Boolean property = (Boolean) context.getProperty(PROP_CACHEREFERENCE);
    if (property != null && (boolean)property) {
      cacheReference = true;
    }

    property = (Boolean) context.getProperty("com.ibm.xml.crypto.dsig.checkEmptyReference");
    if (property != null && (boolean)property) {
      checkEmptyReference = true;
    }

    URIDereferencer ud = context.getURIDereferencer();
    if (ud == null)
      ud = URIDereferencerImpl.getInstance();

    // The transform context is kept in the crypto context only while the transforms run, and the
    // finally block always removes it.
    TransformContext tcontext = new TransformContext(afactory, transforms);
    context.put(TransformContext.class, tcontext);

    Data data;
    try {
      if (appliedData != null) {
        data = appliedData;
      } else {
        data = ud.dereference(this, context);

        // With caching on, the dereferenced data is copied into a node list or a byte array. That
        // lets getDereferencedData return it later, even after the original iterator or stream has
        // been used up.
        if (cacheReference) {
          if (!(data instanceof OctetStreamData)) {
            NodeSetData nodeset = (NodeSetData) data;
            Iterator iter = nodeset.iterator();
            List nodelist = new ArrayList();
            while (iter.hasNext()) {
              nodelist.add(iter.next());
            }
            data = new NodeSetDataImpl(new TransformUtil.ListIterator(nodelist));
            dereferencedData = (List) Collections.unmodifiableList(nodelist);
          } else {
            InputStream is = ((OctetStreamData)data).getOctetStream();
            dereferencedData = fetchStream(is);
            is.close();
            data = new BinaryData((byte[])dereferencedData);
          }
        }
      }

      // Starts at applied so that transforms already applied to the supplied data are not run
      // again.
      for (int i = applied; i < transforms.size(); i++) {
        TransformBase tr = (TransformBase) transforms.get(i);
        data = tr.transform(data, context);
      }

      // Node-set output has to be canonicalized with Canonical XML 1.0 into octets before it can
      // be digested.
      if (!(data instanceof javax.xml.crypto.OctetStreamData)) {
        TransformService tr =
          TransformService.getInstance("http://www.w3.org/TR/2001/REC-xml-c14n-20010315", "DOM");
        tr.init(null);
        data = tr.transform(data, context);
      }
    } catch (Exception e) {
      throw new XMLSignatureException(e);
    } finally {
      tcontext.mightCleanTree();
      context.put(TransformContext.class, null);
    }

    MessageDigest digester = null;
    InputStream is = null;
    // Counts the bytes digested; checkEmptyReference uses it to reject empty input.
    int total = 0;
    byte[] digest;
    try {
      digester = afactory.getMessageDigest(
        digestMethod.getAlgorithm(), digestMethod.getParameterSpec());
      digester.reset();

      digestInput = null;
      // BinaryData exposes its bytes directly. This path also fills digestInput, even when caching
      // is off.
      if (data instanceof BinaryData) {
        digestInput = ((BinaryData)data).getData();
        total = digestInput.length;
        digest = digester.digest(digestInput);
      } else if (!cacheReference) {
        is = ((OctetStreamData)data).getOctetStream();

        // Without caching, the stream is digested in 1024-byte chunks, so the whole input is never
        // held in memory.
        byte[] buffer = new byte[FETCH_BUFFER_SIZE];
        int readLength;
        while ((readLength = is.read(buffer)) != -1) {
          digester.update(buffer, 0, readLength);
          total += readLength;
        }
        digest = digester.digest();
      } else { // property is not null and true
        is = ((OctetStreamData)data).getOctetStream();
        digestInput = fetchStream(is);
        total = digestInput.length;
        digest = digester.digest(digestInput);
      }
    } catch (GeneralSecurityException gse) {
      throw new XMLSignatureException(gse);
    } catch (IOException ioe) {
      throw new XMLSignatureException(ioe);
    } finally {
      // The digester goes back to the factory even on failure, and the stream is closed with any
      // close error ignored.
      if (digester != null)
        afactory.releaseMessageDigest(digestMethod.getAlgorithm(), digester);
      if (is != null) {
        try {
          is.close();
        } catch (IOException ioe) {
        }
      }
    }

    // The check runs only after digesting, so an empty input fails only when the property is set.
    if (checkEmptyReference && total <= 0) {
      throw new XMLSignatureException("Transformed data is empty.");
    }

    return digest;
  }


  /**
   * Reads the stream to its end into memory in 1024-byte chunks; the caller closes the stream.
   */
  private static byte[] fetchStream(InputStream is) throws IOException {
    byte[] buffer = new byte[FETCH_BUFFER_SIZE];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    int readLength;
    while ((readLength = is.read(buffer)) != -1) {
      baos.write(buffer, 0, readLength);
    }

    baos.close();
    return baos.toByteArray();
  }
}

// end of file.
