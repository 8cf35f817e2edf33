/*
 * Holds the namespace URIs used for signature elements and namespace declarations, and the
 * transform and canonicalization URIs under which the provider registers its TransformServices;
 * classes that implement the interface use them unqualified.
 */
package com.ibm.xml.crypto.dsig;

/**
 * Namespace and algorithm URIs shared by the XML Signature classes.
 */
public interface Constants {

    /**
     * Namespace of the core signature elements such as Signature, SignedInfo and KeyInfo.
     */
    String NS_DSIG = "http://www.w3.org/2000/09/xmldsig#";
    /**
     * Namespace of the ECDSAKeyValue elements that Marshalling writes for EC public keys.
     */
    String NS_DSIG_MORE = "http://www.w3.org/2001/04/xmldsig-more#";
    /**
     * Namespace of xmlns attributes, needed when declarations are set with setAttributeNS.
     */
    String NS_XMLNS = "http://www.w3.org/2000/xmlns/";

    String C14N = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315";
    String C14N_WITH_COMMENTS = "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments";
    String EXC_C14N = "http://www.w3.org/2001/10/xml-exc-c14n#";
    String EXC_C14N_WITH_COMMENTS = "http://www.w3.org/2001/10/xml-exc-c14n#WithComments";
    String ENVELOPED = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
    String XPATH = "http://www.w3.org/TR/1999/REC-xpath-19991116";
    String XPATH2 = "http://www.w3.org/2002/06/xmldsig-filter2";
    String XSLT = "http://www.w3.org/TR/1999/REC-xslt-19991116";
}
