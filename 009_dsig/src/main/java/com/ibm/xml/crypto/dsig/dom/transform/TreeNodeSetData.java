/*
 * A node set over a DOM subtree that is expanded into a flat list when first iterated and then
 * cached. toList seeds the namespace scope from the top node's ancestors plus the xml prefix.
 * nodeToList then walks in document order, emitting each element, one namespace node per in-scope
 * declaration, the element's other attributes, and then its children. Declarations that are not
 * physically on an element are emitted as AttrProxy objects, so the DOM is not modified. The
 * omitted node's subtree is skipped, and comments appear only when requested.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * NodeSet for DOM tree.
 */
public class TreeNodeSetData extends NodeSetDataImpl {

  /**
   * top is the root of the set. omitted, which may be null, is a subtree to exclude. list caches
   * the expansion and stays null until iterator is first called.
   */
  Node top;
  boolean comments;
  Node omitted;
  List list;

  TreeNodeSetData(Node t, boolean wc, Node o) {
    // The superclass gets the shared empty iterator because iterator() below supplies the real
    // contents.
    super(TransformUtil.EMPTY_ITERATOR);
    this.top = t;
    this.comments = wc;
    this.omitted = o;
    this.list = null;
  }

  public Node getTopNode() {
    return this.top;
  }

  public boolean isWithComments() {
    return this.comments;
  }

  public Node getOmittedNode() {
    return this.omitted;
  }

  public Iterator iterator() {
    // The list is built once, so changes to the DOM after the first call are not reflected.
    if (list == null) {
      list = TreeNodeSetData.toList(top, comments, omitted);
    }
    return new ReadOnlyListIterator(list);
  }

  // internal utility methods

  static List toList(Node top, boolean comments, Node omitted) {
    List result = new LinkedList();
    Map context = TransformUtil.initializeDecls(top);
    // Put the entry of "xml" for the prefix "xml" if it is not specified.
    if (context.get("xmlns:xml") == null) {
      context.put("xmlns:xml", "http://www.w3.org/XML/1998/namespace");
    }
    nodeToList(context, top, comments, omitted, result);
    return result;
  }

  private static void nodeToList(Map context, Node node, boolean comments, Node omitted, List result) {
    // The omitted node is matched by identity, and its whole subtree, including its namespace and
    // attribute nodes, is left out.
    if (node == omitted) {
      return; // skip this subtree
    }
    switch (node.getNodeType()) {
      case Node.ELEMENT_NODE: {
        result.add(node); // add myself

        // generate and add namespace nodes
        Map newContext = TransformUtil.putDecls(context, node);

        Iterator iter = newContext.keySet().iterator();

        while (iter.hasNext()) {
          String declName = (String)iter.next();
          // A declaration that the element itself carries is emitted as its real attribute; an
          // inherited one becomes an AttrProxy owned by this element.
          Attr attr = ((Element) node).getAttributeNode(declName);
          if (attr == null) {
            // generate namespace node.
            attr = new TransformUtil.AttrProxy(node, node.getOwnerDocument(), "http://www.w3.org/2000/xmlns/", declName, (String)newContext.get(declName));
          }
          result.add(attr);
        }

        // add all attribute nodes
        NamedNodeMap attrs = node.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
          Node attr = attrs.item(i);
          String name = attr.getNodeName();
          // namespace declarations were already added above
          if (!(name.equals("xmlns") || name.startsWith("xmlns:"))) {
            result.add(attr);
          }
        }
        Node child = node.getFirstChild();
        while (child != null) {
          nodeToList(newContext, child, comments, omitted, result);
          child = child.getNextSibling();
        }
        break;
      }
      // The entity reference itself is not emitted, only its content, which stays in the
      // surrounding element's scope.
      case Node.ENTITY_REFERENCE_NODE: { // recurs into children
        Node child = node.getFirstChild();
        while (child != null) {
          nodeToList(context, child, comments, omitted, result);
          child = child.getNextSibling();
        }
        break;
      }
      case Node.DOCUMENT_NODE: { // recurs into children
        Node child = node.getFirstChild();
        while (child != null) {
          nodeToList(context, child, comments, omitted, result);
          child = child.getNextSibling();
        }
        break;
      }
      case Node.DOCUMENT_FRAGMENT_NODE:
      case Node.ENTITY_NODE:
      case Node.NOTATION_NODE:
        // These node types cannot occur inside an element or document tree, so meeting one here is
        // treated as an internal error.
        throw new RuntimeException("Internal Error: Invalid node type: "+node.getNodeType());
      case Node.TEXT_NODE:
      case Node.CDATA_SECTION_NODE: // Add contents
      case Node.PROCESSING_INSTRUCTION_NODE: // and PI nodes
      // An attribute is reached only as the top node, and it is emitted on its own.
      case Node.ATTRIBUTE_NODE:
        result.add(node);
        break;
      case Node.COMMENT_NODE: // add comment only when withComments=true
        if (comments) result.add(node);
        break;
      default:
        break;
    }
  }

  //--- ReadOnlyListIterator ---------------------
  static class ReadOnlyListIterator implements Iterator {
    private int current;
    private int size;
    private List list;

    /**
     * The size is fixed when the iterator is created, so each iterator returns a snapshot length
     * of the cached list, and remove is not supported.
     */
    ReadOnlyListIterator(List l) {
      list = l;
      size = list.size();
      current = 0;
    }

    public boolean hasNext() {
      if (current < size) {
        return true;
      } else {
        return false;
      }
    }

    public Object next() throws NoSuchElementException {
      if (current>= size) {
        throw new NoSuchElementException("Current index="+current);
      }
      return list.get(current++);
    }

    public void remove() throws UnsupportedOperationException {
      throw new UnsupportedOperationException("remove() is not supported.");
    }
  }
}
