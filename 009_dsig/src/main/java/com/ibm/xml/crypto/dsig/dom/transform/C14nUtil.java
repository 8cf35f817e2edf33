package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * C14nUtil contains utilities that are used during the Canonical XML 
 * transformation.
 */
final class C14nUtil {
    
    //
    // Constants
    //
    
    // character replacements
    private static final int TEXT_TAB_SIZE = 0x40;
    private static final String[] textTab;

    private static final String RELATIVE_URI_MESSAGE = "Relative URI namespaces are not permitted.\n"
            + "http://www.w3.org/TR/2001/REC-xml-c14n-20010315#DataModel\n"
            + "<quote>\n"
            + "Note: This specification supports the recent XML plenary decision\n"
            + "to deprecate relative namespace URIs as follows: implementations\n"
            + "of XML canonicalization MUST report an operation failure on\n"
            + "documents containing relative namespace URIs. XML canonicalization\n"
            + "MUST NOT be implemented with an XML parser that converts relative\n"
            + "URIs to absolute URIs.\n"
            + "</quote>\n";
		
    static {
        // build string replacement array
        textTab = new String[TEXT_TAB_SIZE];
        textTab['\r'] = "&#xD;";
        textTab['&'] = "&amp;";
        textTab['<'] = "&lt;";
        textTab['>'] = "&gt;";
    }  
    
    // attribute character replacements
    private static final int ATTR_TAB_SIZE = 0x40;
    private static final String[] attrTab;
    static {
        // build string replacement array
        attrTab = new String[ATTR_TAB_SIZE];
        attrTab['\t'] = "&#x9;";
        attrTab['\n'] = "&#xA;";
        attrTab['\r'] = "&#xD;";
        attrTab['"'] = "&quot;";
        attrTab['&'] = "&amp;";
        attrTab['<'] = "&lt;";
    }

	// Fix table, indexed by char >> 11:
	//  0xD800-0xDFFF (surrogates) ==> +0x2000
	//  0xE000-0xFFFF              ==> -0x800
	// so that comparing fixed UTF-16 units follows code point order.
	private static final int fixTable[] =
	{
		0,              0,              0,              0,              0,              0,              0,              0,
		0,              0,              0,              0,				0,              0,              0,              0,
		0,              0,              0,              0,              0,              0,              0,              0,
		0,              0,              0,         0x2000,		   -0x800,       -0x800,       -0x800,		     -0x800,
	};
	
    //
    // Static methods
    //
   	
    /**
     * Serialize Text
     */
	static final void serializeText(String text, Writer wr) 
    throws IOException 
    {
    	int      len   = text.length();
    	int      start = -1;
		String   rep;
		for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            rep = (ch < TEXT_TAB_SIZE) ? textTab[ch] : null;
            if (rep != null) {
				if (start >= 0) {
					wr.write(text, start, i - start);
					start = -1;
				}
				wr.write(rep);
				continue; 
			}
			if (start < 0) {
				start = i;
			}
        }
		if (start >= 0) {
			wr.write(text, start, len - start);
		}
	}  
    
	/**
     * Serialize A PI Node
     */
	static final void serializePI(Node node, Writer wr) 
    throws IOException 
    {
        // decide if we preceed or follow the document element
        boolean preceeding = false;
        boolean following = false;
        if (node.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
            Node n = node;
            do {
                n = n.getPreviousSibling();
            } while (n != null && n.getNodeType() != Node.ELEMENT_NODE);
            if (n == null) {
                preceeding = true;
            } 
            else {
                following = true;
            }
        }

		ProcessingInstruction pi = (ProcessingInstruction) node;
        if (following) {
            wr.write("\n");
        }
		wr.write("<?");
		wr.write(pi.getTarget());
		if (pi.getData() != null && pi.getData().length() > 0) {
			wr.write(" ");
            // do the cr replacement...
			String data = pi.getData();
			int start   = 0;
			for (int index = 0; index < data.length(); index++) {
				 if (data.charAt(index) == '\r') {
                    if(index > start) {
			            wr.write(data, start, index - start);
                    }
                    wr.write("&#xD;");
                    start = index + 1;
                }				
			}
			// write the rest of it
			if (start < data.length()) {
		 		wr.write(data, start, data.length() - start);
			}			
		}
		wr.write("?>");
        if (preceeding) {
            wr.write("\n");
        }
	}
                                                   

	/**
     * Serialize a comment node
     */
	static final void serializeComment(Node node, Writer wr) 
    throws IOException 
    {
        // decide if we preceed or follow the document element
        boolean preceeding = false;
        boolean following = false;
        if (node.getParentNode().getNodeType() == Node.DOCUMENT_NODE) {
            Node n = node;
            do {
                n = n.getPreviousSibling();
            } while (n != null && n.getNodeType() != Node.ELEMENT_NODE);
            if (n == null) {
                preceeding = true;
            } 
            else {
                following = true;
            }
        }
        if (following) {
            wr.write("\n");
        }
		wr.write("<!--");	
		wr.write(node.getNodeValue());
		wr.write("-->");
        if (preceeding) {
            wr.write("\n");
        }
	}
    
    /**
	 * Serialize an attribute node
     */
	static final void serializeAttribute(Node attr, Writer wr, boolean checkURI) 
    throws IOException, XMLSignatureException
    {
        serializeAttribute(attr.getNodeName(), attr.getNodeValue(), wr, checkURI);
    }
	
    /**
     * Serialize an attribute
    */
	static final void serializeAttribute(String name, String value, Writer wr, boolean checkURI) 
    throws IOException, XMLSignatureException
    {
    	int  		len   = value.length();
		String		rep;
        int    		start = -1;
        boolean hasColon = false;
		
		wr.write(" ");
		wr.write(name);
		wr.write("=\"");
        
        for (int i = 0; i < len; i++) {
            char ch = value.charAt(i);
            rep = (ch < ATTR_TAB_SIZE) ? attrTab[ch] : null;
            if (rep != null) {
				if (start >= 0) {
					wr.write(value, start, i - start);
					start = -1;
				}
				wr.write(rep);
				continue;
			}
			if (start < 0) {
				start = i;
			}
			if (checkURI) { 
				/*
				 * according to C14n,  :'s and /'s have
				 * special meaning
				 */
				if (ch == ':') {
					hasColon = true;
				} 
                else if (ch == '/' && !hasColon) {
					throw new XMLSignatureException("Found a relative URI: " + name + "='" + value + "'\n" +
                                               RELATIVE_URI_MESSAGE);
				}
			}
        }

		if (start >= 0) {
			wr.write(value, start, len - start);
		}

		if (value.length() > 0 && checkURI) {
			if (!hasColon) {
				throw new XMLSignatureException("Found a relative URI: " + name + "='" + value + "'\n" +
                                           RELATIVE_URI_MESSAGE);
			}
		}
		wr.write("\"");
    }
    
	/**
	 * A simplified heap sort: orders indexMap so that the keys in pd
	 * are ascending.
	 */
	static void heapSort(int[] indexMap, String[] pd, int length) {
		int	i;

		for (i = length / 2; i >= 0; i--) {
			fall(indexMap, pd, length, i);
		}
		for (i = length - 1; i > 0; i--) {
			int temp	   = indexMap[0];
			indexMap[0]    = indexMap[i];
			indexMap[i]    = temp;
			fall(indexMap, pd, i, 0);
		}
	}


	private static void fall(int[] indexMap, String[] pd, int n, int i) {
		int j = 2 * i + 1;
		if (j < n) {
			if (j + 1 < n) {
				if (pd[indexMap[j]].compareTo(pd[indexMap[j + 1]]) < 0) {
					j = 2 * i + 2;
				}
			}
			if (compareInUCS(pd[indexMap[i]], pd[indexMap[j]]) < 0) {
				int temp	   = indexMap[i];
				indexMap[i]    = indexMap[j];
				indexMap[j]    = temp;
				fall(indexMap, pd, n, j);
			}
		}
	}
	
	/**
	 * Compares two strings in code point (UCS) order.
	 */
	private static final int compareInUCS(String s1, String s2) {
		int	   len1    = s1.length();
		int	   len2    = s2.length();
		int	   minlen  = (len1 < len2) ? len1 : len2;
		int    index1  = 0,
		       index2  = 0;
	
		while (minlen-- != 0) {
			int codeValue1	= (int) s1.charAt(index1++);
			codeValue1 += fixTable[codeValue1 >> 11];				
			int codeValue2	= (int) s2.charAt(index2++);
			codeValue2 += fixTable[codeValue2 >> 11];				
			if (codeValue1 == codeValue2) {
				continue;
			} 
            else {
				return codeValue1 - codeValue2;
			}
		}
		return len1 - len2;				
	}
    
    static class NodeListImpl implements NodeList {
        Vector vector = null;

        public NodeListImpl() { } 

        public NodeListImpl(int size) {
            vector = new Vector(size);
        } 

        public NodeListImpl(Iterator iter) {
            while (iter.hasNext()) {
                add((Node) iter.next());
            }
        }

        public void add(Node node) {
            if (vector == null) {
                vector = new Vector();
            }
            vector.addElement(node);
        }

        @Override
        public Node item(int index) {
            return vector == null || index < 0 || vector.size() <=index ? null :
            (Node)vector.elementAt(index);
        }

        @Override
        public int getLength() {
            return vector == null ? 0 : vector.size();
        }
    } 

    /**
     * This class contains imformation about attributes on an element.
     */
    static class Attributes {
        // The node that contains the attributes
        Node parent;
        // The attributes on this element
        Hashtable attributes;
        // Namespace attributes rendered on this element (exclusive only)
        Hashtable rendered;

        Attributes(Node node, Hashtable attrs) {
            parent = node;
            attributes = attrs;
            if (attributes == null) {
                attributes = new Hashtable();
            }
            rendered = null;
        } 

        boolean contains(String attrname) {
            return attributes.containsKey(attrname);
        }

        private boolean rendered(String attrname) {
            if (rendered == null) {
                return false;
            }
            return rendered.containsKey(attrname);
        }

        private void setRendered(String attrname, Attr a) {
            if (rendered == null) {
                rendered = new Hashtable();
            }
            rendered.put(attrname, a);
        }

	    /**
         * Serialize attributes based on inclusive C14N rules
         */
	    void serialize(Attributes parent, Writer wr) 
        throws IOException, XMLSignatureException
        {
            int attrLength = attributes.size();
            String[] sortedKeys = new String[attrLength];
            int[] indexMap = new int[attrLength];
            Attr[] attrArray = new Attr[attrLength];

            // sort attributes into C14N order
            Enumeration attrEnum = attributes.elements();
            for (int j = 0; j < attrLength; j++) {
                Attr attr = (Attr)attrEnum.nextElement();
                indexMap[j] = j;
                attrArray[j] = attr;
                sortedKeys[j] = createSortedString(attr, this.parent);
            }
            heapSort(indexMap, sortedKeys, attrLength);
			
            for (int j = 0; j < attrLength; j++) {
                Attr attr = attrArray[indexMap[j]];
                String attrName = attr.getNodeName();
                boolean checkURI = false;
				// filter out xmlns:xml (tricky tricky)
                if (attrName.equals("xmlns:xml")) { // ignore cases like xmlns:xml = 'blah'
                    continue;
                }
				else if (attrName.equals("xmlns") || attrName.startsWith("xmlns:")) {
					checkURI = true;
                    // ignore the attribute if it is a redeclaration. 
					if (parent != null && parent.contains(attrName)) {
						String pval = parent.get(attrName).getNodeValue();
						String val  = attr.getNodeValue();
						if (pval.equals(val)) {
							continue;
						}
					}
				}
				else if (attrName.startsWith("xml:")) {
					// xml:base, xml:space, xml:lang attributes will be rendered
				} 
				serializeAttribute(attr, wr, checkURI);
			}
        } 

        Enumeration e() {
            return attributes.elements();
        }

        Attr get(String name) {
            return (Attr)attributes.get(name);
        }

        private void  remove(String name) {
            Object attr = attributes.remove(name);
            if (attr == null) {
                System.err.println("Internal logic error: No attribute named " + name);
            }
        }

        private boolean usePrefix(String prefix) {
            if (prefix.length() == 0) {
                return false;
            }
            for (Enumeration e = e(); e.hasMoreElements(); ) {
                Attr attr = (Attr)e.nextElement();
                String p = attr.getPrefix();
                if (p != null && p.equals(prefix)) {
                    return true;
                }
            }
            return false;
        }		

        /**
         * True when the nearest output ancestor that rendered a default namespace gave it a
         * non-empty value.
         */
        static boolean defaultInOutput(Stack ancestors) {
            for (int i = ancestors.size() - 1; i >= 0; i--) {
                Attributes attrs = (Attributes)ancestors.elementAt(i);
                if (attrs != null && attrs.rendered("xmlns")) {
                    return attrs.get("xmlns").getNodeValue().length() > 0;
                }
            }
            return false;
        }

        /**
         * Records that xmlns="" was rendered on the element.
         */
        void undeclareDefault(Node el) {
            Attr a = el.getOwnerDocument().createAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns");
            attributes.put("xmlns", a);
            setRendered("xmlns", a);
        }

        // Navigate backward through the ancestors attributes looking for the name/value
        // pair in the rendered attributes. 
        private static boolean renderedInAncestors(Stack ancestors, String name, String ns) {
            if (ancestors == null || ancestors.isEmpty()) {
                return false;
            }
            for (int i = ancestors.size() - 1; i >= 0; i--) {
                Attributes attrs = (Attributes)ancestors.elementAt(i);
                if (attrs.rendered(name)) {
                    if (attrs.get(name).getNodeValue().equals(ns)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private boolean utilizedInNearest(Stack ancestors, Attr attr) {
            if (ancestors == null || ancestors.isEmpty()) {
                return false;
            }
            String prefix = attr.getName().equals("xmlns") ? "" : attr.getLocalName();
            for (int i = ancestors.size() - 1; i >= 0; i--) {
                Attributes ancestor = (Attributes)ancestors.elementAt(i);
                if (ancestor.parent == null) {
                    continue;
                }
                // the nearest ancestor using the prefix decides
                String eprefix = ancestor.parent.getPrefix();
                if (eprefix == null) {
                    eprefix = ""; // default ns
                }
                if (prefix.equals(eprefix) || ancestor.usePrefix(prefix)) {
                    if (ancestor.contains(attr.getNodeName())) {
                        if (ancestor.get(attr.getNodeName()).getNodeValue().equals(attr.getNodeValue())) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            return false;
        }

	    /**
         * Serialize attributes based on exclusive C14N rules
         */
    	void serialize(Stack ancestors, List prefixList, String elprefix, Writer wr) 
        throws IOException, XMLSignatureException 
        {	
            int attrLength = attributes.size();
            String[] sortedKeys = new String[attrLength];
            int[] indexMap = new int[attrLength];
            Attr[] attrArray = new Attr[attrLength];

            // sort attributes into C14N order
            Enumeration attrEnum = attributes.elements();
            for (int j = 0; j < attrLength; j++) {
                Attr attr = (Attr)attrEnum.nextElement();
                indexMap[j] = j;
                attrArray[j] = attr;
                sortedKeys[j] = createSortedString(attr, this.parent);
            }
            heapSort(indexMap, sortedKeys, attrLength);
			
            for (int j = 0; j < attrLength; j++) {
                Attr   attr = attrArray[indexMap[j]];
                String attrName = attr.getNodeName();
                boolean checkURI = false;
                // filter out xmlns:xml (tricky tricky)
                if (attrName.equals("xmlns:xml")) { // ignore cases like xmlns:xml = 'blah'
                    continue;
                }
				else if (!attrName.equals("xmlns") && !attrName.startsWith("xmlns:")) {
                    // xml:* and other attributes are rendered as they are
				} 
                else {
					// It is an xmlns attribute.
                    String prefix = attrName.equals("xmlns") ? "" : attrName.substring(6);
					checkURI  	= true;
                    if (prefixList != null && prefixList.contains((prefix.length() == 0) ? "#default" : prefix)) {
                        // it is in the prefix list. 
						// ignore the attribute if it is a redeclaration.
                        Attributes parent = null;
                        if (ancestors != null && !ancestors.isEmpty()) {
                            parent = (Attributes)ancestors.elementAt(ancestors.size() - 1);
                        }
                        if (parent != null && parent.contains(attrName)) {
                            String pval = parent.get(attrName).getNodeValue();
                            String val = attr.getNodeValue();
                            if (pval.equals(val)) {
                                continue;
                            }
                        }
                    } 
                    else {
                        if (elprefix != null) {	
                            // the element has a prefix, therefore attributes may be rendered

	                        // if the same prefix has been rendered and it has the same value, ignore this one,
                            // but only if the nearest ancestor using the prefix declares the same value
                            if (renderedInAncestors(ancestors, attrName, attr.getNodeValue())
                                    && utilizedInNearest(ancestors, attr)) {
                                continue;
                            }
                            // render if the prefix matches the element
				            else if (!elprefix.equals(prefix)) {
					            if (!usePrefix(prefix)) {
                                    // don't render if it is not in use...
					                continue;
                                }
				            }
                        }
                        else { // nothing to render
                            continue;
                        }
                    }				
                    setRendered(attrName, attr);
				}		
                serializeAttribute(attr, wr, checkURI);	
			}
        }

        @Override
        public String toString() {
    	    return "Attributes[#=" + attributes.size() + "]";
        }
    }	

	// 
	// A compound key string is created that sorts appropriately for C14N.
	// 	
	static String createSortedString(Attr attr, Node parent) {
	
		if (attr.getNodeType() != Node.ATTRIBUTE_NODE) {
			throw new IllegalArgumentException("Requires an Attr node.");
		}	
		
		String name = attr.getNodeName();
		// default ns always sorts first
		if (name.equals("xmlns")) {
			return "\u0000";
		}
		String prefix = attr.getPrefix();	
		if (prefix == null) {
			return "\u0001" + name;
		} 
		else if (prefix.equals("xmlns")) {
			return "\u0000" + attr.getLocalName();
		} 
		String uri = attr.getNamespaceURI();
		String ret;
		if (uri == null || uri.length() == 0) {
			ret = '\u0001' + name;
		} 
		else {
			ret = uri + '\u0001' + attr.getLocalName();
		}
		return ret; 
	}
      
    /**
     * Returns true if anc is me or one of its ancestors.
     */
    static boolean isAncestor(Object me, Node anc) {
        Node parent;
        if (me instanceof Attributes) {
            parent = ((Attributes)me).parent;
        } 
        else {
            parent = (Node)me;
        }

        while (true) {
            if (parent == anc) {
                return true;
            } 
            if (parent.getNodeType() == Node.ATTRIBUTE_NODE) {
                parent = ((Attr)parent).getOwnerElement();
            } 
            else {
                parent = parent.getParentNode();
            }
            if (parent == null) {
                break;
            } 
        }
        return false;
    } 

}
