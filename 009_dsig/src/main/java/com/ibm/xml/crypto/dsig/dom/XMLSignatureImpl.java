/*
 * Models an XML Signature and runs its two operations. sign marshals a Signature element into the
 * DOMSignContext parent and passes that node through setNode to the SignedInfo, the KeyInfo and
 * every Manifest reference. It then digests the Manifest references, then the SignedInfo
 * references, and has SignedInfoImpl compute the value, which it stores and writes as base64 into
 * signatureValueNode. validate combines the SignatureValue check, which delegates to
 * SignedInfoImpl.validate, with each SignedInfo reference's check, and caches the combined result.
 * sign and the value check cast SignedInfo to SignedInfoImpl, and sign casts references to
 * ReferenceImpl.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

/**
 * The Signature element: sign writes it into the context's parent, digests the references and
 * computes the signature value; validate checks the value and every reference.
 */
class XMLSignatureImpl extends XMLStructureImpl implements XMLSignature {

    private final SignedInfo signedInfo;
    private final KeyInfo keyInfo;
    private final List objects;
    private final String id;
    private final SignatureValueImpl signatureValue;

    private Node node;
    private Node signatureValueNode;
    /**
     * validated and cachedResult hold the outcome of the first validate call that completes; they
     * are never reset, so later calls return it whatever context is passed, while a call that
     * throws leaves validated false and the next call runs again.
     */
    private boolean validated;
    private boolean cachedResult;

    XMLSignatureImpl(AlgorithmFactory factory, SignedInfo si, KeyInfo ki, List objects, String id, String svId) {
        super(factory);
        if (si == null) {
            throw new NullPointerException("SignedInfo must not be null.");
        }
        this.signedInfo = si;
        this.keyInfo = ki;
        // A null or empty list becomes the shared immutable empty list; otherwise the elements are
        // copied into a new list, each cast to XMLObject, so a non-XMLObject element fails here
        // with ClassCastException and later changes to the caller's list are not seen.
        if (objects == null || objects.isEmpty()) {
            this.objects = Collections.EMPTY_LIST;
        } else {
            this.objects = new ArrayList(objects.size());
            for (Iterator iter = objects.iterator(); iter.hasNext(); ) {
                this.objects.add((XMLObject) iter.next());
            }
        }
        this.id = id;
        this.signatureValue = new SignatureValueImpl(svId);
    }

    public String getId() {
        return id;
    }

    public SignedInfo getSignedInfo() {
        return signedInfo;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public List getObjects() {
        return Collections.unmodifiableList(objects);
    }

    public SignatureValue getSignatureValue() {
        return signatureValue;
    }

    public KeySelectorResult getKeySelectorResult() {
        // Casts to SignedInfoImpl, so any other SignedInfo implementation makes this throw
        // ClassCastException.
        return ((SignedInfoImpl) signedInfo).getKeySelectorResult();
    }

    void setSignatureValue(byte[] value) {
        // The array itself is stored; getValue hands out copies of it.
        signatureValue.value = value;
    }

    /**
     * Records the Signature element and hands it to the parts that need it: the references (for
     * the enveloped-signature transform) and the retrieval methods of the key info.
     */
    void setNode(Node n) {
        // sign calls this right after marshalling and before any digest, so every reference
        // already holds the Signature element when its transforms run.
        this.node = n;
        ((SignedInfoImpl) signedInfo).setSignatureNode(n);
        if (keyInfo instanceof KeyInfoImpl) {
            ((KeyInfoImpl) keyInfo).setSignatureNode(n);
        }
        // Manifest references are collected afresh from the objects on each call.
        for (Iterator iter = manifestReferences().iterator(); iter.hasNext(); ) {
            ((ReferenceImpl) iter.next()).setSignatureNode(n);
        }
    }

    void setSignatureValueNode(Node n) {
        this.signatureValueNode = n;
    }

    /**
     * Gathers, in object order and then content order, the references of every Manifest found
     * directly in each object's content; other content is ignored, and with no objects the new
     * list is empty.
     */
    private List manifestReferences() {
        List refs = new ArrayList();
        for (Iterator iter = objects.iterator(); iter.hasNext(); ) {
            for (Iterator c = ((XMLObject) iter.next()).getContent().iterator(); c.hasNext(); ) {
                Object o = c.next();
                if (o instanceof Manifest) {
                    refs.addAll(((Manifest) o).getReferences());
                }
            }
        }
        return refs;
    }

    public void sign(XMLSignContext signContext) throws MarshalException, XMLSignatureException {
        if (signContext == null) {
            throw new NullPointerException("Null context");
        }
        DOMSignContext dsc = (DOMSignContext) signContext;
        // A Document parent serves as its own owner document, because DOM returns null from
        // getOwnerDocument on a Document node.
        Marshalling m = new Marshalling(dsc, afactory, dsc.getParent().getNodeType() == Node.DOCUMENT_NODE
            ? (org.w3c.dom.Document) dsc.getParent() : dsc.getParent().getOwnerDocument());
        setNode(m.marshalSignature(this, dsc.getParent(), dsc.getNextSibling()));

        // References inside Manifests first, as the SignedInfo references may cover them.
        for (Iterator iter = manifestReferences().iterator(); iter.hasNext(); ) {
            ((ReferenceImpl) iter.next()).sign(signContext);
        }
        for (Iterator iter = signedInfo.getReferences().iterator(); iter.hasNext(); ) {
            ((ReferenceImpl) iter.next()).sign(signContext);
        }
        // Computed only after all digests are in place, because the signed SignedInfo carries the
        // digest values.
        byte[] value = ((SignedInfoImpl) signedInfo).sign(signContext, keyInfo);
        signatureValue.value = value;
        // Clears the node before inserting the base64 text so it holds exactly the new value;
        // signatureValueNode must have been set through setSignatureValueNode by this point.
        DOMUtil.removeAllChildren(signatureValueNode);
        Marshalling.insertBase64Binary(signatureValueNode, value);
    }

    /**
     * Core validation: the signature value and all references must be valid. Every reference is
     * checked, so that each one's status can be read afterwards.
     */
    public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
        if (validateContext == null) {
            throw new NullPointerException("Null context");
        }
        if (validated) {
            return cachedResult;
        }
        boolean result = signatureValue.validate(validateContext);
        for (Iterator iter = signedInfo.getReferences().iterator(); iter.hasNext(); ) {
            // The reference call comes before && so it runs even after an earlier failure; with
            // result first, short-circuiting would skip the remaining references. Example: a valid
            // value with references valid then invalid gives false, after both references were
            // checked.
            result = ((Reference) iter.next()).validate(validateContext) && result;
        }
        cachedResult = result;
        validated = true;
        return result;
    }

    /**
     * The SignatureValue element.
     */
    class SignatureValueImpl implements SignatureValue {

        private final String svId;
        byte[] value;

        SignatureValueImpl(String svId) {
            this.svId = svId;
        }

        public String getId() {
            return svId;
        }

        public byte[] getValue() {
            // A copy is returned, so callers cannot alter the stored value; it is null until a
            // value is set.
            return value == null ? null : (byte[]) value.clone();
        }

        public boolean validate(XMLValidateContext validateContext) throws XMLSignatureException {
            if (validateContext == null) {
                throw new NullPointerException("Null context");
            }
            // The value is absent until sign or setSignatureValue provides it.
            if (value == null) {
                throw new XMLSignatureException("The signature has no SignatureValue.");
            }
            return ((SignedInfoImpl) signedInfo).validate(validateContext, keyInfo, value);
        }

        public boolean isFeatureSupported(String feature) {
            // Delegates to the enclosing signature, which answers false for any non-null feature.
            return XMLSignatureImpl.this.isFeatureSupported(feature);
        }
    }
}
