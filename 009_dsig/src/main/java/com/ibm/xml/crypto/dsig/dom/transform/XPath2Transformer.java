/*
 * Applies the XPath Filter 2.0 transform to a DOM node-set. Each configured expression is
 * evaluated once against the whole document, and each input node is kept or dropped by combining
 * those result lists through their intersect, subtract or union operations. The spec comes either
 * from init(TransformParameterSpec) or from init(XMLStructure), which parses xf:XPath child
 * elements, builds a spec and passes it to the first init; marshalParams writes the same list back
 * out as elements. transform needs the spec set, and it pairs each expression with the element at
 * the same position among the children of the inherited node field, as the here() node. A static
 * initializer registers here() with Xalan before any evaluation.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Marshalling;
import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.InvalidAlgorithmParameterException;
import java.util.ArrayList;
import java.util.Collections;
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
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

import org.apache.xml.utils.PrefixResolver;
import org.apache.xml.utils.PrefixResolverDefault;
import org.apache.xpath.Expression;
import org.apache.xpath.XPath;
import org.apache.xpath.XPathContext;
import org.apache.xpath.compiler.FunctionTable;
import org.apache.xpath.objects.XObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

/**
 * This class implements the Transform service interface for the XPath Filter 2.0 transform.
 * 
 */
public class XPath2Transformer extends TransformBase implements Constants {
	
	/**
	 * Constructs XPath2Transform.
	 *
	 */
	public XPath2Transformer() {
	}

	
	public void init(TransformParameterSpec spec)
		throws InvalidAlgorithmParameterException {
		if ((spec != null) && (spec instanceof XPathFilter2ParameterSpec)) {
			this.spec = spec;
			
		    XPathFilter2ParameterSpec xspec =
		    	(XPathFilter2ParameterSpec)this.spec;
		
		    // Rejects a spec whose XPath list is empty; null or any other spec type falls to the
		    // else branch.
		    if (xspec.getXPathList().size() <= 0) {
		    	throw new InvalidAlgorithmParameterException
		     		("XPathFilter2ParameterSpec must have one or more XPath.");
		     }
		} else {
			throw new InvalidAlgorithmParameterException
	  	      ("Need an XPathFilter2ParameterSpec instance");
		}
	}
	
	public void marshalParams(XMLStructure parent, XMLCryptoContext xcontext)
		throws MarshalException {
		if (parent == null) {
			throw new NullPointerException("XMLStructure must not be null.");
		}
		// The parent must be a DOMStructure wrapping an Element, otherwise the casts throw
		// ClassCastException.
		Element el = (Element)((DOMStructure)parent).getNode();
		
		if (spec == null) {
			throw new MarshalException("Invalid state: no param");
		}
		XPathFilter2ParameterSpec xspec = (XPathFilter2ParameterSpec)spec;
		
		// One XPath element is appended per list entry, in list order, which is also the order
		// transform applies the filters in.
		Iterator iter = xspec.getXPathList().iterator();
		while (iter.hasNext()) {
			Node xpathElement = marshalXPath2((DOMCryptoContext)xcontext, el.getOwnerDocument(),
					(XPathType)iter.next());
			el.appendChild(xpathElement);
		}
	}
	
	/*
	 * Marshal XPath2 parameter.
	 */
	private Node marshalXPath2(DOMCryptoContext dcontext, Document factory, XPathType xpath)
		throws MarshalException {
		
		Map map = xpath.getNamespaceMap();
		Element el;
		// With a namespace map, the prefix comes from TransformUtil.getAvailablePrefix, given xf
		// and the map, and the element declares the filter namespace plus every prefix in the map.
		if (map != null) {
			String prefix = TransformUtil.getAvailablePrefix(dcontext,
					"http://www.w3.org/2002/06/xmldsig-filter2", "xf", map);
			// An empty prefix yields an unprefixed XPath element with a default xmlns declaration;
			// for prefix xf the name is xf:XPath, declared by xmlns:xf.
			String qname = (prefix.length() == 0) ? "XPath" : prefix + ":" + "XPath";
			el = factory.createElementNS("http://www.w3.org/2002/06/xmldsig-filter2", qname);
            String nsQName = "xmlns";
            if (prefix.length() != 0) {
                nsQName = "xmlns:" + prefix;
            }
            el.setAttributeNS("http://www.w3.org/2000/xmlns/", nsQName,
            		"http://www.w3.org/2002/06/xmldsig-filter2");
            
            // An empty key in the map becomes a default xmlns declaration, which replaces the
            // value set just above when the element is unprefixed.
            Iterator iter = map.keySet().iterator();
            while (iter.hasNext()) {
            	prefix  = (String)iter.next();
            	nsQName = (prefix.length() == 0)? "xmlns" : "xmlns:" + prefix;
                el.setAttributeNS("http://www.w3.org/2000/xmlns/", nsQName, (String)map.get(prefix));
            }
		} else {
			el = Marshalling.createElement(dcontext, factory,
					"http://www.w3.org/2002/06/xmldsig-filter2", "XPath", true);
		}
		String strFilter;
		XPathType.Filter filter = xpath.getFilter();
		if (XPathType.Filter.INTERSECT.equals(filter)) {
			strFilter = "intersect";
		} else if (XPathType.Filter.SUBTRACT.equals(filter)) {
			strFilter = "subtract";
		} else if (XPathType.Filter.UNION.equals(filter)) {
			strFilter = "union";
		} else {
			throw new MarshalException
			    ("Internal Error: Unknown filter type: " + filter);
		}
		// The Filter attribute has no namespace and holds the lower-case operation name that
		// init(XMLStructure) parses back.
		el.setAttributeNS(null, "Filter", strFilter);
		el.appendChild(factory.createTextNode(xpath.getExpression()));
		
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
		List xpathList = null;
		List xpathElements = null;
		
		Element node = (Element)((DOMStructure)parent).getNode();
		
		try {
			// Unmarshalling.confirmEmpty is checked first, so an empty Transform element fails
			// with its own message.
			if (Unmarshalling.confirmEmpty(node)) {
				throw new InvalidAlgorithmParameterException
					("XPath2 Transform must have one  or more <xf:XPath> elements.");
			}
			for (Node child = DOMUtil.getFirstChild2(node); child != null;
				child = DOMUtil.getNextSibling2(child)) {
				
				if (Unmarshalling.isIgnorableNode(child)) {
					continue;
				}
				// Every non-ignorable child must be an xf:XPath element; anything else, a ds:XPath
				// element included, aborts the whole init.
				if ((child.getNodeType() != Node.ELEMENT_NODE) ||
					(!"http://www.w3.org/2002/06/xmldsig-filter2".equals(child.getNamespaceURI())) ||
					(!"XPath".equals(child.getLocalName()))) {
					
					throw new InvalidAlgorithmParameterException(
							"XPath2 transform does not support specified node: "+child.getNodeName());
				}
				
				// getAttribute returns an empty string when Filter is absent, which fails all
				// three comparisons and is reported as an unsupported filter type.
				String strFilter = ((Element)child).getAttribute("Filter");
				XPathType.Filter filter;
				if ("intersect".equals(strFilter)) {
					filter = XPathType.Filter.INTERSECT;
				} else if ("subtract".equals(strFilter)) {
					filter = XPathType.Filter.SUBTRACT;
				} else if ("union".equals(strFilter)) {
					filter = XPathType.Filter.UNION;
				} else {
				    throw new InvalidAlgorithmParameterException
				    	("XPath2 transform does not support the specified filter type: " + strFilter);
				}
				// Each XPathType keeps the child's text and a prefix map built from the child, in
				// document order.
				XPathType xpath = new XPathType
				(Unmarshalling.getStringValue(child), filter, TransformUtil.makePrefixMap(child));
				
				if (xpathList == null) {
					xpathList = new LinkedList();
				}
				xpathList.add(xpath);
				if (xpathElements == null) {
					xpathElements = new LinkedList();
				}
				xpathElements.add(child);
			}
		} catch (MarshalException me) {
			// MarshalException from the Unmarshalling helpers is rethrown as the checked type this
			// init declares, keeping only its message.
			throw new InvalidAlgorithmParameterException(me.getMessage());
		}
		
		// Delegating to init(TransformParameterSpec) applies the same non-empty check as
		// programmatic setup.
		TransformParameterSpec spec = new XPathFilter2ParameterSpec(xpathList);
		init(spec);
	}
	
	/**
	 * Transform the node-set input with the XPath filters.
	 *
	 * @param in
	 * @param xcontext
	 * @return Data
	 * 
	 * @throws TransformException
	 */
	public Data transform(Data in, XMLCryptoContext xcontext) throws TransformException {
		if (in == null) {
			throw new NullPointerException("The Data parameter is null.");
		}
		NodeSetData nodeSet;
		try {
			// Get the input as a node set.
			nodeSet = toNodeSet(in, xcontext);
		} catch (Exception ex) {
			throw new TransformException(ex);
		}
		
		Iterator iter = nodeSet.iterator();
		// An empty input yields an empty node-set built from the same exhausted iterator.
		if (!iter.hasNext()) {
			return new NodeSetDataImpl(iter);
		}
		Node input= (Node)iter.next();
		// The owner document of the first input node is the context every expression runs against;
		// a Document node stands for itself.
		Document doc = (input instanceof Document)?
				(Document)input : input.getOwnerDocument();

		XPathFilter2ParameterSpec xp2spec = (XPathFilter2ParameterSpec)spec;
		List xpaths = xp2spec.getXPathList();
		int xpathSize = xpaths.size();
		
		// A node list for every filter; the first one is the whole document as a union.
		List[] iterators = new List[xpathSize + 1];
		XPathType.Filter[] filters = new XPathType.Filter[xpathSize + 1];
		// Slot 0 pairs the document node with UNION, so every input has a union to start from,
		// whatever the configured filters are.
		iterators[0] = Collections.singletonList(doc);
		filters[0] = XPathType.Filter.UNION;
		
		Iterator xiter = xpaths.iterator();
		int i = 1;
		// hereNode moves to the next element in step with the XPath list, so expression i is
		// paired with the i-th element child; this assumes those children match the list one for
		// one.
		Node hereNode = DOMUtil.getFirstChildElement(node);
		while (xiter.hasNext()) {
			XPathType x = (XPathType)xiter.next();
			iterators[i] = eval(x, hereNode, doc, xcontext);
			filters[i] = x.getFilter();
			i++;
			hereNode = DOMUtil.getNextElement(hereNode);
		}
		
		// If an input node is contained in a union result and not removed
		// by a later filter, then put it into the output.
		List output = new LinkedList();
		while (true) {
			// Example with filters [UNION doc, INTERSECT A, SUBTRACT B]: j=0 matches a node under
			// doc; k=1 then drops it unless contain finds it in A's result, and k=2 drops it if
			// contain finds it in B's. A later UNION slot gives a dropped node another chance,
			// judged only by the filters after that slot.
			for (int j = 0; j < filters.length; j++) {
				if (filters[j] == XPathType.Filter.UNION) {
					if (contain(iterators[j], input)) {
						
						// see if a later intersect or subtract removes it
						boolean include = true;
						for (int k = j + 1; k < filters.length; k++) {
							// Later unions are skipped in this inner scan, since the outer loop
							// tests each of them as its own starting point.
							if (filters[k].equals(XPathType.Filter.UNION)) {
								continue;
							} else if (filters[k].equals(XPathType.Filter.INTERSECT)) {
								if (!contain(iterators[k], input)) {
									include = false;
									break;
								}
							} else if (filters[k].equals(XPathType.Filter.SUBTRACT)) {
								if (contain(iterators[k], input)) {
									include = false;
									break;
								}
							}
						}
						if (include) {
							output.add(input);
							// One passing union is enough, and stopping here keeps the node from
							// being added twice.
							break;
						}
					} 
				}
			}
			
			// The loop is tested at the bottom because the first node was already taken from the
			// iterator to find the document.
			if (!iter.hasNext()) {
				break;
			}
			input = (Node)iter.next();
		}
		
		// Only input nodes are added, in iteration order, so the output keeps the input order.
		return new NodeSetDataImpl(new TransformUtil.ListIterator(output));
	}
	
	/*
	 * See if the context list contains the input node, or an ancestor of
	 * it appears in the list. The latter will happen when there is a Union
	 * node-set previously introduced by element node.
	 */
	private static boolean contain(List list, Node n) {
		for (Iterator iter = list.iterator(); iter.hasNext(); ) {
			Node m = (Node)iter.next();
			// The identity test runs before the TransformUtil.isAncestorOrSelf call; the first hit
			// returns, and an empty list never matches.
			if (m == n || TransformUtil.isAncestorOrSelf(n, m)) {
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Evaluate the XPath against the document, return the results as a list. 
	 * The order of the list is in document order.
	 * 
	 * @param xp2
	 * @param xpathNode
	 * @param start
	 * @param xccontext
	 * @return List
	 * @throws TransformException
	 */
	private static List eval(XPathType xp2, Node xpathNode, 
			Document start, XMLCryptoContext xccontext)
		throws TransformException {
			
		XPathContext xcontext = XPathUtil.createContext(xpathNode, (DOMCryptoContext)xccontext);
		Map nscontext = xp2.getNamespaceMap();
		
		Object resolver;
		// Prefixes come from the XPathType's map when it has entries; otherwise they resolve
		// against the declarations in scope at the parameter element.
		if (nscontext.size() > 0) {
			resolver = new XPathUtil.MapPrefixResolver(nscontext);
		} else {
			resolver = new PrefixResolverDefault(xpathNode);
		}
			
		NodeIterator iter;
		try {
			// m_functionTable is null when fixupFunctionTable used the static install, and
			// otherwise is the instance it created.
			XPath xpath = new XPath(xp2.getExpression(), null, 
					(PrefixResolver)resolver, XPath.SELECT, null, m_functionTable);
															
			// The expression runs once, with the document as context node, so transform reuses
			// this result list for every input node.
			XObject xobj = xpath.execute(xcontext, start, (PrefixResolver)resolver);
			// A result that is not a node-set is an error; the XMLSignatureException thrown here
			// is wrapped in TransformException by the catch below.
			if (xobj.getType() != XObject.CLASS_NODESET) {
				throw new XMLSignatureException("The result of xpath evaluation for '" +
						xp2.getExpression() + "' is not a nodeset: " + xobj.getTypeString());
			}
			iter = xobj.nodeset();
		} catch (Exception e) {
			throw new TransformException(e);
		}
		
		List result = new ArrayList();
		Node n;
		// Draining the iterator into an ArrayList lets contain rescan the result once for each
		// input node.
		while ((n = iter.nextNode()) != null) {
			result.add(n);
		}
		return result;
	}
	
	/*
	 * Function table with the here() function installed; stays null
	 * when here() could be installed into the static function table.
	 * 
	 */
	private static FunctionTable m_functionTable = null;
	static {
		// The static block follows the field's null initializer, so the value set by
		// fixupFunctionTable stays; placing the block above that declaration would reset the table
		// to null.
		fixupFunctionTable();
	}
	
	/*
	 * Install the here() function, either into the static function table
	 * or into a new FunctionTable instance.
	 * 
	 */
	private static void fixupFunctionTable() {
		boolean installed = false;
		// see if the static installFunction(String, Expression) is available
		try {
			// The static installFunction(String, Expression) is looked up by reflection, so the
			// class links against a FunctionTable with either method shape; it is invoked only if
			// static, with a null target and a FuncHere instance.
			Class[] args = new Class[] {String.class, Expression.class};
			Method installFunction = FunctionTable.class.getMethod("installFunction", args);
			int modifier = installFunction.getModifiers();
			if ((modifier & Modifier.STATIC) != 0) {
				Object[] params = new Object[] {"here",  new XPathUtil.FuncHere()};
				installFunction.invoke(null, params);
				installed = true;
			}
		} catch (Throwable t) {
		}

		// Otherwise a private FunctionTable gets here() through the instance method that takes the
		// function's Class. Failures in either attempt are swallowed, so class loading never fails
		// for this reason, and here() may simply stay unregistered.
		if (!installed) {
			try {
				m_functionTable = new FunctionTable();
				Class[] args = new Class[] {String.class, Class.class};
				Method installFunction = FunctionTable.class.getMethod("installFunction", args);
				Object[] params = new Object[] {"here", XPathUtil.FuncHere.class};
				installFunction.invoke(m_functionTable, params);
				installed = true;
			} catch (Throwable t) {
			}
		}
	}
}
