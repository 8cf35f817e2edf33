/*
 * Static helpers for DOM-based signature transforms. toNodeSet wraps a node in a TreeNodeSetData
 * that is expanded only when iterated. initializeDecls, putDecls and makePrefixMap work out
 * in-scope namespace declarations by walking parent links: the first two key by full attribute
 * name and the third by bare prefix. fixTree copies every inherited declaration onto each element
 * as a real attribute and returns those attributes, so cleanTree must later be given that same
 * Vector to detach them again. The other helpers run a Transform into a stream, choose a free
 * prefix, iterate lists read-only, test ancestry and print nodes to System.err.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

public class TransformUtil {
  private TransformUtil() {}

  /**
   * A Document without a root element is rejected here. Otherwise the set covers the whole subtree
   * of node with nothing omitted (null), and is only expanded when first iterated.
   */
  public static NodeSetData toNodeSet(Node node, boolean withComments) throws URIReferenceException {
    // Check document having root element.
    if (node.getNodeType() == Node.DOCUMENT_NODE &&
        ((Document)node).getDocumentElement() == null) {
      throw new URIReferenceException("Invalid document: no root element.");
    }
    return new TreeNodeSetData(node, withComments, null);
  }

  // Initialize namespace declaration mapping.
  static final Map initializeDecls(Node node) {
    // Keys are full attribute names such as "xmlns:ds" or "xmlns", and values are the namespace
    // URIs exactly as written.
    Map decls = new HashMap();

    // Walks from node up to the root, and only the first binding seen for a name is kept, so the
    // nearest declaration wins. For example, if the child has xmlns:a="u1" and the parent has
    // xmlns:a="u2", the map holds u1.
    while (node != null) {
      NamedNodeMap attrs = node.getAttributes();
      int length = attrs == null ? 0 : attrs.getLength();
      for (int i = 0; i < length; i++) {
        Node a = attrs.item(i);
        String name = a.getNodeName();
        // The prefix ( "xmlns:" | qname ) MUST be added, and the namespace
        // URIs are the URI values associated with the prefixes without change.
        if ((name.startsWith("xmlns:") || name.equals("xmlns")) &&
            (!decls.containsKey(name))) {
          decls.put(name, a.getNodeValue());
        }
      }
      // find all namespaces visible from this node.
      node = node.getParentNode();
    }
    // remove the default namespace with ""
    if (decls.containsKey("xmlns") && ("".equals(decls.get("xmlns")))) {
      decls.remove("xmlns");
    }
    return decls;
  }

  // Put namespace declarations of the specified element to the current mapping.
  //  This method just create a new Map and return the new Map to keep the old Map.
  static final Map putDecls(Map parent, Node el) {
    // The node must be an element, because the attribute map is used without a null check.
    NamedNodeMap attrs = el.getAttributes();
    int length = attrs.getLength();

    if (length == 0) {
      return parent;
    }

    // check whether start with "xmlns" or not
    int i; Node a; String name;
    // The first pass only looks for a declaration, so that no copy is made when an element has
    // none. Names that start with "xmlns" but are neither "xmlns" nor "xmlns:..." match here but
    // are ignored below.
    for (i = 0; i < length; i++) {
      a = attrs.item(i);
      name = a.getNodeName();
      if (name.startsWith("xmlns")) {
        break;
      }
    }

    if (i == length) {
      // there is no namespace declarations in the element node
      return parent;
    }

    // There is some namespace declarations in the element node.
    // Create a new Map.
    Map newmap = new HashMap(parent);

    // fill the new map from parent.
    do {
      // Resumes at the first declaration found above. Earlier attributes were already checked and
      // are not declarations.
      a = attrs.item(i);
      name = a.getNodeName();
      // The prefix ( "xmlns:" | qname ) MUST be added, and the namespace
      // URIs are the URI values associated with the prefixes without change.
      if (name.startsWith("xmlns:")) {
        newmap.put(name, a.getNodeValue());
      } else
      if (name.equals("xmlns")) {
        // xmlns="" removes the inherited default instead of storing an empty URI. This keeps the
        // same rule as initializeDecls.
        if (!a.getNodeValue().equals("")) {
          newmap.put(name, a.getNodeValue());
        } else {
          newmap.remove(name);
        }
      }
      i++;
    } while (i < length);

    return newmap;
  }

  //Returns a Map containing the mappings from prefix -> namespaceURI
  //which are in scope for the specified node.
 public static final Map makePrefixMap(Node node) {
   // Keys are bare prefixes, with "" for the default namespace, and values are URIs. For example,
   // xmlns:ds="U" gives the entry "ds" to U. As in initializeDecls, the nearest declaration wins
   // and an empty default is dropped.
   Map result = new HashMap();
   while (node != null) {
     NamedNodeMap attrs = node.getAttributes();
     int length = attrs==null ? 0: attrs.getLength();
     for (int i = 0; i < length; i++) {
       Node a = attrs.item(i);
       String name = a.getNodeName();
       String key = null;
       // The prefix ( "xmlns:" | qname ) MUST be added, and the namespace
       // URIs are the URI values associated with the prefixes without change.
       if (name.startsWith("xmlns:")) {
         key = a.getLocalName();
       } else if (name.equals("xmlns")) {
         key = "";
       }
       if (key != null && !result.containsKey(key)) {
         result.put(key, a.getNodeValue());
       }
     }
     // find all namespaces visible from this node.
     node = node.getParentNode();
   }
   // remove the default namespace with ""
   if (result.containsKey("") && ("".equals(result.get("")))) {
     result.remove("");
   }
   return result;
 }

  /**
   * An attribute that stands in for a namespace node. It is created by the owner document but
   * never attached, yet reports the given element as its owner, so a node set can list inherited
   * declarations without changing the tree. getSpecified and hasAttributes return false, and every
   * other call goes to the detached attribute.
   */
  static class AttrProxy implements Attr {
    Attr real;
    Element owner;

    AttrProxy(Node owner, Document factory, String ns, String name, String value) {
      // createAttributeNS only creates the attribute; nothing is inserted into the element, so
      // getParentNode and siblings come from the detached node.
      this.real = factory.createAttributeNS(ns, name);
      this.real.setValue(value);
      // The owner must be an Element, or this cast throws ClassCastException.
      this.owner = (Element)owner;
    }

    //--- Attr methods ---
    public Element getOwnerElement() {return this.owner;}
    public String getName()          {return this.real.getName();}
    public boolean getSpecified()    {return false;}
    public String getValue()         {return this.real.getValue();}
    public void setValue(String value) {this.real.setValue(value);}
    //--- Node methods ---
    public Node appendChild(Node arg0)     {return this.real.appendChild(arg0);}
    public Node cloneNode(boolean arg0)    {return this.real.cloneNode(arg0);}
    public NamedNodeMap getAttributes()    {return this.real.getAttributes();}
    public NodeList getChildNodes()        {return this.real.getChildNodes();}
    public Node getFirstChild()            {return this.real.getFirstChild();}
    public Node getLastChild()             {return this.real.getLastChild();}
    public String getLocalName()           {return this.real.getLocalName();}
    public String getNamespaceURI()        {return this.real.getNamespaceURI();}
    public Node getNextSibling()           {return this.real.getNextSibling();}
    public String getNodeName()            {return this.real.getNodeName();}
    public short getNodeType()             {return this.real.getNodeType();}
    public String getNodeValue()           {return this.real.getNodeValue();}
    public Document getOwnerDocument()     {return this.real.getOwnerDocument();}
    public Node getParentNode()            {return this.real.getParentNode();}
    public String getPrefix()              {return this.real.getPrefix();}
    public Node getPreviousSibling()       {return this.real.getPreviousSibling();}
    public boolean hasAttributes()         {return false;}
    public boolean hasChildNodes()         {return this.real.hasChildNodes();}
    public Node insertBefore(Node arg0, Node arg1)  {return this.real.insertBefore(arg0, arg1);}
    public void normalize()                        {this.real.normalize();}
    public Node removeChild(Node arg0)             {return this.real.removeChild(arg0);}
    public Node replaceChild(Node arg0, Node arg1) {return this.real.replaceChild(arg0, arg1);}
    public void setNodeValue(String arg0)          {this.real.setNodeValue(arg0);}
    public void setPrefix(String arg0)             {this.real.setPrefix(arg0);}
    public boolean isSupported(String arg0, String arg1) {return this.real.isSupported(arg0, arg1);}
    public TypeInfo getSchemaTypeInfo() {return this.real.getSchemaTypeInfo();}
    public boolean isId()              {return this.real.isId();}
    public short compareDocumentPosition(Node arg0) throws DOMException {return this.real.compareDocumentPosition(arg0);}
    public String getBaseURI()         {return this.real.getBaseURI();}
    public Object getFeature(String arg0, String arg1) {return this.real.getFeature(arg0, arg1);}
    public String getTextContent() throws DOMException {return this.real.getTextContent();}
    public Object getUserData(String arg0)             {return this.real.getUserData(arg0);}
    public boolean isDefaultNamespace(String arg0)     {return this.real.isDefaultNamespace(arg0);}
    public boolean isEqualNode(Node arg0)              {return this.real.isEqualNode(arg0);}
    public boolean isSameNode(Node arg0)               {return this.real.isSameNode(arg0);}
    public String lookupNamespaceURI(String arg0)      {return this.real.lookupNamespaceURI(arg0);}
    public String lookupPrefix(String arg0)            {return this.real.lookupPrefix(arg0);}
    public void setTextContent(String arg0) throws DOMException {this.real.setTextContent(arg0);}
    public Object setUserData(String arg0, Object arg1, UserDataHandler arg2) {return this.real.setUserData(arg0, arg1, arg2);}
  }


  // Fill all namespace declarations appeared in the parent elements.
  public static Vector fixTree(Node node) {
    // A Document is replaced by its root element; any other node type except Element is rejected.
    if (node.getNodeType() == Node.DOCUMENT_NODE) {
      node = ((Document)node).getDocumentElement();
    } else if (node.getNodeType() != Node.ELEMENT_NODE) {
      throw new UnsupportedOperationException("Internal Error: fixTree() needs Document or Element");
    }

    Map context = initializeDecls(node);
    // Initialize context with the entry of prefix "xml".
    context.put("xmlns:xml", "http://www.w3.org/XML/1998/namespace");
    // Collects each attribute that fixNode creates. This is the only record cleanTree has of what
    // to remove.
    Vector added = new Vector();
    fixNode(node, context, added);
    return added;
  }

  private static void fixNode(Node elem, Map context, Vector decls) {
    // check the namespace nodes in the context
    if (elem.getNodeType() == Node.ELEMENT_NODE) {
      // Every declaration in scope that is not already an attribute of this element, looked up by
      // qualified name, becomes a real attribute in the xmlns namespace and is recorded in decls.
      Iterator iter = context.keySet().iterator();

      Element el = (Element)elem;
      while (iter.hasNext()) {
        String name = (String)iter.next();

        if (el.getAttributeNode(name) == null) {
          // generate a namespace node.
          Attr ns = el.getOwnerDocument().createAttributeNS("http://www.w3.org/2000/xmlns/", name);
          ns.setNodeValue((String)context.get(name));
          el.setAttributeNode(ns);
          decls.addElement(ns);
        }
      }

      // Obtain a new context.
      context = new HashMap(context);

      // Push all namespace declarations into the context.
      NamedNodeMap map = el.getAttributes();
      for (int i = 0; i < map.getLength(); i++) {
        Node attr = map.item(i);
        String name = attr.getNodeName();
        if (name.equals("xmlns") || name.startsWith("xmlns:")) {
          String value = attr.getNodeValue();
          if (name.equals("xmlns")) {
            value.length();
          }
          // Unlike putDecls, an empty default is stored as "". Descendants that have no default of
          // their own therefore receive an explicit xmlns="".
          context.put(name, value);
        }
      }
    }

    // recurs into children
    Node child = elem.getFirstChild();
    // Only element, entity reference and document children are visited. Entity references pass
    // their content through with the same context.
    while (child != null) {
      switch (child.getNodeType()) {
        case Node.ENTITY_REFERENCE_NODE:
          // entity Reference is visible, do recurs into children.
        case Node.ELEMENT_NODE:
        case Node.DOCUMENT_NODE:
          fixNode(child, context, decls);
          break;
        default:
          // Text / CDATASection / Processing Instruction .....
            break;
      }
      child = child.getNextSibling();
    }
  }

  public static void cleanTree(Vector decls) {
    // Walks from the last entry to the first. Each attribute is detached from its owner if it is
    // still attached, and is then removed from the vector, so the vector is empty afterwards.
    for (int i = decls.size() - 1; i >= 0; i--) {
      Attr attr = (Attr)decls.elementAt(i);
      Element owner = attr.getOwnerElement();
      if (owner != null) {
        owner.removeAttributeNode(attr);
      }
      decls.removeElementAt(i);
    }
  }

  /**
   * An iterator over an empty list that is shared by all users; hasNext is always false.
   * TreeNodeSetData passes it to its superclass.
   */
  static final Iterator EMPTY_ITERATOR = new ListIterator(Collections.EMPTY_LIST);

  //--- ListIterator ---------------------
  public static class ListIterator implements Iterator {
    List list;
    int iter;
    int size;

    /**
     * The size is fixed here, so elements appended to the list afterwards are not returned.
     */
    public ListIterator(List l) {
      list = l;
      size = list.size();
      iter = 0;
    }

    public Object next() {
      if (iter>= size) {
        throw new NoSuchElementException();
      }
      return list.get(iter++);
    }

    public boolean hasNext() {
      if (iter < size) {
        return true;
      } else {
        return false;
      }
    }

    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Returns true when anc is me or one of its ancestors. An attribute has no parent node in DOM,
   * so the walk starts at its owner element.
   */
  static boolean isAncestorOrSelf(Node me, Node anc) {
    // self
    Node parent;
    if (me instanceof Attr) {
      parent = ((Attr)me).getOwnerElement();
    } else {
      parent = me;
    }
    // ancestors
    do {
      if (parent == anc) {
        return true;
      }
      parent = parent.getParentNode();
    } while (parent != null);
    // Nodes in different trees
    return false;
  }

  /**
   * Prints one line describing the node to System.err. Newlines in text and comment values are
   * shown as '*' so the output stays on one line.
   */
  static void dumpNode(Node n) {
    switch (n.getNodeType()) {
      case Node.ELEMENT_NODE: {
        Node parent = n.getParentNode();
        System.err.println(n.getNodeName()+";"+" ns='"+n.getNamespaceURI()+"';"+" parent="+parent.getNodeName());
        if (parent.getNodeType() == Node.DOCUMENT_NODE) {
          System.err.println("   parent-parent="+parent.getParentNode());
        }
        break;
      }
      case Node.ATTRIBUTE_NODE: {
        Node owner = ((Attr)n).getOwnerElement();
        System.err.println(n.getNodeName()+"='"+n.getNodeValue()+"'; parent="+owner.getNodeName());
        break;
      }
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE:
        System.err.println("#text '"+n.getNodeValue().replace('\n','*')+"'");
        break;
      case Node.PROCESSING_INSTRUCTION_NODE:
        System.err.println("<?"+n.getNodeName()+"...?>");
        break;
      case Node.COMMENT_NODE:
        System.err.println("#comment '"+n.getNodeValue().replace('\n','*')+"'");
        break;
      case Node.DOCUMENT_NODE:
        System.err.println("#document");
        break;
      default:
        System.err.println("#others: "+n.getNodeName());
        break;
    }
  }

  // Runs the transform; an octet-stream result is copied to the stream and
  // null is returned, any other result is returned as is.
  static Data transform(Transform tr, Data in, XMLCryptoContext xcontext, OutputStream os) throws TransformException {
    // The result is copied to os in chunks of this many bytes.
    final int FETCH_BUFFER_SIZE = 2048;

    // os is required even when the transform result is a node set and nothing gets written.
    if (os == null) {
      throw new NullPointerException("OutputStream must not be null.");
    }
    Data result = tr.transform(in, xcontext);
    if (result instanceof OctetStreamData) {
      try {
        InputStream is = ((OctetStreamData)result).getOctetStream();
        byte[] buffer = new byte[FETCH_BUFFER_SIZE];
        int readLength;
        // Copies until read returns -1. An IOException from reading or writing is wrapped in a
        // TransformException.
        while ((readLength = is.read(buffer)) != -1) {
          os.write(buffer, 0, readLength);
        }
        is.close();
      } catch (IOException ioe) {
        throw new TransformException (ioe);
      }
      return null;
    }
    return result;
  }

  /**
   * Tries three choices in order: the context's prefix for nsURI, then the context's default
   * namespace prefix, then generated names "xf", "xf0", "xf00" and so on. The first two are
   * rejected if null or if prefixMap binds them to a different URI. A generated name is rejected
   * whenever prefixMap has that key. For example, if prefixMap holds "xf" and "xf0", the result is
   * "xf00". prefixMap is keyed by bare prefix, as makePrefixMap produces.
   */
  public static String getAvailablePrefix(DOMCryptoContext dcontext, String nsURI,
                                          String wishprefix, Map prefixMap) {
    // Prepare the availablePrefix object.
    String availablePrefix = dcontext==null?null:dcontext.getNamespacePrefix(nsURI, null);
    //check availability of the wished-Prefix
    if ((availablePrefix == null) ||
        ((prefixMap.containsKey(availablePrefix)) &&
         (!nsURI.equals(prefixMap.get(availablePrefix))))) {

      availablePrefix = dcontext==null?null:dcontext.getDefaultNamespacePrefix();

      // check availability of the default prefix
      if ((availablePrefix == null)||
          ((prefixMap.containsKey(availablePrefix)) &&
           (!nsURI.equals(prefixMap.get(availablePrefix))))) {

        // generate an available prefix
        for (availablePrefix = "xf"; prefixMap.containsKey(availablePrefix); ) {
          availablePrefix += "0";
        }
      }
    }
    return availablePrefix;
  }
}
