/*
 * Parses an XML file namespace-aware, generates a fresh 2048-bit RSA key pair, and signs the whole
 * document with this library's provider. The signature is placed in the root element, and the
 * public key travels in KeyValue. The single reference strips the signature with the enveloped
 * transform and then applies exclusive canonicalization. After writing the output, the program
 * parses that file again and validates it with a selector that takes the key back out of KeyValue.
 * It prints the SignatureValue result and each reference's result, then exits 0 when valid, 1 when
 * not and 2 when arguments are missing.
 */
package example;

import com.ibm.xml.crypto.XMLCryptoProvider;

import java.io.File;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Signs an XML file with an enveloped RSA-SHA256 signature (a new key pair, its public key in
 * KeyValue), writes the signed file, reads it back and validates it.
 * Usage: SignFile in.xml [out.xml]
 */
public class SignFile {

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: SignFile in.xml [out.xml]");
            System.exit(2);
        }
        File in = new File(args[0]);
        // Without a second argument, a trailing .xml is cut and .signed.xml appended: in.xml
        // becomes in.signed.xml, and a name without .xml such as data becomes data.signed.xml.
        File out = new File(args.length > 1 ? args[1] : args[0].replaceAll("\\.xml$", "") + ".signed.xml");
        // Passing the provider object selects this library's implementation instead of the
        // installed DOM provider.
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new XMLCryptoProvider());

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that elements can be matched by namespace URI and local
        // name, as getElementsByTagNameNS does below.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(in);

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();

        // The empty URI means the whole document holding the signature. The enveloped transform
        // comes first so that the signature is removed before canonicalization and digesting.
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
            Arrays.asList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null),
                          fac.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec) null)),
            null, null);
        SignedInfo si = fac.newSignedInfo(
            fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
            fac.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
            Collections.singletonList(ref));
        KeyInfoFactory kif = fac.getKeyInfoFactory();
        KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(kp.getPublic())));
        // With the root element as parent, the Signature element is appended as the root's last
        // child, which makes it enveloped.
        DOMSignContext sc = new DOMSignContext(kp.getPrivate(), doc.getDocumentElement());
        // Signature elements are written with the ds prefix instead of a default namespace
        // declaration.
        sc.putNamespacePrefix(XMLSignature.XMLNS, "ds");
        fac.newXMLSignature(si, ki).sign(sc);
        // An identity transformer writes the DOM out; the reparse below checks the written bytes
        // rather than the in-memory tree.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        System.out.println("signed " + in + " -> " + out);

        Document signed = dbf.newDocumentBuilder().parse(out);
        // Takes the first Signature element in the XML Signature namespace.
        Element sigEl = (Element) signed.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        DOMValidateContext vc = new DOMValidateContext(new KeyValueSelector(), sigEl);
        XMLSignature sig = fac.unmarshalXMLSignature(vc);
        // Core validation covers the SignatureValue and every Reference; the checks that follow
        // report each part on its own so a failure can be located.
        boolean valid = sig.validate(vc);
        System.out.println("signature value valid: " + sig.getSignatureValue().validate(vc));
        for (Iterator it = sig.getSignedInfo().getReferences().iterator(); it.hasNext(); ) {
            Reference r = (Reference) it.next();
            System.out.println("reference URI=\"" + r.getURI() + "\" valid: " + r.validate(vc));
        }
        System.out.println("signature valid: " + valid);
        System.exit(valid ? 0 : 1);
    }

    /**
     * Takes the public key from the signature's KeyValue.
     */
    static class KeyValueSelector extends KeySelector {
        /**
         * Returns the key of the first KeyValue found, whatever the purpose or algorithm; a null
         * KeyInfo, or one without KeyValue, raises KeySelectorException.
         */
        public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
            if (keyInfo != null) {
                for (Object o : keyInfo.getContent()) {
                    if (o instanceof KeyValue) {
                        try {
                            final Key key = ((KeyValue) o).getPublicKey();
                            // The lambda implements the single getKey method of KeySelectorResult.
                            return () -> key;
                        } catch (Exception e) {
                            throw new KeySelectorException(e);
                        }
                    }
                }
            }
            throw new KeySelectorException("No KeyValue in the KeyInfo");
        }
    }
}
