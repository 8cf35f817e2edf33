/*
 * Turns signature structures into DOM elements of a single document. marshalSignature writes
 * Signature with SignedInfo, SignatureValue, KeyInfo and Objects in that order and hands
 * SignedInfo's element, the SignatureValue element, each Reference's DigestValue and URI
 * attribute, and the transform elements back to their objects. The level field is shared state:
 * add and indent read it, and each nested block raises and lowers it, so every increment must be
 * paired with a decrement. marshalKeyInfo is the static entry point for a standalone KeyInfo.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;
import com.ibm.xml.crypto.util.Base64;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.keyinfo.X509IssuerSerial;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the signature structures as DOM elements. Elements take the prefix that the context
 * maps to their namespace (none by default). The structural elements start on their own lines,
 * indented by depth; the content of KeyInfo and Object is written as it is, since it is read back
 * as it is.
 */
public class Marshalling implements Constants {

    /**
     * context supplies prefixes and ID registration and may be null; doc creates every node.
     */
    private final DOMCryptoContext context;
    private final AlgorithmFactory afactory;
    private final Document doc;
    /** Depth of the element being filled. */
    private int level;

    Marshalling(DOMCryptoContext context, AlgorithmFactory afactory, Document doc) {
        this.context = context;
        this.afactory = afactory;
        this.doc = doc;
    }

    // element creation

    /**
     * Creates an element with the prefix that the context gives its namespace; declare adds the
     * xmlns attribute for it.
     */
    public static Element createElement(DOMCryptoContext dcontext, Document factory, String ns, String local, boolean declare) {
        // Asks the context for the prefix of ns, falling back to its default prefix; with no
        // context the element is unprefixed.
        String prefix = dcontext == null ? null : dcontext.getNamespacePrefix(ns, dcontext.getDefaultNamespacePrefix());
        return create(factory, ns, prefix, local, declare);
    }

    /**
     * Creates an element with the prefix bound to its namespace at the node (none for a null
     * node).
     */
    public static Element createElement(Node node, Document factory, String ns, String local, boolean declare) {
        // Uses whichever prefix is bound to ns at the node; with none in scope, lookupPrefix
        // returns null and the element is unprefixed.
        String prefix = node == null ? null : node.lookupPrefix(ns);
        return create(factory, ns, prefix, local, declare);
    }

    private static Element create(Document factory, String ns, String prefix, String local, boolean declare) {
        // A null or empty prefix both give the unprefixed name and "xmlns"; with prefix "ds" the
        // element is "ds:Signature" and the declaration "xmlns:ds".
        boolean none = prefix == null || prefix.length() == 0;
        Element el = factory.createElementNS(ns, none ? local : prefix + ":" + local);
        if (declare) {
            el.setAttributeNS(NS_XMLNS, none ? "xmlns" : "xmlns:" + prefix, ns);
        }
        return el;
    }

    Element createElement(String ns, String local, boolean declare) {
        return createElement(context, doc, ns, local, declare);
    }

    void increment() {
        level++;
    }

    void decrement() {
        level--;
    }

    /**
     * Appends a line break and the indentation of the current depth to the element.
     */
    void indent(Node parent) {
        // At level 2 this appends "\n" followed by four spaces.
        StringBuffer sb = new StringBuffer("\n");
        for (int i = 0; i < level; i++) {
            sb.append("  ");
        }
        parent.appendChild(doc.createTextNode(sb.toString()));
    }

    /**
     * Appends a new dsig element to parent on its own line, one level deeper.
     */
    private Element add(Element parent, String local) {
        // Raising the level before indenting places the element one level below the current one;
        // lowering it afterwards keeps the caller's closing indent at its own level.
        Element el = createElement(NS_DSIG, local, false);
        increment();
        indent(parent);
        parent.appendChild(el);
        decrement();
        return el;
    }

    /**
     * No whitespace is added; this form is used inside KeyInfo, Object and RetrievalMethod.
     */
    private Element plain(Element parent, String local) {
        Element el = createElement(NS_DSIG, local, false);
        parent.appendChild(el);
        return el;
    }

    private static void setAttr(Element el, String name, String value) {
        // Null values are skipped, so optional attributes are omitted.
        if (value != null) {
            el.setAttributeNS(null, name, value);
        }
    }

    private void setId(Element el, String id) {
        if (id != null) {
            el.setAttributeNS(null, "Id", id);
            // Registers the attribute as an ID with the context, so the context's getElementById
            // finds the element by this value; without a context only the attribute is written.
            if (context != null) {
                context.setIdAttributeNS(el, null, "Id");
            }
        }
    }

    public static void insertBase64Binary(Node node, byte[] data) {
        // The text node is created by the node's own document, so this also works for nodes
        // outside doc.
        node.appendChild(node.getOwnerDocument().createTextNode(Base64.encode(data)));
    }

    private Element text(Element el, String value) {
        el.appendChild(doc.createTextNode(value));
        return el;
    }

    private static String cryptoBinary(BigInteger value) {
        byte[] b = value.toByteArray();
        // Drops the sign octet that toByteArray adds: 255 encodes as {0x00, 0xFF} and is written
        // as {0xFF}. The length check keeps zero as a single 0x00.
        if (b.length > 1 && b[0] == 0) {
            byte[] t = new byte[b.length - 1];
            System.arraycopy(b, 1, t, 0, t.length);
            b = t;
        }
        return Base64.encode(b);
    }

    // Signature

    /**
     * Writes the whole Signature element into parent, before nextSibling (at the end if null),
     * and hands each part the nodes it fills in when signing.
     */
    Element marshalSignature(XMLSignatureImpl sig, Node parent, Node nextSibling) throws MarshalException {
        // The outermost element declares the dsig namespace, and nested dsig elements rely on that
        // declaration.
        Element sigEl = createElement(NS_DSIG, "Signature", true);
        setId(sigEl, sig.getId());
        // With a null nextSibling, insertBefore appends at the end.
        parent.insertBefore(sigEl, nextSibling);
        // Reset so that each call starts at column zero, whatever earlier calls on this instance
        // left behind.
        level = 0;

        SignedInfoImpl si = (SignedInfoImpl) sig.getSignedInfo();
        Element siEl = add(sigEl, "SignedInfo");
        // The children of SignedInfo sit one level deeper.
        level++;
        setId(siEl, si.getId());
        Element cm = add(siEl, "CanonicalizationMethod");
        marshalTransform(si.getCanonicalizationMethod(), cm);
        SignatureMethod sm = si.getSignatureMethod();
        Element smEl = add(siEl, "SignatureMethod");
        smEl.setAttributeNS(null, "Algorithm", sm.getAlgorithm());
        // Raised only around the parameter call; that call receives this Marshalling, so it sees
        // the deeper level.
        level++;
        marshalParameter(sm.getAlgorithm(), sm.getParameterSpec(), smEl);
        level--;
        for (Iterator iter = si.getReferences().iterator(); iter.hasNext(); ) {
            marshalReference((Reference) iter.next(), siEl);
        }
        // The closing indent at SignedInfo's own level lines the end tag up under the start tag.
        indent(siEl);
        level--;
        si.setNode(siEl);

        Element sv = add(sigEl, "SignatureValue");
        setId(sv, sig.getSignatureValue().getId());
        // A null value leaves SignatureValue empty.
        if (sig.getSignatureValue().getValue() != null) {
            insertBase64Binary(sv, sig.getSignatureValue().getValue());
        }
        sig.setSignatureValueNode(sv);

        KeyInfo ki = sig.getKeyInfo();
        if (ki != null) {
            Element kiEl = add(sigEl, "KeyInfo");
            marshalKeyInfoContent(ki, kiEl);
        }
        for (Iterator iter = sig.getObjects().iterator(); iter.hasNext(); ) {
            // Each Object gets its own line, but its content is written without added whitespace.
            marshalObject((XMLObject) iter.next(), add(sigEl, "Object"));
        }
        // A line break at level 0 puts the end tag of Signature at the start of a line.
        indent(sigEl);
        return sigEl;
    }

    private void marshalParameter(String uri, java.security.spec.AlgorithmParameterSpec spec, Element el) throws MarshalException {
        try {
            // GeneralSecurityException from parameter marshalling is wrapped so that callers see
            // only MarshalException.
            afactory.marshalParameter(uri, spec, el, this);
        } catch (GeneralSecurityException e) {
            throw new MarshalException(e);
        }
    }

    /**
     * Writes the Algorithm attribute and the parameters of a transform (or canonicalization
     * method) into its element.
     */
    private void marshalTransform(Transform t, Element el) throws MarshalException {
        el.setAttributeNS(null, "Algorithm", t.getAlgorithm());
        // A TransformService writes its own parameter children into the element; a TransformBase
        // also keeps the element.
        if (t instanceof TransformService) {
            ((TransformService) t).marshalParams(new DOMStructure(el), context);
        }
        if (t instanceof TransformBase) {
            ((TransformBase) t).setNode(el);
        }
    }

    private void marshalTransforms(List transforms, Element parent, boolean indented) throws MarshalException {
        // An empty list writes no Transforms element at all; the list itself must not be null.
        if (transforms.isEmpty()) {
            return;
        }
        // Inside a Reference the transforms are indented; inside a RetrievalMethod they are
        // written plain, like the rest of KeyInfo.
        Element ts = indented ? add(parent, "Transforms") : plain(parent, "Transforms");
        level++;
        for (Iterator iter = transforms.iterator(); iter.hasNext(); ) {
            marshalTransform((Transform) iter.next(), indented ? add(ts, "Transform") : plain(ts, "Transform"));
        }
        if (indented) {
            indent(ts);
        }
        level--;
    }

    private void marshalReference(Reference ref, Element parent) throws MarshalException {
        ReferenceImpl impl = (ReferenceImpl) ref;
        Element el = add(parent, "Reference");
        setId(el, ref.getId());
        setAttr(el, "URI", ref.getURI());
        setAttr(el, "Type", ref.getType());
        level++;
        marshalTransforms(ref.getTransforms(), el, true);
        DigestMethod dm = ref.getDigestMethod();
        Element dmEl = add(el, "DigestMethod");
        dmEl.setAttributeNS(null, "Algorithm", dm.getAlgorithm());
        level++;
        marshalParameter(dm.getAlgorithm(), dm.getParameterSpec(), dmEl);
        level--;
        Element dv = add(el, "DigestValue");
        if (ref.getDigestValue() != null) {
            insertBase64Binary(dv, ref.getDigestValue());
        }
        indent(el);
        level--;
        // The DigestValue element and the URI attribute node are handed to the reference;
        // getAttributeNodeNS gives null when no URI was set.
        impl.setDigestValueNode(dv);
        impl.setHere(el.getAttributeNodeNS(null, "URI"));
    }

    // Object

    private void marshalObject(XMLObject obj, Element el) throws MarshalException {
        setId(el, obj.getId());
        setAttr(el, "MimeType", obj.getMimeType());
        setAttr(el, "Encoding", obj.getEncoding());
        for (Iterator iter = obj.getContent().iterator(); iter.hasNext(); ) {
            XMLStructure x = (XMLStructure) iter.next();
            // Manifests have their references marshalled one level deeper; SignatureProperties are
            // written plain; any other content must be a DOMStructure.
            if (x instanceof Manifest) {
                Manifest mf = (Manifest) x;
                Element mEl = plain(el, "Manifest");
                setId(mEl, mf.getId());
                level++;
                for (Iterator refs = mf.getReferences().iterator(); refs.hasNext(); ) {
                    marshalReference((Reference) refs.next(), mEl);
                }
                indent(mEl);
                level--;
            } else if (x instanceof SignatureProperties) {
                SignatureProperties sps = (SignatureProperties) x;
                Element spsEl = plain(el, "SignatureProperties");
                setId(spsEl, sps.getId());
                for (Iterator props = sps.getProperties().iterator(); props.hasNext(); ) {
                    SignatureProperty sp = (SignatureProperty) props.next();
                    Element spEl = plain(spsEl, "SignatureProperty");
                    setId(spEl, sp.getId());
                    setAttr(spEl, "Target", sp.getTarget());
                    appendAll(sp.getContent(), spEl);
                }
            } else {
                appendDOM(x, el);
            }
        }
    }

    private void appendAll(List content, Element el) throws MarshalException {
        for (Iterator iter = content.iterator(); iter.hasNext(); ) {
            appendDOM((XMLStructure) iter.next(), el);
        }
    }

    private void appendDOM(XMLStructure x, Element el) throws MarshalException {
        if (!(x instanceof DOMStructure)) {
            throw new MarshalException("Unsupported content: " + x.getClass().getName());
        }
        Node n = ((DOMStructure) x).getNode();
        // Nodes from another document are deep-copied with importNode; nodes already in doc are
        // moved, because appendChild removes them from their current parent.
        if (n.getOwnerDocument() != doc) {
            n = doc.importNode(n, true);
        }
        el.appendChild(n);
    }

    // KeyInfo

    /**
     * Builds a KeyInfo element for parent; the caller appends it.
     */
    static Node marshalKeyInfo(KeyInfoImpl ki, Node parent, DOMCryptoContext context, AlgorithmFactory afactory) throws MarshalException {
        // parent may be the Document itself, which has no owner document.
        Document doc = parent.getNodeType() == Node.DOCUMENT_NODE ? (Document) parent : parent.getOwnerDocument();
        Marshalling m = new Marshalling(context, afactory, doc);
        String prefix = context == null ? null : context.getNamespacePrefix(NS_DSIG, context.getDefaultNamespacePrefix());
        // The namespace is declared only when parent does not already bind the chosen prefix to
        // dsig; for no prefix, lookupNamespaceURI(null) checks the default namespace.
        boolean declare = !NS_DSIG.equals(parent.lookupNamespaceURI(prefix == null || prefix.length() == 0 ? null : prefix));
        Element el = m.createElement(NS_DSIG, "KeyInfo", declare);
        m.marshalKeyInfoContent(ki, el);
        // The element is returned unattached, so the caller decides where to insert it.
        return el;
    }

    private void marshalKeyInfoContent(KeyInfo ki, Element el) throws MarshalException {
        setId(el, ki.getId());
        for (Iterator iter = ki.getContent().iterator(); iter.hasNext(); ) {
            XMLStructure x = (XMLStructure) iter.next();
            if (x instanceof KeyName) {
                // Known content types are written as dsig elements; anything else must be a
                // DOMStructure, otherwise appendDOM throws MarshalException.
                text(plain(el, "KeyName"), ((KeyName) x).getName());
            } else if (x instanceof KeyValue) {
                try {
                    // Key encoding errors surface as MarshalException.
                    marshalKeyValue(((KeyValue) x).getPublicKey(), plain(el, "KeyValue"));
                } catch (GeneralSecurityException e) {
                    throw new MarshalException(e);
                }
            } else if (x instanceof RetrievalMethod) {
                RetrievalMethod rm = (RetrievalMethod) x;
                Element rmEl = plain(el, "RetrievalMethod");
                setAttr(rmEl, "URI", rm.getURI());
                setAttr(rmEl, "Type", rm.getType());
                marshalTransforms(rm.getTransforms(), rmEl, false);
                // Only a RetrievalMethodImpl receives its URI attribute node; other
                // implementations get just the element.
                if (rm instanceof RetrievalMethodImpl) {
                    ((RetrievalMethodImpl) rm).setHere(rmEl.getAttributeNodeNS(null, "URI"));
                }
            } else if (x instanceof X509Data) {
                marshalX509Data((X509Data) x, plain(el, "X509Data"));
            } else if (x instanceof PGPData) {
                PGPData pgp = (PGPData) x;
                Element pEl = plain(el, "PGPData");
                if (pgp.getKeyId() != null) {
                    insertBase64Binary(plain(pEl, "PGPKeyID"), pgp.getKeyId());
                }
                if (pgp.getKeyPacket() != null) {
                    insertBase64Binary(plain(pEl, "PGPKeyPacket"), pgp.getKeyPacket());
                }
                appendAll(pgp.getExternalElements(), pEl);
            } else {
                appendDOM(x, el);
            }
        }
    }

    private void marshalKeyValue(PublicKey key, Element el) throws GeneralSecurityException {
        // RSA writes modulus and exponent, and DSA writes P, Q, G and Y, each as a base64
        // CryptoBinary; EC keys use the separate namespace below; any other key type is refused.
        if (key instanceof RSAPublicKey) {
            RSAPublicKey rsa = (RSAPublicKey) key;
            Element kv = plain(el, "RSAKeyValue");
            text(plain(kv, "Modulus"), cryptoBinary(rsa.getModulus()));
            text(plain(kv, "Exponent"), cryptoBinary(rsa.getPublicExponent()));
        } else if (key instanceof DSAPublicKey) {
            DSAPublicKey dsa = (DSAPublicKey) key;
            DSAParams p = dsa.getParams();
            Element kv = plain(el, "DSAKeyValue");
            text(plain(kv, "P"), cryptoBinary(p.getP()));
            text(plain(kv, "Q"), cryptoBinary(p.getQ()));
            text(plain(kv, "G"), cryptoBinary(p.getG()));
            text(plain(kv, "Y"), cryptoBinary(dsa.getY()));
        } else if (key instanceof ECPublicKey) {
            // RFC 4050 form: the named curve by OID, the point as decimal X and Y
            ECPublicKey ec = (ECPublicKey) key;
            // The curve name comes from the EC AlgorithmParameters of the key's parameters; the
            // URN is built from whatever name the provider reports.
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(ec.getParams());
            String oid = params.getParameterSpec(ECGenParameterSpec.class).getName();
            // ECDSAKeyValue declares its own namespace, because it differs from the dsig namespace
            // of the surrounding KeyValue.
            Element kv = createElement(NS_DSIG_MORE, "ECDSAKeyValue", true);
            el.appendChild(kv);
            Element dp = createElement(NS_DSIG_MORE, "DomainParameters", false);
            kv.appendChild(dp);
            Element nc = createElement(NS_DSIG_MORE, "NamedCurve", false);
            nc.setAttributeNS(null, "URN", "urn:oid:" + oid);
            dp.appendChild(nc);
            Element pk = createElement(NS_DSIG_MORE, "PublicKey", false);
            kv.appendChild(pk);
            Element x = createElement(NS_DSIG_MORE, "X", false);
            // BigInteger.toString writes the coordinates as decimal digits.
            x.setAttributeNS(null, "Value", ec.getW().getAffineX().toString());
            pk.appendChild(x);
            Element y = createElement(NS_DSIG_MORE, "Y", false);
            y.setAttributeNS(null, "Value", ec.getW().getAffineY().toString());
            pk.appendChild(y);
        } else {
            throw new GeneralSecurityException("Unsupported key: " + key.getAlgorithm());
        }
    }

    private void marshalX509Data(X509Data data, Element el) throws MarshalException {
        for (Iterator iter = data.getContent().iterator(); iter.hasNext(); ) {
            Object o = iter.next();
            try {
                // Items are dispatched by Java type: certificates and CRLs as base64 DER, a String
                // as the subject name, a byte[] as the SKI, and issuer-serials as a name and a
                // decimal serial; anything else is appended as DOM.
                if (o instanceof X509Certificate) {
                    insertBase64Binary(plain(el, "X509Certificate"), ((X509Certificate) o).getEncoded());
                } else if (o instanceof X509CRL) {
                    insertBase64Binary(plain(el, "X509CRL"), ((X509CRL) o).getEncoded());
                } else if (o instanceof String) {
                    text(plain(el, "X509SubjectName"), (String) o);
                } else if (o instanceof byte[]) {
                    insertBase64Binary(plain(el, "X509SKI"), (byte[]) o);
                } else if (o instanceof X509IssuerSerial) {
                    X509IssuerSerial is = (X509IssuerSerial) o;
                    Element isEl = plain(el, "X509IssuerSerial");
                    text(plain(isEl, "X509IssuerName"), is.getIssuerName());
                    text(plain(isEl, "X509SerialNumber"), is.getSerialNumber().toString());
                } else {
                    appendDOM((XMLStructure) o, el);
                }
            } catch (GeneralSecurityException e) {
                // Encoding failures from getEncoded are rethrown as MarshalException.
                throw new MarshalException(e);
            }
        }
    }
}
