/*
 * Registers a JCA provider named XMLCrypto that maps service names to implementation class names.
 * It maps the DOM XMLSignatureFactory, the DOM KeyInfoFactory and one TransformService for each
 * transform or canonicalization URI in Constants. Each TransformService carries a DOM
 * MechanismType entry, so TransformService.getInstance(uri, "DOM", provider) can find it.
 */
package com.ibm.xml.crypto;

import com.ibm.xml.crypto.dsig.Constants;

import java.security.Provider;

/**
 * The JCA provider of the DOM XML Signature implementation: XMLSignatureFactory.DOM,
 * KeyInfoFactory.DOM and a TransformService for each transform.
 * Use: XMLSignatureFactory.getInstance("DOM", new XMLCryptoProvider()).
 */
public class XMLCryptoProvider extends Provider implements Constants {

    /**
     * Prefix for every registered class name; transform classes sit one package deeper, under
     * "transform.".
     */
    private static final String PKG = "com.ibm.xml.crypto.dsig.dom.";

    public XMLCryptoProvider() {
        super("XMLCrypto", "1.0", "DOM XML Signature provider (XMLSignatureFactory, KeyInfoFactory, TransformServices)");
        put("XMLSignatureFactory.DOM", PKG + "FactoryImpl");
        put("KeyInfoFactory.DOM", PKG + "KeyInfoFactoryImpl");
        transform(C14N, "C14nTransformer");
        transform(C14N_WITH_COMMENTS, "C14nWithCommentsTransformer");
        transform(EXC_C14N, "ExcC14nTransformer");
        transform(EXC_C14N_WITH_COMMENTS, "ExcC14nWithCommentsTransformer");
        transform(ENVELOPED, "EnvelopedTransformer");
        transform(XPATH, "XPathTransformer");
        transform(XPATH2, "XPath2Transformer");
        transform(XSLT, "XSLTTransformer");
    }

    /**
     * Registers cls as the TransformService for uri and records "DOM" as its MechanismType
     * attribute, which the JCA compares with the mechanism type asked for in a TransformService
     * lookup.
     */
    private void transform(String uri, String cls) {
        put("TransformService." + uri, PKG + "transform." + cls);
        put("TransformService." + uri + " MechanismType", "DOM");
    }
}
