/*
 * Signs documents into a string with this library's factory, reparses them, unmarshals and
 * validates them. Often one word of text is edited first, so that a chosen reference or the
 * signature value must fail. A second factory from the JDK's XMLDSig provider serves as a
 * cross-check in both directions. Shared helpers build references and transforms, sign with
 * exclusive canonicalization into the root element, and build validation contexts that register
 * every Id attribute. Key pairs for RSA, DSA and EC on secp256r1 are generated once when the class
 * loads.
 */
package com.ibm.xml.crypto.dsig;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xml.crypto.XMLCryptoProvider;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Signing and validation through XMLSignatureFactory.getInstance("DOM", provider).
 */
class DomSignatureTest {

    /**
     * OURS and JDK implement the same API; tests sign with one and validate with the other to
     * check that they agree.
     */
    static final Provider PROVIDER = new XMLCryptoProvider();
    static final XMLSignatureFactory OURS = XMLSignatureFactory.getInstance("DOM", PROVIDER);
    static final XMLSignatureFactory JDK = XMLSignatureFactory.getInstance("DOM", java.security.Security.getProvider("XMLDSig"));

    static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    static final String DSA_SHA256 = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
    static final String ECDSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";

    /**
     * Element a carries Id x1, which the #x1 references point to, and its attributes are out of
     * order, so canonicalization has to sort them. The comment and the separate secret element let
     * tests change content inside or outside x1.
     */
    static final String DOC = "<doc xmlns='urn:d' xmlns:u='urn:u'>\n <a Id='x1' b='2' a='1'>text</a><!--c-->\n"
        + " <secret>s</secret>\n</doc>";

    /**
     * Generated once in the static initializer; each pair is used with the signature URI of the
     * same key type in the case tables.
     */
    static final KeyPair RSA = keyPair("RSA", 2048);
    static final KeyPair DSA = keyPair("DSA", 2048);
    static final KeyPair EC = keyPair("EC", 0);

    /**
     * A size of zero selects the named curve secp256r1 instead of a bit length; checked exceptions
     * become IllegalStateException so the static fields can call this.
     */
    static KeyPair keyPair(String alg, int size) {
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(alg);
            if (size > 0) {
                kpg.initialize(size);
            } else {
                kpg.initialize(new ECGenParameterSpec("secp256r1"));
            }
            return kpg.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Namespace-aware parsing lets getElementsByTagNameNS and the signature code see namespace
     * URIs.
     */
    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * An identity transformer writes the node out as text.
     */
    static String serialize(Node node) throws Exception {
        StringWriter sw = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(sw));
        return sw.toString();
    }

    /**
     * The cast picks the TransformParameterSpec overload of newTransform; a bare null would be
     * ambiguous with the XMLStructure overload.
     */
    static Transform transform(XMLSignatureFactory fac, String uri) throws Exception {
        return fac.newTransform(uri, (TransformParameterSpec) null);
    }

    /**
     * Every reference uses SHA-256 and has no Type or Id; a null transform list means no
     * transforms.
     */
    static Reference ref(XMLSignatureFactory fac, String uri, List transforms) throws Exception {
        return fac.newReference(uri, fac.newDigestMethod(DigestMethod.SHA256, null), transforms, null, null);
    }

    /**
     * Signs the document with fac: an enveloped signature in the root element over the given
     * references, exclusive c14n, with the public key in KeyValue when given.
     */
    static String sign(XMLSignatureFactory fac, String xml, String sigAlg, Key signKey, java.security.PublicKey pub,
                       List refs) throws Exception {
        // Each call parses a fresh document, so the input string stays unchanged.
        Document doc = parse(xml);
        SignedInfo si = fac.newSignedInfo(
            fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            fac.newSignatureMethod(sigAlg, null), refs);
        // With pub null the signature carries no KeyInfo, so validation needs a selector that
        // already knows the key.
        KeyInfo ki = null;
        if (pub != null) {
            KeyInfoFactory kif = fac.getKeyInfoFactory();
            ki = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(pub)));
        }
        // With the root as parent, the Signature element is appended as the root's last child.
        fac.newXMLSignature(si, ki).sign(new DOMSignContext(signKey, doc.getDocumentElement()));
        return serialize(doc);
    }

    static String signEnveloped(XMLSignatureFactory fac, String xml, String sigAlg, KeyPair kp) throws Exception {
        return signEnveloped(fac, xml, sigAlg, kp, true);
    }

    /**
     * The empty URI with the enveloped transform digests the whole document minus the signature,
     * then applies exclusive canonicalization; keyValue false leaves out KeyInfo.
     */
    static String signEnveloped(XMLSignatureFactory fac, String xml, String sigAlg, KeyPair kp, boolean keyValue) throws Exception {
        List refs = Collections.singletonList(ref(fac, "",
            Arrays.asList(transform(fac, Transform.ENVELOPED), transform(fac, CanonicalizationMethod.EXCLUSIVE))));
        return sign(fac, xml, sigAlg, kp.getPrivate(), keyValue ? kp.getPublic() : null, refs);
    }

    static XMLSignature unmarshal(XMLSignatureFactory fac, DOMValidateContext vc) throws Exception {
        return fac.unmarshalXMLSignature(vc);
    }

    /**
     * Validates from the first Signature element of a freshly parsed copy, with the JDK
     * secure-validation property switched off.
     */
    static DOMValidateContext context(String signed, KeySelector ks) throws Exception {
        Document doc = parse(signed);
        Node sig = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        DOMValidateContext vc = new DOMValidateContext(ks, sig);
        vc.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        // the JDK provider finds "#id" only among registered ID attributes
        org.w3c.dom.NodeList all = doc.getElementsByTagNameNS("*", "*");
        // Lists every element and registers each unqualified Id attribute; a document parsed
        // without a DTD or schema has no attribute marked as an ID.
        for (int i = 0; i < all.getLength(); i++) {
            if (((Element) all.item(i)).hasAttributeNS(null, "Id")) {
                vc.setIdAttributeNS((Element) all.item(i), null, "Id");
            }
        }
        return vc;
    }

    /**
     * Returns the core validation result: SignatureValue and every reference.
     */
    static boolean validate(XMLSignatureFactory fac, String signed, KeySelector ks) throws Exception {
        DOMValidateContext vc = context(signed, ks);
        return fac.unmarshalXMLSignature(vc).validate(vc);
    }

    /**
     * The key of the KeyValue in the signature.
     */
    static class KeyValueSelector extends KeySelector {
        /**
         * Returns the public key of the first KeyValue, whatever the purpose or algorithm.
         */
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
            for (Object o : keyInfo.getContent()) {
                if (o instanceof KeyValue) {
                    try {
                        Key key = ((KeyValue) o).getPublicKey();
                        return () -> key;
                    } catch (Exception e) {
                        throw new KeySelectorException(e);
                    }
                }
            }
            throw new KeySelectorException("no KeyValue");
        }
    }

    /**
     * Editing signed content breaks only the reference: the SignatureValue still verifies because
     * SignedInfo is unchanged, yet the overall result is false.
     */
    @Test
    void signsEnvelopedRsaSha256AndAChangedByteFailsValidation() throws Exception {
        String signed = signEnveloped(OURS, DOC, RSA_SHA256, RSA);
        assertTrue(signed.contains("<SignatureValue>"), signed);
        assertTrue(validate(OURS, signed, new KeyValueSelector()));

        // The text ">text<" occurs once, inside element a, which the whole-document reference
        // covers.
        DOMValidateContext vc = context(signed.replace(">text<", ">texT<"), new KeyValueSelector());
        XMLSignature sig = OURS.unmarshalXMLSignature(vc);
        assertFalse(sig.validate(vc));
        assertTrue(sig.getSignatureValue().validate(vc), "the SignedInfo itself is untouched");
        assertFalse(((Reference) sig.getSignedInfo().getReferences().get(0)).validate(vc));
    }

    @Test
    void unmarshalsAndValidatesWithTheKeyValueOfRsaDsaAndEc() throws Exception {
        // Each key pair is paired with the SHA-256 signature URI of its type.
        Object[][] cases = {{RSA, RSA_SHA256}, {DSA, DSA_SHA256}, {EC, ECDSA_SHA256}};
        for (Object[] c : cases) {
            KeyPair kp = (KeyPair) c[0];
            String signed = signEnveloped(OURS, DOC, (String) c[1], kp);
            DOMValidateContext vc = context(signed, new KeyValueSelector());
            XMLSignature sig = OURS.unmarshalXMLSignature(vc);
            assertEquals(c[1], sig.getSignedInfo().getSignatureMethod().getAlgorithm());
            // The public key read back from KeyValue must equal the generated one.
            assertEquals(kp.getPublic(), ((KeyValue) sig.getKeyInfo().getContent().get(0)).getPublicKey());
            assertTrue(sig.validate(vc), kp.getPublic().getAlgorithm());
            // The offset 16 is the length of "<SignatureValue>", so this reads the first base64
            // character of the value. The next line swaps it for A, or for B when it already is A,
            // so the value always changes but stays base64.
            String first = signed.substring(signed.indexOf("<SignatureValue>") + 16).substring(0, 1);
            assertFalse(validate(OURS, signed.replaceFirst("<SignatureValue>.", "<SignatureValue>" + ("A".equals(first) ? "B" : "A")), new KeyValueSelector()),
                kp.getPublic().getAlgorithm() + " with another signature value");
        }
    }

    /**
     * The serial number must still parse when a pretty-printer puts it on its own indented line.
     */
    @Test
    void anIssuerSerialWrittenOnIndentedLinesIsRead() throws Exception {
        KeyInfoFactory kif = OURS.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newX509Data(Collections.singletonList(
            kif.newX509IssuerSerial("CN=Test", java.math.BigInteger.valueOf(12345))))));
        Document doc = parse(DOC);
        OURS.newXMLSignature(OURS.newSignedInfo(
            OURS.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            OURS.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(ref(OURS, "#x1", null))), ki)
            .sign(new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement()));
        // Only KeyInfo changes here, and the single #x1 reference does not cover it, so the
        // signature still validates after the rewrap.
        String signed = serialize(doc).replace(">12345<", ">\n      12345\n    <");
        DOMValidateContext vc = context(signed, KeySelector.singletonKeySelector(RSA.getPublic()));
        XMLSignature sig = OURS.unmarshalXMLSignature(vc);
        javax.xml.crypto.dsig.keyinfo.X509Data data = (javax.xml.crypto.dsig.keyinfo.X509Data) sig.getKeyInfo().getContent().get(0);
        assertEquals(java.math.BigInteger.valueOf(12345),
            ((javax.xml.crypto.dsig.keyinfo.X509IssuerSerial) data.getContent().get(0)).getSerialNumber());
        assertTrue(sig.validate(vc));
    }

    /**
     * Signing once yields the digest of #x1. A new Reference built with that digest preset must
     * then validate against the same content in a fresh copy of DOC.
     */
    @Test
    void aReferenceGivenItsDigestValueValidatesAfterSigning() throws Exception {
        String signed = sign(OURS, DOC, RSA_SHA256, RSA.getPrivate(), null, Collections.singletonList(ref(OURS, "#x1", null)));
        DOMValidateContext first = context(signed, KeySelector.singletonKeySelector(RSA.getPublic()));
        byte[] digest = ((Reference) OURS.unmarshalXMLSignature(first).getSignedInfo().getReferences().get(0)).getDigestValue();
        Document doc = parse(DOC);
        Reference given = OURS.newReference("#x1", OURS.newDigestMethod(DigestMethod.SHA256, null), null, null, null, digest);
        XMLSignature sig = OURS.newXMLSignature(OURS.newSignedInfo(
            OURS.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            OURS.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(given)), null);
        sig.sign(new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement()));
        // This context takes the public key directly and does not use context(), so the Id of
        // element a is registered by hand.
        DOMValidateContext vc = new DOMValidateContext(RSA.getPublic(), doc.getDocumentElement());
        vc.setIdAttributeNS((Element) doc.getElementsByTagNameNS("urn:d", "a").item(0), null, "Id");
        assertTrue(given.validate(vc));
    }

    /**
     * Each document lacks a required part: the first has no SignedInfo, the second has a
     * SignedInfo with only SignatureMethod and no SignatureValue, and the third has text instead
     * of child elements. Each must raise MarshalException.
     */
    @Test
    void unmarshalRejectsASignatureThatBreaksTheSchema() throws Exception {
        String ns = " xmlns='" + XMLSignature.XMLNS + "'";
        for (String bad : new String[] {
            "<Signature" + ns + "><SignatureValue>AA==</SignatureValue></Signature>",
            "<Signature" + ns + "><SignedInfo><SignatureMethod Algorithm='" + RSA_SHA256 + "'/></SignedInfo></Signature>",
            "<Signature" + ns + ">text</Signature>"}) {
            DOMValidateContext vc = new DOMValidateContext(KeySelector.singletonKeySelector(RSA.getPublic()), parse(bad).getDocumentElement());
            assertThrows(MarshalException.class, () -> OURS.unmarshalXMLSignature(vc), bad);
        }
    }

    /**
     * The #x1 reference covers element a, and the empty URI covers the whole document without the
     * signature.
     */
    @Test
    void referencesBySameDocumentIdAndWholeDocument() throws Exception {
        List refs = Arrays.asList(ref(OURS, "#x1", null),
            ref(OURS, "", Collections.singletonList(transform(OURS, Transform.ENVELOPED))));
        String signed = sign(OURS, DOC, RSA_SHA256, RSA.getPrivate(), null, refs);
        KeySelector ks = KeySelector.singletonKeySelector(RSA.getPublic());
        assertTrue(validate(OURS, signed, ks));
        assertTrue(validate(JDK, signed, ks), "the JDK provider agrees");

        // Each row holds the text to replace, the expected #x1 result and the expected
        // whole-document result. Editing >text< changes a, so both references fail; editing >s<
        // changes secret, outside a, so only the whole-document reference fails.
        for (String[] change : new String[][] {{">text<", "false", "false"}, {">s<", "true", "false"}}) {
            DOMValidateContext vc = context(signed.replace(change[0], ">changed<"), ks);
            XMLSignature sig = OURS.unmarshalXMLSignature(vc);
            assertFalse(sig.validate(vc));
            List r = sig.getSignedInfo().getReferences();
            assertEquals(Boolean.parseBoolean(change[1]), ((Reference) r.get(0)).validate(vc), "#x1 after changing " + change[0]);
            assertEquals(Boolean.parseBoolean(change[2]), ((Reference) r.get(1)).validate(vc), "\"\" after changing " + change[0]);
        }
    }

    /**
     * Checks interoperation both ways for RSA, DSA and EC without KeyInfo, using a selector fixed
     * to the right public key; an edited secret must also fail on a JDK-made signature.
     */
    @Test
    void jdkSignatureValidatesHereAndOursThere() throws Exception {
        Object[][] cases = {{RSA, RSA_SHA256}, {DSA, DSA_SHA256}, {EC, ECDSA_SHA256}};
        for (Object[] c : cases) {
            KeyPair kp = (KeyPair) c[0];
            KeySelector ks = KeySelector.singletonKeySelector(kp.getPublic());
            String byJdk = signEnveloped(JDK, DOC, (String) c[1], kp, false);
            assertTrue(validate(OURS, byJdk, ks), "JDK -> ours " + c[1]);
            assertFalse(validate(OURS, byJdk.replace(">s<", ">S<"), ks));
            String byUs = signEnveloped(OURS, DOC, (String) c[1], kp, false);
            assertTrue(validate(JDK, byUs, ks), "ours -> JDK " + c[1]);
        }
        // the KeyValue the JDK writes is read here too
        assertTrue(validate(OURS, signEnveloped(JDK, DOC, RSA_SHA256, RSA), new KeyValueSelector()));
    }
}
