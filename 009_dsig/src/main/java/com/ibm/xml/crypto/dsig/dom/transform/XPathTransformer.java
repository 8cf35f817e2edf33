/*
 * Applies the XPath filtering transform to a DOM node-set. One XPath expression is compiled once
 * and evaluated with each input node as the context node, and a node is kept when the result
 * converts to boolean true. The spec comes from init(TransformParameterSpec) or from
 * init(XMLStructure), which parses the single ds:XPath parameter element and passes the resulting
 * spec to the first init; marshalParams writes that element back. transform needs the spec set and
 * uses the first element child of the inherited node field as the here() element and as the
 * default prefix scope.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Marshalling;
import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.security.InvalidAlgorithmParameterException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class implements the Transform service interface for XPath transform.
 *
 */
public class XPathTransformer extends TransformBase implements Constants {
	
	/**
	 * Constructs XPathTransform.
	 *
	 */
	public XPathTransformer() {
		// spec starts null so that marshalParams can report that no parameter was set.
		this.spec = null;
	}
	
	
	public void init(TransformParameterSpec spec)
		throws InvalidAlgorithmParameterException {
		// Only an XPathFilterParameterSpec is accepted; its content is not checked further.
		if ((spec == null) || (!(spec instanceof XPathFilterParameterSpec))) {
			throw new InvalidAlgorithmParameterException
	  	      ("Need an XPathFilterParameterSpec instance");
		}
		this.spec = spec;
	}
	
	public void marshalParams(XMLStructure parent, XMLCryptoContext xcontext)
		throws MarshalException {
		if (parent == null) {
			throw new NullPointerException("XMLStructure must not be null.");
		}
		Element el = (Element)((DOMStructure)parent).getNode();
		DOMCryptoContext dcontext = (DOMCryptoContext)xcontext;
		
		if (spec == null) {
			throw new MarshalException("Invalid state: no param");
		}
		XPathFilterParameterSpec xspec = (XPathFilterParameterSpec)spec;
		
		// Exactly one ds:XPath element is appended under the parent.
		el.appendChild(marshalXPath(dcontext, el.getOwnerDocument(), xspec));
	}
	
	/*
	 * Marshal XPath parameter.
	 */
	private Node marshalXPath(DOMCryptoContext dcontext, Document factory, XPathFilterParameterSpec spec)
		throws MarshalException {
		
		Map map = spec.getNamespaceMap();
		Element el;
		// A prefix is chosen only when the map has entries; a null or empty map goes to
		// Marshalling.createElement instead. For prefix ds the result is ds:XPath declared by
		// xmlns:ds, and an empty prefix gives XPath with a default xmlns declaration.
		if ((map != null) && (map.size() != 0)) { // prefix needed
			String prefix = TransformUtil.getAvailablePrefix(dcontext,
					"http://www.w3.org/2000/09/xmldsig#", "ds", map);
			String qname = (prefix.length() == 0) ? "XPath" : prefix + ":" + "XPath";
			el = factory.createElementNS("http://www.w3.org/2000/09/xmldsig#", qname);
            
            String nsQName = "xmlns";
            if (prefix.length() != 0) {
                nsQName = "xmlns:" + prefix;
            }
            el.setAttributeNS("http://www.w3.org/2000/xmlns/", nsQName, "http://www.w3.org/2000/09/xmldsig#");
            
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
            	prefix  = (String)iter.next();
            	nsQName = (prefix.length() == 0)? "xmlns" : "xmlns:" + prefix;
                el.setAttributeNS("http://www.w3.org/2000/xmlns/", nsQName, (String)map.get(prefix));
            }
		} else {
			el = Marshalling.createElement(dcontext, factory, "http://www.w3.org/2000/09/xmldsig#", "XPath", false);
		}
		el.appendChild(factory.createTextNode(spec.getXPath()));
		
		return el;
	}
	
	/**
	 * Init the transform with the parameters specified in the element.
	 * 
	 * @param parent
	 * @param xcontext
	 * 
	 * @throws InvalidAlgorithmParameterException
	 */
	public void init(XMLStructure parent, XMLCryptoContext xcontext)
		throws InvalidAlgorithmParameterException {
		if (parent == null) {
			throw new NullPointerException("XMLStructure must not be null.");
		}
		Node xpathElement = null;
		
		Node node;
		// A Document parent is accepted by stepping to its document element, whose children are
		// then scanned.
		if (((DOMStructure)parent).getNode() instanceof Document) {
			node = ((Document)((DOMStructure)parent).getNode()).getDocumentElement();
		} else {
			node = (Element)((DOMStructure)parent).getNode();
		}
		
		XPathFilterParameterSpec spec;
		try {
			for (Node child = DOMUtil.getFirstChild2(node); child != null;
				child = DOMUtil.getNextSibling2(child)) {
				
				if (Unmarshalling.isIgnorableNode(child)) {
					continue;
				}
				// Non-element children and elements other than ds:XPath get distinct messages, and
				// both abort init.
				if (child.getNodeType() != Node.ELEMENT_NODE) {
					throw new InvalidAlgorithmParameterException
						("XPath Filter does not support specified node: "+child.getNodeName());
				} else if ((!"http://www.w3.org/2000/09/xmldsig#".equals(child.getNamespaceURI())) ||
						   (!"XPath".equals(child.getLocalName()))) {

					throw new InvalidAlgorithmParameterException
						("XPath Filter does not support specified parameter element: "+child.getNodeName());
				}
				// A second ds:XPath element is rejected, so the spec holds the single expression
				// found.
				if (xpathElement != null) {
					throw new InvalidAlgorithmParameterException
						("<ds:XPath> element is already processed.");
				} else {
					xpathElement = child;
				}
				
			}
			// The spec takes the element's text and a prefix map built from the element.
			spec = new XPathFilterParameterSpec(
					Unmarshalling.getStringValue(xpathElement), TransformUtil.makePrefixMap(xpathElement));
		} catch (MarshalException me) {
			throw new InvalidAlgorithmParameterException(me.getMessage());
		}
		
		// Delegating to init(TransformParameterSpec) stores the spec the same way as programmatic
		// setup.
		init(spec);
	}
	
	
	/**
	 * Transform the node-set input with the XPath filter.
	 *
	 * @param in
	 * @param xccontext
	 * @return Data
	 * 
	 * @throws TransformException
	 */
	public Data transform(Data in, XMLCryptoContext xccontext)
		throws TransformException {
		if (in == null) {
			throw new NullPointerException("The Data parameter is null.");
		}
		NodeSetData nodeSet;
		try {
			nodeSet =  toNodeSet(in, xccontext);
		} catch (Exception ex) {
			throw new TransformException(ex);
		}
		Iterator iter = nodeSet.iterator();
		if (!iter.hasNext()) {
			return new NodeSetDataImpl(iter);
		}
		Node input= (Node)iter.next();
		Document doc = (input instanceof Document)?
				(Document)input : input.getOwnerDocument();
		// The same element serves as the here() node and, when the spec's map is empty, as the
		// source of prefix bindings.
		Node hereNode = DOMUtil.getFirstChildElement(node);
				
		XPathContext xcontext = XPathUtil.createContext(hereNode, (DOMCryptoContext)xccontext);
		
		XPathFilterParameterSpec xspec= (XPathFilterParameterSpec)spec;
		Map nscontext = xspec.getNamespaceMap();
		Object resolver;
		// A non-empty namespace map from the spec takes priority over the bindings in scope at
		// hereNode.
		if (nscontext.size() > 0) {
			resolver = new XPathUtil.MapPrefixResolver(nscontext);
		} else {
			resolver = new PrefixResolverDefault(hereNode);
		}
	
		List output = new LinkedList();
		
		try {
			// The expression is compiled once, outside the loop, and reused for every input node.
			XPath xpath = new XPath(xspec.getXPath(), null, 
					(PrefixResolver)resolver, org.apache.xpath.XPath.SELECT);
	
			// Each input node is the context node of its own evaluation, so a relative expression
			// tests that node. The loop is tested at the bottom because the first node was already
			// taken.
			while (true) {
				// eval against current input node
	            XObject xobj = xpath.execute(xcontext, input, (PrefixResolver)resolver);
	
	            // bool() applies XPath boolean conversion: a non-empty node-set, a non-zero number
	            // or a non-empty string keeps the node.
	            if (xobj.bool()) {
	            	// add the current node to the output set
	            	output.add(input);
	            }
	            
	            if (!iter.hasNext()) {
	            	break;
	            }
	            input = (Node)iter.next();
			}
		} catch (Exception e) {
			// Any evaluation failure aborts the whole transform and the partial output is
			// discarded.
			throw new TransformException(e);
		}
		// Kept nodes stay in input order.
		return new NodeSetDataImpl(new TransformUtil.ListIterator(output));
	}
}
