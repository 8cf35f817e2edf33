/*
 * Tests signatures made with secret keys and the KeyInfo kinds that carry key data. HMAC
 * signatures are made over a whole parsed document and checked by both providers. A GSS context is
 * faked with a proxy so that its MIC and its check are an HMAC of a shared secret. KeyInfo lists
 * built by either provider are serialized, parsed again and read back through OURS. Each test
 * builds its own documents and keys and shares no state with the others.
 */
package com.ibm.xml.crypto.dsig;

import static com.ibm.xml.crypto.dsig.DomSignatureTest.DOC;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.JDK;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.OURS;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.RSA;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.parse;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.ref;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.serialize;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.transform;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.validate;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.PGPData;
import javax.xml.crypto.dsig.keyinfo.RetrievalMethod;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.HMACParameterSpec;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Secret-key signatures (HMAC, GSS MIC) and the KeyInfo types.
 */
class KeysTest {

    /**
     * Signature method URI that makes OURS sign and verify through the key's GSS context; used
     * only in gssMicSignature.
     */
    static final String GSS_MIC = "http://schemas.miberel.org/ws/2003/12/IETF-RFC2743#GSS_MIC";

    /**
     * Signs the whole of DOC with an enveloped signature (Reference URI "" with the enveloped
     * transform) and returns the serialized result; the KeyInfo is null, so every validator must
     * be given its key by a KeySelector.
     */
    static String sign(SignatureMethod sm, Key key) throws Exception {
        XMLSignatureFactory f = OURS;
        Document doc = parse(DOC);
        f.newXMLSignature(f.newSignedInfo(
            f.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null), sm,
            Collections.singletonList(ref(f, "", Collections.singletonList(transform(f, Transform.ENVELOPED))))), null)
            .sign(new DOMSignContext(key, doc.getDocumentElement()));
        return serialize(doc);
    }

    @Test
    void hmacSignaturesWithAndWithoutOutputLength() throws Exception {
        // The two 32-byte secrets differ only in the case of their last character, so validating
        // with the other key must fail.
        Key key = new SecretKeySpec("0123456789abcdef0123456789abcdef".getBytes(), "HmacSHA256");
        Key other = new SecretKeySpec("0123456789abcdef0123456789abcdeF".getBytes(), "HmacSHA256");
        String signed = sign(OURS.newSignatureMethod(SignatureMethod.HMAC_SHA256, null), key);
        assertTrue(validate(OURS, signed, KeySelector.singletonKeySelector(key)));
        // The JDK provider must accept a signature made by OURS, which checks that the two agree.
        assertTrue(validate(JDK, signed, KeySelector.singletonKeySelector(key)));
        assertFalse(validate(OURS, signed, KeySelector.singletonKeySelector(other)));

        // HMACParameterSpec(128) keeps the first 128 of the 160 bits that HMAC-SHA1 gives, and the
        // length must be written into the SignatureMethod element.
        String truncated = sign(OURS.newSignatureMethod(SignatureMethod.HMAC_SHA1, new HMACParameterSpec(128)), key);
        assertTrue(truncated.contains("HMACOutputLength>128<"), truncated);
        assertTrue(validate(OURS, truncated, KeySelector.singletonKeySelector(key)));
    }

    /**
     * A GSS-API context the caller made, here computing its MIC as an HMAC of a shared secret.
     */
    static Key gssKey(byte[] secret) {
        // The proxy implements both GSSContext and Key, so it can go into a DOMSignContext as a
        // Key while the provider can still call it as a GSSContext.
        return (Key) Proxy.newProxyInstance(KeysTest.class.getClassLoader(), new Class[] {GSSContext.class, Key.class},
            (proxy, m, a) -> {
                switch (m.getName()) {
                    case "getAlgorithm":
                        return "GSS";
                    case "getMIC":
                        // getMIC(in, off, len, prop) is called, so a[0..2] hold the message and
                        // its range.
                        return mic(secret, (byte[]) a[0], (int) a[1], (int) a[2]);
                    case "verifyMIC":
                        // verifyMIC(token, tokOff, tokLen, msg, msgOff, msgLen, prop) is called;
                        // the token slice is cut out so that it can be compared with a fresh MIC
                        // of the message range.
                        byte[] token = Arrays.copyOfRange((byte[]) a[0], (int) a[1], (int) a[1] + (int) a[2]);
                        // MessageDigest.isEqual compares the two MICs in constant time; on a
                        // mismatch it throws BAD_MIC, and the test expects validation to report
                        // false.
                        if (!MessageDigest.isEqual(token, mic(secret, (byte[]) a[3], (int) a[4], (int) a[5]))) {
                            throw new GSSException(GSSException.BAD_MIC);
                        }
                        return null;
                    // Identity hashCode and equals keep the proxy usable as a key object without
                    // sending those calls to the default case.
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == a[0];
                    // Any other context method fails loudly, so the test fails if the provider
                    // uses more of GSSContext than getMIC and verifyMIC.
                    default:
                        throw new UnsupportedOperationException(m.getName());
                }
            });
    }

    /**
     * HMAC-SHA256 keyed with the secret over data[off, off+len), giving 32 octets; the sign and
     * verify paths call this with the same secret.
     */
    static byte[] mic(byte[] secret, byte[] data, int off, int len) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret, "HmacSHA256"));
        mac.update(data, off, len);
        return mac.doFinal();
    }

    @Test
    void gssMicSignature() throws Exception {
        Key key = gssKey("session".getBytes());
        String signed = sign(OURS.newSignatureMethod(GSS_MIC, null), key);
        assertTrue(validate(OURS, signed, KeySelector.singletonKeySelector(key)));
        // Changing the text of d:a changes the Reference digest, so validation fails even with the
        // right key.
        assertFalse(validate(OURS, signed.replace(">text<", ">texT<"), KeySelector.singletonKeySelector(key)));
        // A context with a different secret computes a different MIC, so verifyMIC throws BAD_MIC.
        assertFalse(validate(OURS, signed, KeySelector.singletonKeySelector(gssKey("other".getBytes()))));
    }

    /**
     * KeyName, KeyValue, RetrievalMethod and PGPData, written by either provider, read back here.
     */
    @Test
    void keyInfoTypesMarshalAndReadBack() throws Exception {
        // Eight octets, used as a PGP key ID.
        byte[] keyId = {1, 2, 3, 4, 5, 6, 7, 8};
        // The second octet, 3, equals the number of octets that follow it; the failing case at the
        // end gives 5 while only one octet follows.
        byte[] packet = {(byte) 0xC6, 3, 9, 9, 9};
        // Both providers write the KeyInfo, but only OURS reads it back, so OURS must be able to
        // read what either of them writes.
        for (XMLSignatureFactory f : new XMLSignatureFactory[] {OURS, JDK}) {
            KeyInfoFactory kif = f.getKeyInfoFactory();
            KeyInfo ki = kif.newKeyInfo(Arrays.asList(kif.newKeyName("alice"), kif.newKeyValue(RSA.getPublic()),
                kif.newRetrievalMethod("#kv", KeyValue.RSA_TYPE,
                    Collections.singletonList(transform(f, CanonicalizationMethod.INCLUSIVE))),
                kif.newPGPData(keyId, packet, null)), "ki1");
            Document doc = parse("<root/>");
            // The sign context gives marshal its DOM context, and the KeyInfo becomes the only
            // child of the empty root.
            ki.marshal(new DOMStructure(doc.getDocumentElement()), new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement()));
            // Serializing and then parsing again makes the read work on plain parsed XML rather
            // than on the DOM nodes the provider built; the first child is the KeyInfo because the
            // root held no whitespace.
            Element kiEl = (Element) parse(serialize(doc)).getDocumentElement().getFirstChild();

            KeyInfo back = OURS.getKeyInfoFactory().unmarshalKeyInfo(new DOMStructure(kiEl));
            List c = back.getContent();
            assertEquals("ki1", back.getId());
            // The four items must come back in the order they were written.
            assertEquals(4, c.size());
            assertEquals("alice", ((KeyName) c.get(0)).getName());
            // The KeyValue is rebuilt from its XML form and must equal the original RSA public
            // key.
            assertEquals(RSA.getPublic(), ((KeyValue) c.get(1)).getPublicKey());
            RetrievalMethod rm = (RetrievalMethod) c.get(2);
            assertEquals("#kv", rm.getURI());
            assertEquals(KeyValue.RSA_TYPE, rm.getType());
            assertEquals(CanonicalizationMethod.INCLUSIVE, ((Transform) rm.getTransforms().get(0)).getAlgorithm());
            assertArrayEquals(keyId, ((PGPData) c.get(3)).getKeyId());
            assertArrayEquals(packet, ((PGPData) c.get(3)).getKeyPacket());
        }
        // a key packet whose length octets do not match its size
        assertThrows(IllegalArgumentException.class,
            () -> OURS.getKeyInfoFactory().newPGPData(new byte[] {(byte) 0xC6, 5, 1}, null));
    }
}
