/*
 * Builds the DOM signature structures for the XMLSignatureFactory API. The new* methods wrap their
 * arguments in this package's Impl classes, each given the shared AlgorithmFactory. Transforms and
 * canonicalization methods are looked up as TransformServices of this factory's own mechanism type
 * and provider. Digest and signature URIs are checked against the AlgorithmFactory's supported
 * sets before anything is built. Unmarshalling receives this factory so it can build the same
 * structures.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

/**
 * The DOM XMLSignatureFactory of this provider. Transforms and canonicalization methods are the
 * TransformServices that the same provider registers.
 */
public class FactoryImpl extends XMLSignatureFactory {

    /**
     * Taken once from AlgorithmFactory.getInstance and passed to every structure this factory
     * creates.
     */
    private final AlgorithmFactory afactory = AlgorithmFactory.getInstance();

    public FactoryImpl() {
    }

    AlgorithmFactory getAlgorithmFactory() {
        return afactory;
    }

    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
        // The short overloads delegate with null for each optional part.
        return newXMLSignature(si, ki, null, null, null);
    }

    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id, String signatureValueId) {
        return new XMLSignatureImpl(afactory, si, ki, objects, id, signatureValueId);
    }

    public Reference newReference(String uri, DigestMethod dm) {
        return newReference(uri, dm, null, null, null);
    }

    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
        // Neither a precomputed digest nor applied transforms are supplied, so both slots are
        // null.
        return new ReferenceImpl(afactory, uri, dm, null, null, transforms, type, id, null);
    }

    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id, byte[] digestValue) {
        // This form must carry the digest value itself.
        if (digestValue == null) {
            throw new NullPointerException("digestValue must not be null.");
        }
        return new ReferenceImpl(afactory, uri, dm, null, null, transforms, type, id, digestValue);
    }

    public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result, List transforms, String type, String id) {
        // Following the factory API, appliedTransforms have already been applied and result is
        // their output; transforms lists the ones still to apply.
        if (appliedTransforms == null || result == null) {
            throw new NullPointerException("appliedTransforms and result must not be null.");
        }
        return new ReferenceImpl(afactory, uri, dm, appliedTransforms, result, transforms, type, id, null);
    }

    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
        return newSignedInfo(cm, sm, references, null);
    }

    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
        return new SignedInfoImpl(afactory, cm, sm, references, id);
    }

    public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
        return new ObjectImpl(afactory, content, id, mimeType, encoding);
    }

    public Manifest newManifest(List references) {
        return newManifest(references, null);
    }

    public Manifest newManifest(List references, String id) {
        return new ManifestImpl(afactory, references, id);
    }

    public SignatureProperty newSignatureProperty(List content, String target, String id) {
        return new SignaturePropertyImpl(afactory, content, target, id);
    }

    public SignatureProperties newSignatureProperties(List properties, String id) {
        return new SignaturePropertiesImpl(afactory, properties, id);
    }

    public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // The URI is checked before the parameters, so an unknown URI with parameters gives
        // NoSuchAlgorithmException.
        if (!afactory.getDigestAlgorithms().contains(algorithm)) {
            throw new NoSuchAlgorithmException(algorithm);
        }
        // No supported digest method takes parameters, so any non-null spec is refused.
        if (params != null) {
            throw new InvalidAlgorithmParameterException("The algorithm '" + algorithm + "' takes no parameter.");
        }
        return new DigestMethodImpl(afactory, algorithm, params);
    }

    public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        if (!afactory.getSignatureAlgorithms().contains(algorithm)) {
            throw new NoSuchAlgorithmException(algorithm);
        }
        // Only an HMACParameterSpec on a URI containing "#hmac-" is accepted; any other non-null
        // spec, or an HMAC spec on a non-HMAC URI, is refused.
        if (params != null && !(params instanceof HMACParameterSpec && algorithm.indexOf("#hmac-") >= 0)) {
            throw new InvalidAlgorithmParameterException("Unsupported parameter for '" + algorithm + "': " + params);
        }
        return new SignatureMethodImpl(afactory, algorithm, params);
    }

    public Transform newTransform(String algorithm, TransformParameterSpec params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // The lookup uses this factory's mechanism type and provider, so transforms come from the
        // same provider; init validates params and throws InvalidAlgorithmParameterException for
        // bad ones.
        TransformService ts = TransformService.getInstance(algorithm, getMechanismType(), getProvider());
        ts.init(params);
        return ts;
    }

    public Transform newTransform(String algorithm, XMLStructure params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        TransformService ts = TransformService.getInstance(algorithm, getMechanismType(), getProvider());
        // A null structure initializes the transform with no parameters; otherwise the parameters
        // are read from the structure with no crypto context.
        if (params == null) {
            ts.init(null);
        } else {
            ts.init(params, null);
        }
        return ts;
    }

    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Canonicalization methods are built as transforms and must then implement
        // CanonicalizationMethod; otherwise toC14n refuses them.
        return toC14n(newTransform(algorithm, params));
    }

    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return toC14n(newTransform(algorithm, params));
    }

    private static CanonicalizationMethod toC14n(Transform t) throws NoSuchAlgorithmException {
        if (!(t instanceof CanonicalizationMethod)) {
            throw new NoSuchAlgorithmException("Not a canonicalization method: " + t.getAlgorithm());
        }
        return (CanonicalizationMethod) t;
    }

    public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
        if (context == null) {
            throw new NullPointerException("Null context");
        }
        return Unmarshalling.unmarshal(this, context);
    }

    public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
        if (xmlStructure == null) {
            throw new NullPointerException("Null XMLStructure");
        }
        return Unmarshalling.unmarshal(this, xmlStructure);
    }

    /**
     * Reports every optional feature as unsupported; only a null name throws.
     */
    public boolean isFeatureSupported(String feature) {
        if (feature == null) {
            throw new NullPointerException("feature must not be null.");
        }
        return false;
    }

    public URIDereferencer getURIDereferencer() {
        // Shares the singleton dereferencer, the same one that KeyInfoFactoryImpl returns.
        return URIDereferencerImpl.getInstance();
    }

    /**
     * An algorithm URI with its parameters.
     */
    static class MethodImpl extends XMLStructureImpl {

        /**
         * The algorithm URI and its parameter spec, possibly null, are fixed at construction.
         */
        private final String algorithm;
        private final AlgorithmParameterSpec params;

        MethodImpl(AlgorithmFactory factory, String algorithm, AlgorithmParameterSpec params) {
            super(factory);
            this.algorithm = algorithm;
            this.params = params;
        }

        public String getAlgorithm() {
            return algorithm;
        }

        public AlgorithmParameterSpec getParameterSpec() {
            return params;
        }
    }

    /**
     * DigestMethodImpl and SignatureMethodImpl add only their interfaces to MethodImpl.
     */
    static class DigestMethodImpl extends MethodImpl implements DigestMethod {
        DigestMethodImpl(AlgorithmFactory factory, String algorithm, AlgorithmParameterSpec params) {
            super(factory, algorithm, params);
        }
    }

    static class SignatureMethodImpl extends MethodImpl implements SignatureMethod {
        SignatureMethodImpl(AlgorithmFactory factory, String algorithm, AlgorithmParameterSpec params) {
            super(factory, algorithm, params);
        }
    }
}
