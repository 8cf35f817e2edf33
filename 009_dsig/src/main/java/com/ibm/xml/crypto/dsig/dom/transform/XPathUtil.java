/*
 * Adapts Xalan XPath evaluation for XML signature transforms so that id() lookups and the here()
 * function see the signature's context. createContext builds an Owner holding the here node, its
 * owner document and the crypto context, and installs it as the owner object of an
 * XPathContextWithIR. That context wraps every DTM it hands out in a DtmWithIR sharing the same
 * Owner, so getElementById first tries URIDereferencerImpl.resolveId and only then the wrapped
 * tree. FuncHere reads the same Owner back from the context to return the here node, and DtmProxy
 * forwards all other DTM calls to whatever tree setDTM installed.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.URIDereferencerImpl;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.apache.xml.dtm.DTM;
import org.apache.xml.dtm.DTMAxisIterator;
import org.apache.xml.dtm.DTMAxisTraverser;
import org.apache.xml.dtm.DTMManager;
import org.apache.xml.dtm.DTMWSFilter;
import org.apache.xml.dtm.ref.dom2dtm.DOM2DTM;
import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.XMLString;
import org.apache.xpath.XPathContext;
import org.apache.xpath.functions.Function;
import org.apache.xpath.functions.WrongNumberArgsException;
import org.apache.xpath.objects.XNodeSetForDOM;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;

class XPathUtil {

	private XPathUtil() {
	}

	/*
	 * Namespace MAP -> PrefixResolver
	 */
	static class MapPrefixResolver implements PrefixResolver
	{
		/**
		 * Keys are prefixes and values are namespace URIs; an unknown prefix yields null from
		 * Map.get, and a non-String value fails the String cast with ClassCastException.
		 */
		Map map;

		MapPrefixResolver(Map m) {
			map = m;
		}

		public String getNamespaceForPrefix(String prefix)
		{
			return (String) map.get(prefix);
		}

		/**
		 * The context node is ignored, so resolution does not depend on where in the tree the
		 * expression is evaluated; both overloads do the same map lookup.
		 */
		public String getNamespaceForPrefix(String prefix, Node context)
		{
			return (String) map.get(prefix);
		}

		public String getBaseIdentifier()
		{
			// No base identifier is supplied, so relative URIs get no base from this resolver.
			return null;
		}

		public boolean handlesNullPrefixes()
		{
			// Returning false tells Xalan this resolver does not resolve the null (default) prefix
			// itself.
			return false;
		}
	}

	/**
	 * Shared state for one evaluation, used as the XPathContext owner object and given to every
	 * DtmWithIR, which reads idMap and signatureDocument; FuncHere reads hereNode.
	 */
	static class Owner {
		public Node hereNode;
		public Document signatureDocument;
		public DOMCryptoContext idMap;

		Owner(Node h, DOMCryptoContext dcontext) {
			hereNode = h;
			// The signature document is derived from the here node, so h must be non-null or
			// getOwnerDocument throws NullPointerException.
			signatureDocument = h.getOwnerDocument();
			idMap = dcontext;
		}
	}

	/*
	 * IR=ID RESOLVER override Dtm
	 */
	static class DtmWithIR extends DtmProxy {
		/**
		 * When null, getElementById skips signature-aware resolution and behaves like the plain
		 * proxy.
		 */
		Owner context;

		public DtmWithIR(Owner o) {
			context = o;
		}

		public int getElementById(String elementId)
		{
			if (context != null) {
				// Turns the wrapped DTM's document handle back into a DOM Document; the cast
				// assumes the tree is DOM-backed.
				Document doc = (Document) dtm.getNode(dtm.getDocument());
				// Resolution runs against the crypto context's registered ids and the signature
				// document before the tree's own id index is consulted.
				Element el = URIDereferencerImpl.resolveId(context.idMap, context.signatureDocument, doc, elementId);
				if (el != null) {
					// A DOM element must be mapped back to a handle of the wrapped tree, which
					// requires the DOM2DTM cast.
					return ((DOM2DTM) dtm).getHandleOfNode(el);
				}
			}
			// Reached when there is no Owner or resolveId found nothing; the wrapped DTM's own
			// lookup then decides.
			return super.getElementById(elementId);
		}
	}

	/*
	 * Xalan specific
	 */

	static XPathContext createContext(Node h, DOMCryptoContext dcontext) {
		// The same Owner becomes both the context's owner object and the proxies' context, which
		// is how FuncHere and DtmWithIR see the same here node and id map.
		return new XPathContextWithIR(new Owner(h, dcontext));
	}

	/**
	 * XPathContext override
	 */
	static class XPathContextWithIR extends XPathContext
	{
	    /**
	     * Holds the owner for the proxies; each getDTM call returns a new proxy for the requested
	     * tree, so a DTM reference obtained earlier keeps its own tree.
	     */
	    DtmWithIR dtm; // per context Dtm

	    public XPathContextWithIR(Owner owner)
	    {
	    	 super(owner);
    		 // Only this instance's context field is read afterwards, in both getDTM overloads;
    		 // its own wrapped DTM is never set here.
    		 dtm = new DtmWithIR(owner);
	    }

	    /**
	     * Return the DTM for this current tree.
	     */
	    public DTM getDTM(int nodeHandle)
	    {
	    	// Wrapping each tree in its own proxy makes every tree seen by XPath go through the
	    	// ID-resolving override.
	    	DtmWithIR d = new DtmWithIR(dtm.context);
	    	// super.getDTM locates the real tree for the handle; the fresh proxy shares the Owner,
	    	// so two calls for different handles return independent proxies.
	    	d.setDTM(super.getDTM(nodeHandle));
	    	return d;
	    }

	    /**
	     * Get a DTM for a specific source.
	     */
	    public DTM getDTM(Source source,
	                      boolean unique,
	                      DTMWSFilter wsfilter,
	                      boolean incremental,
	                      boolean doIndexing) {
	    	// The real DTM is built by the superclass with all flags passed through unchanged;
	    	// only the returned object is replaced by a proxy.
	    	DTM d = super.getDTM(source, unique, wsfilter, incremental, doIndexing);
	    	DtmWithIR p = new DtmWithIR(dtm.context);
	    	p.setDTM(d);
	    	return p;
	    }
	}

	public static class FuncHere extends Function
	{
	    public XObject execute(XPathContext xcontext) throws TransformerException
	    {
	    	try {
	    		// The owner object must be an Owner, as set by createContext; any other owner
	    		// makes the cast fail, which is reported as a TransformerException prefixed with
	    		// "here(): ".
	    		Owner o = (Owner) xcontext.getOwnerObject();
	    		// The result is a node set holding exactly the here node, built in the current
	    		// XPath context.
	    		return new XNodeSetForDOM(o.hereNode, xcontext);
	    	}
	    	catch(Exception ex) {
	    		throw new TransformerException("here(): "+ex.getMessage());
	    	}
	    }

	    public void checkNumberArgs(int argc) throws WrongNumberArgsException
	    {
	      // Any argument count other than zero is rejected when the expression is compiled.
	      if (argc != 0)
	        throw new WrongNumberArgsException("here() requires no parameter.");
	    }

	    /**
	     * With no argument expressions there are no variable references to fix up, so nothing is
	     * done.
	     */
	    public void fixupVariables( @SuppressWarnings("rawtypes") Vector vars, int globalsSize ) {}
	}

	/**
	 * Forwards every DTM method to the wrapped tree so subclasses can override only what they
	 * change; dtm is null until setDTM, and any forwarded call before that throws
	 * NullPointerException.
	 */
	public static class DtmProxy implements DTM
	{
	    DTM dtm;

	    void setDTM(DTM d) {
	    	dtm = d;
	    }

		@Override
		public void appendChild(int arg0, boolean arg1, boolean arg2) {
			dtm.appendChild(arg0, arg1, arg2);
		}

		@Override
		public void appendTextChild(String arg0) {
			dtm.appendTextChild(arg0);
		}

		@Override
		public void dispatchCharactersEvents(int arg0, ContentHandler arg1, boolean arg2) throws SAXException {
			dtm.dispatchCharactersEvents(arg0, arg1, arg2);
		}

		@Override
		public void dispatchToEvents(int arg0, ContentHandler arg1) throws SAXException {
			dtm.dispatchToEvents(arg0, arg1);
		}

		@Override
		public void documentRegistration() {
			dtm.documentRegistration();
		}

		@Override
		public void documentRelease() {
			dtm.documentRelease();
		}

		@Override
		public int getAttributeNode(int arg0, String arg1, String arg2) {
			return dtm.getAttributeNode(arg0, arg1, arg2);
		}

		@Override
		public DTMAxisIterator getAxisIterator(int arg0) {
			return dtm.getAxisIterator(arg0);
		}

		@Override
		public DTMAxisTraverser getAxisTraverser(int arg0) {
			return dtm.getAxisTraverser(arg0);
		}

		@Override
		public ContentHandler getContentHandler() {
			return dtm.getContentHandler();
		}

		@Override
		public DeclHandler getDeclHandler() {
			return dtm.getDeclHandler();
		}

		@Override
		public int getDocument() {
			return dtm.getDocument();
		}

		@Override
		public boolean getDocumentAllDeclarationsProcessed() {
			return dtm.getDocumentAllDeclarationsProcessed();
		}

		@Override
		public String getDocumentBaseURI() {
			return dtm.getDocumentBaseURI();
		}

		@Override
		public String getDocumentEncoding(int nodeHandle) {
			return dtm.getDocumentEncoding(nodeHandle);
		}

		@Override
		public int getDocumentRoot(int nodeHandle) {
			return dtm.getDocumentRoot(nodeHandle);
		}

		@Override
		public String getDocumentStandalone(int nodeHandle) {
			return dtm.getDocumentStandalone(nodeHandle);
		}

		@Override
		public String getDocumentSystemIdentifier(int nodeHandle) {
			return dtm.getDocumentSystemIdentifier(nodeHandle);
		}

		@Override
		public String getDocumentTypeDeclarationPublicIdentifier() {
			return dtm.getDocumentTypeDeclarationPublicIdentifier();
		}

		@Override
		public String getDocumentTypeDeclarationSystemIdentifier() {
			return dtm.getDocumentTypeDeclarationSystemIdentifier();
		}

		@Override
		public String getDocumentVersion(int documentHandle) {
			return dtm.getDocumentVersion(documentHandle);
		}

		@Override
		public DTDHandler getDTDHandler() {
			return dtm.getDTDHandler();
		}

		@Override
		public int getElementById(String elementId) {
			// DtmWithIR overrides this and reaches it through super as its fallback.
			return dtm.getElementById(elementId);
		}

		@Override
		public EntityResolver getEntityResolver() {
			return dtm.getEntityResolver();
		}

		@Override
		public ErrorHandler getErrorHandler() {
			return dtm.getErrorHandler();
		}

		@Override
		public int getExpandedTypeID(int nodeHandle) {
			return dtm.getExpandedTypeID(nodeHandle);
		}

		@Override
		public int getExpandedTypeID(String namespace, String localName, int type) {
			return dtm.getExpandedTypeID(namespace, localName, type);
		}

		@Override
		public int getFirstAttribute(int nodeHandle) {
			return dtm.getFirstAttribute(nodeHandle);
		}

		@Override
		public int getFirstChild(int nodeHandle) {
			return dtm.getFirstChild(nodeHandle);
		}

		@Override
		public int getFirstNamespaceNode(int nodeHandle, boolean inScope) {
			return dtm.getFirstNamespaceNode(nodeHandle, inScope);
		}

		@Override
		public int getLastChild(int nodeHandle) {
			return dtm.getLastChild(nodeHandle);
		}

		@Override
		public short getLevel(int nodeHandle) {
			return dtm.getLevel(nodeHandle);
		}

		@Override
		public LexicalHandler getLexicalHandler() {
			return dtm.getLexicalHandler();
		}

		@Override
		public String getLocalName(int nodeHandle) {
			return dtm.getLocalName(nodeHandle);
		}

		@Override
		public String getLocalNameFromExpandedNameID(int ExpandedNameID) {
			return dtm.getLocalNameFromExpandedNameID(ExpandedNameID);
		}

		@Override
		public String getNamespaceFromExpandedNameID(int ExpandedNameID) {
			return dtm.getNamespaceFromExpandedNameID(ExpandedNameID);
		}

		@Override
		public String getNamespaceURI(int nodeHandle) {
			return dtm.getNamespaceURI(nodeHandle);
		}

		@Override
		public int getNextAttribute(int nodeHandle) {
			return dtm.getNextAttribute(nodeHandle);
		}

		@Override
		public int getNextNamespaceNode(int baseHandle, int namespaceHandle, boolean inScope) {
			return dtm.getNextNamespaceNode(baseHandle, namespaceHandle, inScope);
		}

		@Override
		public int getNextSibling(int nodeHandle) {
			return dtm.getNextSibling(nodeHandle);
		}

		@Override
		public Node getNode(int nodeHandle) {
			return dtm.getNode(nodeHandle);
		}

		@Override
		public String getNodeName(int nodeHandle) {
			return dtm.getNodeName(nodeHandle);
		}

		@Override
		public String getNodeNameX(int nodeHandle) {
			return dtm.getNodeNameX(nodeHandle);
		}

		@Override
		public short getNodeType(int nodeHandle) {
			return dtm.getNodeType(nodeHandle);
		}

		@Override
		public String getNodeValue(int nodeHandle) {
			return dtm.getNodeValue(nodeHandle);
		}

		@Override
		public int getOwnerDocument(int nodeHandle) {
			return dtm.getOwnerDocument(nodeHandle);
		}

		@Override
		public int getParent(int nodeHandle) {
			return dtm.getParent(nodeHandle);
		}

		@Override
		public String getPrefix(int nodeHandle) {
			return dtm.getPrefix(nodeHandle);
		}

		@Override
		public int getPreviousSibling(int nodeHandle) {
			return dtm.getPreviousSibling(nodeHandle);
		}

		@Override
		public SourceLocator getSourceLocatorFor(int node) {
			return dtm.getSourceLocatorFor(node);
		}

		@Override
		public XMLString getStringValue(int nodeHandle) {
			return dtm.getStringValue(nodeHandle);
		}

		@Override
		public char[] getStringValueChunk(int nodeHandle, int chunkIndex, int[] startAndLen) {
			return dtm.getStringValueChunk(nodeHandle, chunkIndex, startAndLen);
		}

		@Override
		public int getStringValueChunkCount(int nodeHandle) {
			return dtm.getStringValueChunkCount(nodeHandle);
		}

		@Override
		public DTMAxisIterator getTypedAxisIterator(int axis, int type) {
			return dtm.getTypedAxisIterator(axis, type);
		}

		@Override
		public String getUnparsedEntityURI(String name) {
			return dtm.getUnparsedEntityURI(name);
		}

		@Override
		public boolean hasChildNodes(int nodeHandle) {
			return dtm.hasChildNodes(nodeHandle);
		}

		@Override
		public boolean isAttributeSpecified(int attributeHandle) {
			return dtm.isAttributeSpecified(attributeHandle);
		}

		@Override
		public boolean isCharacterElementContentWhitespace(int nodeHandle) {
			return dtm.isCharacterElementContentWhitespace(nodeHandle);
		}

		@Override
		public boolean isDocumentAllDeclarationsProcessed(int documentHandle) {
			return dtm.isDocumentAllDeclarationsProcessed(documentHandle);
		}

		@Override
		public boolean isNodeAfter(int firstNodeHandle, int secondNodeHandle) {
			return dtm.isNodeAfter(firstNodeHandle, secondNodeHandle);
		}

		@Override
		public boolean isSupported(String feature, String version) {
			return dtm.isSupported(feature, version);
		}

		@Override
		public boolean needsTwoThreads() {
			return dtm.needsTwoThreads();
		}

		@Override
		public void setDocumentBaseURI(String baseURI) {
			dtm.setDocumentBaseURI(baseURI);
		}

		@Override
		public void setFeature(String featureId, boolean state) {
			dtm.setFeature(featureId, state);
		}

		@Override
		public void setProperty(String property, Object value) {
			dtm.setProperty(property, value);
		}

		@Override
		public boolean supportsPreStripping() {
			return dtm.supportsPreStripping();
		}

	    // Invoked reflectively; failures are silently ignored.
	    public void migrateTo(DTMManager manager) {
	        Class cl = dtm.getClass();
	        try {
				// getMethod finds only a public migrateTo(DTMManager) on the wrapped object's
				// runtime class or its supertypes; if none exists, the exception is swallowed and
				// the call does nothing.
				Method migrateTo = cl.getMethod("migrateTo", new Class[] {DTMManager.class});
				migrateTo.invoke(dtm, new Object[] {manager});
			} catch (Exception e) {
			}
	    }
	}
}
