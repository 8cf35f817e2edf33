/*
 * Implements the XSLT signature transform by running a stylesheet over the input octets and
 * returning the output bytes. The stylesheet comes either from an XSLTTransformParameterSpec given
 * to init, or from init(XMLStructure), which parses exactly one xsl:stylesheet child and then
 * delegates to the spec-based init, which stores the stylesheet node. marshalParams writes the
 * stylesheet back into a parent element. transform canonicalizes node-set input first, then
 * compiles a fresh Transformer from the shared, lazily created factory.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;

import javax.xml.XMLConstants;
import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XSLTTransformParameterSpec;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XSLT Transformation
 *
 */
public class XSLTTransformer extends TransformBase implements Constants
{
    /**
     * Created once on first use and shared by all instances; access goes through the synchronized
     * getFactory.
     */
    static TransformerFactory s_factory;

    static synchronized TransformerFactory getFactory()
    {
    	if(s_factory != null)
    		return s_factory;
    	TransformerFactory factory = TransformerFactory.newInstance();
    	try {
    		// Secure processing is enabled before the factory is published; if the implementation
    		// rejects the feature, the factory is never stored and the caller gets an
    		// IllegalStateException.
    		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
    	}
    	catch(TransformerConfigurationException e) {
    		throw new IllegalStateException(e);
    	}
    	s_factory = factory;
    	return s_factory;
    }

    /**
     * Stylesheet node taken from the spec in init; transform compiles it and relies on init having
     * run first.
     */
    private Node ssnode;

    public void init(TransformParameterSpec s) throws InvalidAlgorithmParameterException
    {
        if (s == null || !(s instanceof XSLTTransformParameterSpec)) {
        	throw new InvalidAlgorithmParameterException("Need an XSLTTransformParameterSpec instance");
        }
        spec = s;
        XSLTTransformParameterSpec xsltspec = (XSLTTransformParameterSpec) spec;
        // The stylesheet must be a DOMStructure, since the cast has no check; its node is kept
        // as-is, whether a Document or an element.
        ssnode = ((DOMStructure)xsltspec.getStylesheet()).getNode();
    }

    public void marshalParams(XMLStructure parent, XMLCryptoContext xcontext) throws MarshalException {
    	if (parent == null) {
    		throw new NullPointerException("XMLStructure must not be null.");
    	}
    	// The parent must wrap an Element; the stylesheet is appended under it.
    	Element el = (Element) ((DOMStructure) parent).getNode();
    	if (spec == null) {
    		throw new MarshalException("Invalid state: no param");
    	}

    	XSLTTransformParameterSpec xspec = (XSLTTransformParameterSpec) spec;
    	XMLStructure stylesheet = xspec.getStylesheet();
    	if(!(stylesheet instanceof DOMStructure)) {
    		throw new MarshalException("This XSLT Transform implementation only supports DOMStructure");
    	}
    	Node ssnode, temp = ((DOMStructure) stylesheet).getNode();
    	// A Document cannot be imported as a child, so its root element is used instead; for
    	// example, a parsed stylesheet document contributes its xsl:stylesheet element.
    	if (temp instanceof Document) {
    		ssnode = ((Document) temp).getDocumentElement();
    	}
    	else {
    		ssnode = temp;
    	}
    	// importNode with deep=true copies the whole stylesheet subtree into the parent's document
    	// before appending, leaving the spec's node untouched.
    	el.appendChild(el.getOwnerDocument().importNode(ssnode, true));
    }

    public void init(XMLStructure parent, XMLCryptoContext xcontext) throws InvalidAlgorithmParameterException
    {
    	if (parent == null) {
    		throw new NullPointerException("XMLStructure must not be null.");
    	}

    	Node node, ssElement=null;
        node=(Element)((DOMStructure)parent).getNode();

	   	try {
	   		for (Node child = DOMUtil.getFirstChild2(node); child != null; child = DOMUtil.getNextSibling2(child)) {
	   			// Nodes that Unmarshalling treats as ignorable are skipped; any other non-element
	   			// node is rejected below.
	   			if (Unmarshalling.isIgnorableNode(child)) {
	   				continue;
	   			}
	   			if (child.getNodeType() == Node.ELEMENT_NODE) {
	   				// Only an element named stylesheet in the XSL Transform namespace is accepted;
	   				// a second one, or any other element, ends parsing with an exception.
	   				if("http://www.w3.org/1999/XSL/Transform".equals(child.getNamespaceURI()) && "stylesheet".equals(child.getLocalName())) {
	   					if(ssElement != null) {
		   					throw new InvalidAlgorithmParameterException("<xsl:stylesheet> element is already processed.");
	   					}
	   					ssElement = child;
	   				}
	   				else {
	   					throw new InvalidAlgorithmParameterException("XSLT Transform does not support specified parameter element: " + child.getNodeName());
	   				}
	   			}
	   			else {
	   				throw new InvalidAlgorithmParameterException("XSLT Transform does not support specified node: " + child.getNodeName());
	   			}
	   		}
		}
		catch (MarshalException me) {
			// MarshalException from the DOM walk is rethrown as
			// InvalidAlgorithmParameterException, keeping only its message.
			throw new InvalidAlgorithmParameterException(me.getMessage());
		}

	  	// The found element is wrapped in a new spec and passed to the spec-based init, so both
	  	// init paths end with the same ssnode state.
	  	XSLTTransformParameterSpec spec = new XSLTTransformParameterSpec(new DOMStructure(ssElement));
	  	init(spec);
    }

    public Data transform(Data in, XMLCryptoContext xcontext) throws TransformException
    {
    	if (in == null) {
    		throw new NullPointerException("The Data parameter is null.");
    	}
    	ByteArrayOutputStream out;
    	try {
    		// Node-set input is first serialized by a canonicalization transform with no
    		// parameters, so the stylesheet always reads an octet stream.
    		if(in instanceof NodeSetData) {
	    		TransformService ts = new C14nTransformer();
	    		ts.init(null);
	    		in = ts.transform(in, xcontext);
	    	}
	    	// Remark: We need a Transformer for each transform() in order to stay threadsafe.
	        Transformer tr = getFactory().newTransformer(new DOMSource(ssnode));

	        out = new ByteArrayOutputStream();
	        // The input is cast to OctetStreamData; any other Data type fails the cast, and like
	        // every failure in this block it is wrapped in a TransformException.
	        tr.transform(
	        	new StreamSource(((OctetStreamData) in).getOctetStream()),
	            new StreamResult(out));
    	}
    	catch(Exception e) {
    		throw new TransformException(e);
    	}
    	// The result is the stylesheet output bytes collected in memory, returned as binary data.
    	return new BinaryData(out.toByteArray());
    }
}
