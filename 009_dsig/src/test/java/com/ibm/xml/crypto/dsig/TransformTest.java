/*
 * Tests what each transform yields when a Reference uses it during signing. digestInput signs a
 * document and reads the octets that the Reference digested, so canonical forms can be compared
 * exactly. The table test signs DOC through each transform chain. It then checks that the JDK and
 * OURS both validate it, and that editing the secret element or d:a breaks the signature only
 * where the chain keeps that node.
 */
package com.ibm.xml.crypto.dsig;

import static com.ibm.xml.crypto.dsig.DomSignatureTest.JDK;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.OURS;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.RSA;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.RSA_SHA256;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.parse;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.ref;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.sign;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.transform;
import static com.ibm.xml.crypto.dsig.DomSignatureTest.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.crypto.KeySelector;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The transforms, each run inside a Reference as a signature uses it.
 */
class TransformTest {

    /**
     * d:secret is the node that some transform chains drop, and d:a is the node that every chain
     * keeps; the unprefixed n sets the default namespace back to empty.
     */
    static final String DOC = "<d:doc xmlns:d='urn:d' xmlns='urn:x' xmlns:u='urn:u'>\n <d:a u:k='v'>text</d:a><!--c-->\n"
        + " <d:secret>s</d:secret><n xmlns=''>z</n>\n</d:doc>";

    /**
     * Binds the prefix d for the XPath expressions in the filter transforms.
     */
    static final Map NS = Collections.singletonMap("d", "urn:d");

    /**
     * The octets that a Reference to the uri digests with the given transforms.
     */
    static String digestInput(String xml, String uri, List transforms) throws Exception {
        Document doc = parse(xml);
        Reference r = ref(OURS, uri, transforms);
        DOMSignContext sc = new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement());
        // With cacheReference set, the Reference keeps its digest input, which lets
        // getDigestInputStream return the transformed octets once the signature has been made.
        sc.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        OURS.newXMLSignature(OURS.newSignedInfo(
            OURS.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            OURS.newSignatureMethod(RSA_SHA256, null), Collections.singletonList(r)), null).sign(sc);
        // The digest input is read back as UTF-8 text so it can be compared with an expected
        // string.
        return new String(r.getDigestInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void inclusiveAndExclusiveCanonicalFormsOfASubtree() throws Exception {
        String xml = "<r xmlns='urn:r' xmlns:p='urn:p' xmlns:q='urn:q' xml:lang='en'>"
            + "<p:e Id='e' z='1' q:b='3' a='2'><!--k--><f xmlns=''>t&lt;&gt;&amp;<![CDATA[c]]></f><g/></p:e></r>";
        // Inclusive c14n of the subtree brings in every namespace in scope and the inherited
        // xml:lang. Attributes are sorted unqualified by name (Id, a, z), then qualified by
        // namespace URI, so xml:lang comes before q:b. CDATA becomes escaped text, the empty g
        // gets an end tag, and the comment drops out because #e means no comments.
        assertEquals("<p:e xmlns=\"urn:r\" xmlns:p=\"urn:p\" xmlns:q=\"urn:q\" Id=\"e\" a=\"2\" z=\"1\" xml:lang=\"en\" q:b=\"3\">"
            + "<f xmlns=\"\">t&lt;&gt;&amp;c</f><g></g></p:e>",
            digestInput(xml, "#e", Collections.singletonList(transform(OURS, CanonicalizationMethod.INCLUSIVE))));
        // Exclusive c14n declares only the prefixes that are used (p, q). f needs no xmlns=""
        // because no default is in force, g must declare urn:r itself, and xml:lang is not
        // inherited.
        assertEquals("<p:e xmlns:p=\"urn:p\" xmlns:q=\"urn:q\" Id=\"e\" a=\"2\" z=\"1\" q:b=\"3\">"
            + "<f>t&lt;&gt;&amp;c</f><g xmlns=\"urn:r\"></g></p:e>",
            digestInput(xml, "#e", Collections.singletonList(transform(OURS, CanonicalizationMethod.EXCLUSIVE))));
        // With an xpointer URI, the WithComments form keeps the comment, which a bare #e removes.
        assertEquals("<p:e xmlns:p=\"urn:p\" xmlns:q=\"urn:q\" Id=\"e\" a=\"2\" z=\"1\" q:b=\"3\"><!--k-->"
            + "<f>t&lt;&gt;&amp;c</f><g xmlns=\"urn:r\"></g></p:e>",
            digestInput(xml, "#xpointer(id('e'))",
                Collections.singletonList(transform(OURS, CanonicalizationMethod.EXCLUSIVE_WITH_COMMENTS))));
    }

    /**
     * Signs DOC with a Reference to "" through the transforms; the JDK provider must agree on the
     * digest, and changing the secret element must break the signature unless the transforms
     * leave it out.
     */
    @Test
    void eachTransformAgreesWithTheJdkAndFiltersWhatItShould() throws Exception {
        XMLSignatureFactory f = OURS;
        // The stylesheet writes only "[" + the text of d:a + "]", so the digest covers d:a and
        // nothing of d:secret.
        Document ss = parse("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns:d='urn:d'>"
            + "<xsl:output method='text'/><xsl:template match='/'>[<xsl:value-of select='//d:a'/>]</xsl:template></xsl:stylesheet>");
        // Each row is a name, a transform chain, and whether validation must still succeed after
        // d:secret is changed; only the XPath, XPath 2 subtract and XSLT chains leave the secret
        // out.
        Object[][] cases = {
            {"c14n", Arrays.asList(transform(f, Transform.ENVELOPED), transform(f, CanonicalizationMethod.INCLUSIVE)), false},
            {"c14n#WithComments", Arrays.asList(transform(f, Transform.ENVELOPED),
                transform(f, CanonicalizationMethod.INCLUSIVE_WITH_COMMENTS)), false},
            {"exc-c14n PrefixList", Arrays.asList(transform(f, Transform.ENVELOPED), f.newTransform(CanonicalizationMethod.EXCLUSIVE,
                new ExcC14NParameterSpec(Collections.singletonList("u")))), false},
            {"enveloped", Collections.singletonList(transform(f, Transform.ENVELOPED)), false},
            {"xpath", Arrays.asList(transform(f, Transform.ENVELOPED), f.newTransform(Transform.XPATH,
                new XPathFilterParameterSpec("not(ancestor-or-self::d:secret)", NS)),
                transform(f, CanonicalizationMethod.EXCLUSIVE)), true},
            {"xpath2", Arrays.asList(transform(f, Transform.ENVELOPED), f.newTransform(Transform.XPATH2,
                new XPathFilter2ParameterSpec(Collections.singletonList(
                    new XPathType("//d:secret", XPathType.Filter.SUBTRACT, NS)))),
                transform(f, CanonicalizationMethod.INCLUSIVE)), true},
            {"xslt", Collections.singletonList(f.newTransform(Transform.XSLT,
                new XSLTTransformParameterSpec(new DOMStructure(ss.getDocumentElement())))), true},
        };
        KeySelector ks = KeySelector.singletonKeySelector(RSA.getPublic());
        for (Object[] c : cases) {
            String signed = sign(OURS, DOC, RSA_SHA256, RSA.getPrivate(), null,
                Collections.singletonList(ref(OURS, "", (List) c[1])));
            assertTrue(validate(JDK, signed, ks), "JDK validates " + c[0]);
            assertTrue(validate(OURS, signed, ks), c[0].toString());
            // Replacing ">s<" changes only the text of d:secret, and the result must match the
            // row's flag.
            assertEquals(c[2], validate(OURS, signed.replace(">s<", ">S<"), ks), c[0] + " after changing the secret");
            // Every chain, XSLT included, keeps the text of d:a, so changing it must always break
            // the signature.
            assertEquals(false, validate(OURS, signed.replace(">text<", ">texT<"), ks), c[0] + " after changing a");
        }
    }
}
