package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This is an implementation of the DOM-based <code>URIDereferencer</code> interface.
 */
public class URIDereferencerImpl implements URIDereferencer {

	
	/**	
	 * Known IDattrs, the first dimension is the namespace, the second dimension is the localName, the third is the attr name.
	 * 
	 */
	private static final String[][] KNOWN_IDATTRS = {		
					{"http://www.w3.org/2000/09/xmldsig#", "*", "Id"},
					{"http://www.w3.org/2001/04/xmlenc#", "*", "Id"},
					{"urn:oasis:names:tc:SAML:1.0:assertion", "Assertion", "AssertionID"},
					{"urn:oasis:names:tc:SAML:1.0:protocol", "Request", "RequestID"},
					{"urn:oasis:names:tc:SAML:1.0:protocol", "Response", "ResponseID"},
					{"urn:oasis:names:tc:SAML:2.0:assertion", "Assertion", "ID"},
					{"urn:oasis:names:tc:SAML:2.0:protocol", "Response", "ID"},
					{"http://www.ebxml.org/BusinessProcess", "ProcessSpecification", "name"},
					{"http://www.ebxml.org/BusinessProcess", "*", "nameID"},
					{"http://www.w3.org/1999/xhtml", "*", "id"}
	};
	
	/**	
	 * 
	 * Global known IDattrs, the first dimension is the namespace, the second dimension is the attr name.
	 */
	private static final String[][] KNOWN_GLOBAL_IDATTRS = {		
					{"http://schemas.miberel.org/ws/2002/07/utility", "Id"},
					{"http://schemas.miberel.org/ws/2003/06/utility", "Id"},
					{"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id"},
					{"http://www.w3.org/XML/1998/namespace", "id"}
	};
	
	/**	
	 * 
	 * The standard IDnames.
	 */
	private static final String[] IDNAMES = {"id", "Id", "ID"};
	
	/** singleton instance */
	static URIDereferencer s_one;

	/**
	 * The factory method to get the singleton instance
	 */
	static synchronized URIDereferencer getInstance(){
		// The instance is created lazily under the class lock, so concurrent first calls get the
		// same object.
		if (s_one == null)
		    s_one = new URIDereferencerImpl();
		return s_one;
	}
	
	/**
	 * Constructor
	 */
	private URIDereferencerImpl() {			
	}
	
	/**
	 * 
	 * @param reference 
	 * @param context
	 * @return a <code>Data</code> of dereferenced data
	 * @throws URIReferenceException if the URIReference cannot be dereferenced
	 */
    public Data dereference(URIReference reference, XMLCryptoContext context) 
			throws URIReferenceException {
		
		// This is null when no canonicalization or transform is in progress, so every use below is
		// guarded.
		TransformContext tcontext = (TransformContext)context.get(TransformContext.class);
		
		////////////////////////////////////////////////////////
		// 1) Preparing
		
		String uriRef = reference.getURI();
		if(uriRef == null) throw new URIReferenceException(
			"Null URI is not supported by this implementation.  Implement your own URIDereferencer.");		

		
		// This will be useful, when resolving URI="".
		// (Validate context)  ownerDoc = the document containing Signature element.
		// (Sign context)      ownerDoc = the document which will sign a signature.
		
		Node node;
		// DOMSignContext is checked first. When signing, the starting node is the parent of the
		// Signature; when validating, it is the context node.
		if(context instanceof DOMSignContext) {
			node = ((DOMSignContext)context).getParent();
		}
		else if(context instanceof DOMValidateContext) {
			node = ((DOMValidateContext)context).getNode();
		}
		else {
			throw new URIReferenceException(
				"This URIDereferencer implementation requires DOMSignContext or DOMValidateContext: "
				+ context.getClass().getName());
		}
		
		// This reduces the node to its Document. A Document's own getOwnerDocument() is null,
		// which is why a Document is kept as is.
		if(node.getNodeType() != Node.DOCUMENT_NODE) {
			node = node.getOwnerDocument();
		}
		Document thisDoc = (Document)node;
		
		
		//The same-document reference of URI="" is evaluated specially
		//by URIDereferencer, so separate the URI into netfile and fragment.
		
		String uri;
		String id;
		
		// The split is made at the first '#'. "a.xml#x#y" gives uri "a.xml" and id "x#y"; "#x"
		// gives an empty uri and id "x"; "a.xml#" gives no id.
		int ind = uriRef.indexOf('#');
		if(ind >= 0) {
			uri = uriRef.substring(0, ind);
			id = uriRef.substring(ind + 1);
			
			// "uri#" -> "uri"
			if(id.length() == 0) {
				id = null; // !!!
			}
		}
		else {
			uri = uriRef;
			id = null; // !!!
		}
		
		
		// Determine the target document.
		// If uri is empty, then test document equality.
		// If not so (uri is valid), then load the referenced document.
		
		Document targetDoc;
		
		// An empty uri refers to the document holding the signature, and nothing is loaded.
		if(uri.length() > 0) {
			try {
				
				URL u;
				if(context.getBaseURI() != null) {
					// A relative uri is resolved against the base URI. Without a base URI the uri
					// must be absolute, or a MalformedURLException is raised and wrapped below.
					u = new URL(new URL(context.getBaseURI()), uri);
				}
				else {
					u = new URL(uri);
				}
				
                if(id == null) {
					// Without a fragment the whole resource is returned as an octet stream
                    URLConnection conn = u.openConnection();
                    conn.connect();

					InputStream stream = conn.getInputStream();
					// The stream is not closed here; it passes to the returned data.
					return new OctetStreamData(stream, u.toExternalForm(), conn.getContentType());
				}
				else {
					AlgorithmFactory factory = (reference instanceof URIReferenceImpl) ?
							((URIReferenceImpl)reference).getFactory() : AlgorithmFactory.getInstance();
					targetDoc = factory.parse(u.toExternalForm());
				}			
			}
			catch(Exception ex) {
				throw new URIReferenceException(ex);
			}
		}
		else {
			targetDoc = thisDoc;
		}
		
		
		// A reference without a fragment takes the whole document with flag false. xpointer(/)
		// takes it with flag true.
		if(id == null) {
			// disable optimization when mixing transforms
			if(tcontext != null)
                            tcontext.mightFixTree(targetDoc);
			return TransformUtil.toNodeSet(targetDoc, false);
		}
		
		
		// This implementation supports XPointer('id').
		// If 'id', then resolve separately without XPointer.
		if("xpointer(/)".equals(id)) {
			
			// disable optimization when mixing transforms
			if(tcontext != null) tcontext.mightFixTree(targetDoc);
			return TransformUtil.toNodeSet(targetDoc, true);
		}
		else if(id.startsWith("xpointer(")) {
			
			// Only xpointer(id('...')) is accepted; any other XPointer expression is rejected.
			String realId = getIdFromXPointer(id);
			if(realId != null) {
				id = realId;
			}
			else {
				throw new URIReferenceException(
					"No support for specified XPointer expression: '" + id + "'");
			}
			
			// This cast holds, because both context types accepted above extend DOMCryptoContext.
			Element targetNode = resolveId((DOMCryptoContext)context, thisDoc, targetDoc, id);
			if(targetNode == null) {
				throw new URIReferenceException(
					"Can't resolve ID: '" + id + "' in '" + uri + "'");
			}
			// disable optimization when mixing transforms
			if(tcontext != null) tcontext.mightFixTree(targetNode);
			return TransformUtil.toNodeSet(targetNode, true);
		}
		
		Element targetNode = resolveId((DOMCryptoContext)context, thisDoc, targetDoc, id);
		if(targetNode == null) {
			throw new URIReferenceException(
				"Can't resolve ID: '" + id + "' in '" + uri + "'");
		}
		
		// disable optimization when mixing transforms
		if(tcontext != null) tcontext.mightFixTree(targetNode);
		return TransformUtil.toNodeSet(targetNode, false);
    }
    
    /**
     * Resolves an ID to an element.
     * For the same document, IDs registered in the context are tried first,
     * then the document's own ID lookup, then a syntactic search of the tree.
     * 
     * @return null if no element has the ID.
     */
    public static Element resolveId(DOMCryptoContext idMap, Document thisDoc, Document doc, String id) {
    	
    	// IDs registered in the context apply only to the same document.
    	if(doc == thisDoc && idMap != null) {
    	    // IDs registered in the context are trusted only for the document that holds the
    	    // signature.
    	    Element el = idMap.getElementById(id);
    	    if(el != null) return el;
    	}
    	
    	Element el = doc.getElementById(id);
        if(el != null) return el;
        
        // If neither lookup finds the ID, a syntactic search of the whole tree is the last resort.
        return traverseElement(doc.getDocumentElement(), id);
    }
    
    /*
     * Finds the element whose ID attribute equals the given id, depth first.
     */
    public static Element traverseElement(Element el, String id) {
    	
    	// The search is pre-order, so the first match in document order wins. The recursion goes
    	// as deep as the element tree.
    	if(id.equals(getIdAttributeValue(el))) {
    		return el;
    	}
    	
    	// depth first search
    	
    	for(Node child = DOMUtil.getFirstChild2(el); child != null; child = DOMUtil.getNextSibling2(child)) {
    		if(child.getNodeType() != Node.ELEMENT_NODE) continue;
    		
    		Element elem = traverseElement((Element)child, id);
    		if(elem != null) return elem;
    	}
    	
    	return null;
    }
    
  
    /**
     * This is a hardcoded static method to
     * determine the IdAttribute of given Element using only syntax.
     * 
     * 1) Look for dsig, enc, saml, ebxml and xhtml known IdAttributes.
     * 2) Look for namespaced global IdAttributes, such as xml:id.
     * 3) Then, the fallback qualified name is "@id" or "@Id" or "@ID". 
     * 
     * @return null if not determined.
     */
    public static String getIdAttributeValue(Element el) {
    	
    	// 1)
    	String ns = el.getNamespaceURI();
    	String local = el.getLocalName();
    	
    	// Table order gives the priority. A "*" entry matches any local name. An element with no
    	// namespace has a null ns and matches no entry.
    	for(int i = 0; i < KNOWN_IDATTRS.length; i++) {
    		if(KNOWN_IDATTRS[i][0].equals(ns) &&
    			("*".equals(KNOWN_IDATTRS[i][1]) || KNOWN_IDATTRS[i][1].equals(local)) &&
    			el.hasAttribute(KNOWN_IDATTRS[i][2])) {
    			Attr a = el.getAttributeNode(KNOWN_IDATTRS[i][2]);
    			if(a != null)
    				return a.getNodeValue();
    		}
    	}
    	
    	// 2)
    	for(int i = 0; i < KNOWN_GLOBAL_IDATTRS.length; i++) {
    		// Global attributes are matched by namespace and local name, whatever prefix they
    		// carry.
    		Attr a = el.getAttributeNodeNS(KNOWN_GLOBAL_IDATTRS[i][0], KNOWN_GLOBAL_IDATTRS[i][1]);
    		if(a != null)
    			return a.getNodeValue();
    	}
    	
    	// 3)
    	for(int i = 0; i < IDNAMES.length; i++) {
    		// These names are matched as given, in the order id, Id, ID. A prefixed attribute such
    		// as "p:id" does not match.
    		Attr a = el.getAttributeNode(IDNAMES[i]);
    		if(a != null)
    			return a.getNodeValue();
    	}
    	
    	return null;
    }

	/**
	 * 
	 * <p><b>Syntax</b>
	 * <ul>
	 * <li>xpointer(id('id'))
	 * <li>xpointer(id("id"))
	 * </ul>
	 * <p>The space between 'id' and '(' is not allowed.
	 * <p>Whitespace around the content of the parentheses is ignored.
	 * <p>Single quote and double quote must match.
	 * <p>If no match, returns null.
	 * @param xpointer
	 * @return id string
	 */
	private static String getIdFromXPointer(String xpointer) {
		
		if(!xpointer.endsWith(")")) return null;
		
		// Example: "xpointer( id('abc') )" becomes "id('abc')", then "'abc'", then "abc".
		xpointer = xpointer.substring("xpointer(".length(), xpointer.length() - 1).trim();
		
		if(!(xpointer.startsWith("id(") && xpointer.endsWith(")"))) return null;
		
		xpointer = xpointer.substring("id(".length(), xpointer.length() - 1).trim();
		
		// Three characters is the shortest quoted value, such as 'a'. An empty '' is rejected.
		if(xpointer.length() < 3) return null;
		
		char first = xpointer.charAt(0);
		char last = xpointer.charAt(xpointer.length() - 1);

		if(!((first == '\"' || first == '\'') && first == last)) return null;
		
		return xpointer.substring(1, xpointer.length() - 1);
	}
	
}
