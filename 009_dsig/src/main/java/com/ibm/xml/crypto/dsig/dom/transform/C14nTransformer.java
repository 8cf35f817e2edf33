/*
 * Produces Canonical XML 1.0 output as UTF-8 octets. transform turns its input into a node-set and
 * takes one of two paths. A TreeNodeSetData is written by recursive serializeNode and
 * serializeElement over the top node's subtree, skipping the omitted node. Any other node-set goes
 * through serializeSubset, which indexes the nodes and walks the whole owning document, writing
 * only members. Both paths write a namespace declaration only where it differs from what the
 * nearest written ancestor put in force, order declarations by prefix and attributes by namespace
 * URI then local name, and add inherited xml:* attributes to elements whose ancestors are left
 * out.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * XML transformation implementation for Canonical XML 1.0 (inclusive), without comments.
 */
public class C14nTransformer extends TransformBase implements CanonicalizationMethod, Constants {

    private static final String XML_NS = "http://www.w3.org/XML/1998/namespace";

    /**
     * Comments are written only when this is true; on the tree path the tree's own flag must also
     * be true.
     */
    protected boolean withComments = false;

    public C14nTransformer() {
    }

    /**
     * Canonicalizes a node-set, or octets parsed into one, to UTF-8 octets.
     */
    public Data transform(Data in, XMLCryptoContext xcontext) throws TransformException {
        if (in == null) {
            throw new NullPointerException("The Data parameter is null.");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            NodeSetData nodeSet = toNodeSet(in, xcontext);
            Writer wr = new OutputStreamWriter(baos, "UTF-8");
            if (nodeSet instanceof TreeNodeSetData) {
                TreeNodeSetData tree = (TreeNodeSetData) nodeSet;
                // apex is true so the top element also takes the xml:* attributes of its
                // ancestors, which are not otherwise in the output.
                serializeNode(null, tree.getTopNode(), tree.getOmittedNode(), tree.isWithComments() && withComments, true, wr);
            } else {
                serializeSubset(nodeSet.iterator(), withComments, wr);
            }
            // Closing flushes the characters the writer still buffers into baos; taking the bytes
            // before that could lose the tail of the output.
            wr.close();
        } catch (Exception e) {
            throw new TransformException(e);
        }
        return new BinaryData(baos.toByteArray());
    }

    /**
     * Writes the node and its descendants, less exceptedNode and its subtree.
     *
     * @param rendered the namespace declarations (qualified name to URI) already in force in the
     *    output around the node; null for none
     * @param apex true when the node heads the output: an element then also takes the xml:*
     *    attributes of its ancestors
     */
    public static void serializeNode(Map rendered, Node node, Node exceptedNode, boolean withComments, boolean apex, Writer wr)
    throws IOException, XMLSignatureException {
        // Only an element starts from its parent's declarations via TransformUtil.initializeDecls;
        // for other nodes inScope is null, and a document or entity reference hands its children a
        // fresh empty map. A null rendered map means nothing is in force yet, so the top element
        // writes its declarations.
        Map inScope = node.getNodeType() == Node.ELEMENT_NODE ? TransformUtil.initializeDecls(node.getParentNode()) : null;
        serializeNode(rendered == null ? new HashMap() : rendered, inScope, node, exceptedNode, withComments, apex, wr);
        // Flushes so the characters reach the underlying stream even when the caller keeps using
        // the writer.
        wr.flush();
    }

    private static void serializeNode(Map rendered, Map inScope, Node node, Node exceptedNode, boolean withComments, boolean apex, Writer wr)
    throws IOException, XMLSignatureException {
        // Compared by identity; returning here skips the excepted node together with its whole
        // subtree, and a null exceptedNode never matches.
        if (node == exceptedNode) {
            return;
        }
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                serializeElement(rendered, inScope, (Element) node, exceptedNode, withComments, apex, wr);
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                C14nUtil.serializeText(node.getNodeValue(), wr);
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                C14nUtil.serializePI(node, wr);
                break;
            case Node.COMMENT_NODE:
                if (withComments) {
                    C14nUtil.serializeComment(node, wr);
                }
                break;
            case Node.DOCUMENT_NODE:
            case Node.ENTITY_REFERENCE_NODE:
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    // Children of a document or entity reference are never apex.
                    serializeNode(rendered, inScope == null ? new HashMap() : inScope, child, exceptedNode, withComments, false, wr);
                }
                break;
            default:
                // document type and the like produce nothing
        }
    }

    private static void serializeElement(Map rendered, Map inScope, Element el, Node exceptedNode, boolean withComments, boolean apex, Writer wr)
    throws IOException, XMLSignatureException {
        // local is the declaration map in force at el, keyed as "xmlns" or "xmlns:prefix"; it
        // becomes the children's inScope.
        Map local = TransformUtil.putDecls(inScope, el);
        wr.write("<");
        wr.write(el.getNodeName());

        // namespace declarations that differ from those in force, default first, then by prefix
        Map newRendered = rendered;
        // When el has no default namespace in scope but the output has a non-empty default in
        // force, xmlns="" undoes it. Example: rendered {xmlns=urn:a} and local without xmlns write
        // xmlns="" and record "" so descendants do not repeat it. The map is copied because
        // rendered is shared with el's siblings.
        if (!local.containsKey("xmlns") && rendered.get("xmlns") != null && !"".equals(rendered.get("xmlns"))) {
            newRendered = new HashMap(rendered);
            newRendered.put("xmlns", "");
            wr.write(" xmlns=\"\"");
        }
        // Keys are prefixes, with the default namespace as "", which sorts first; substring(6)
        // strips "xmlns:", so "xmlns:ds" sorts as "ds". xmlns:xml is never written, and a
        // declaration is skipped when the output already has the same URI for that name.
        TreeMap decls = new TreeMap();
        for (Iterator iter = local.keySet().iterator(); iter.hasNext(); ) {
            String name = (String) iter.next();
            String value = (String) local.get(name);
            if (!name.equals("xmlns:xml") && !value.equals(rendered.get(name))) {
                decls.put(name.equals("xmlns") ? "" : name.substring(6), name);
            }
        }
        // Copy before adding, for the same reason: the caller's map must stay as the siblings see
        // it.
        if (!decls.isEmpty() && newRendered == rendered) {
            newRendered = new HashMap(rendered);
        }
        for (Iterator iter = decls.values().iterator(); iter.hasNext(); ) {
            String name = (String) iter.next();
            String value = (String) local.get(name);
            C14nUtil.serializeAttribute(name, value, wr, true);
            newRendered.put(name, value);
        }

        // Namespace declarations are left out here because they were already written from the map.
        List attrs = new ArrayList();
        NamedNodeMap map = el.getAttributes();
        for (int i = 0; i < map.getLength(); i++) {
            Attr a = (Attr) map.item(i);
            if (!isNamespaceDecl(a)) {
                attrs.add(a);
            }
        }
        // Only the apex takes inherited xml:* attributes; deeper elements are covered by their
        // written ancestors.
        if (apex) {
            addInheritedXmlAttrs(el, attrs, null);
        }
        writeAttributes(attrs, wr);
        wr.write(">");

        // Children compare against newRendered and take local as their scope.
        for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
            serializeNode(newRendered, local, child, exceptedNode, withComments, false, wr);
        }
        wr.write("</");
        wr.write(el.getNodeName());
        wr.write(">");
    }

    /**
     * Canonicalizes a document subset given as its nodes; a namespace node is an xmlns attribute
     * of its element.
     */
    static void serializeSubset(Iterator nodes, boolean withComments, Writer wr)
    throws IOException, XMLSignatureException {
        // set answers membership during the walk; attrsOf groups attribute nodes by owner element,
        // since the walk reaches attributes only through their elements, not as children.
        Set set = new HashSet();
        Map attrsOf = new HashMap();
        Node root = null;
        while (nodes.hasNext()) {
            Node n = (Node) nodes.next();
            set.add(n);
            if (n.getNodeType() == Node.ATTRIBUTE_NODE) {
                Element owner = ((Attr) n).getOwnerElement();
                List list = (List) attrsOf.get(owner);
                if (list == null) {
                    list = new ArrayList();
                    attrsOf.put(owner, list);
                }
                list.add(n);
            } else if (root == null) {
                // The first non-attribute node fixes the document to walk; the whole document is
                // visited but only members are written.
                root = n.getNodeType() == Node.DOCUMENT_NODE ? n : n.getOwnerDocument();
            }
        }
        // A set holding only attribute nodes leaves root null and writes nothing.
        if (root != null) {
            walkSubset(root, set, attrsOf, new HashMap(), withComments, wr);
        }
        wr.flush();
    }

    private static void walkSubset(Node node, Set set, Map attrsOf, Map outerNS, boolean withComments, Writer wr)
    throws IOException, XMLSignatureException {
        // An element outside the set is not written, yet its children are still walked, so
        // included descendants appear without it.
        boolean in = set.contains(node);
        switch (node.getNodeType()) {
            case Node.ELEMENT_NODE:
                break;
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                if (in) {
                    C14nUtil.serializeText(node.getNodeValue(), wr);
                }
                return;
            case Node.PROCESSING_INSTRUCTION_NODE:
                if (in) {
                    C14nUtil.serializePI(node, wr);
                }
                return;
            case Node.COMMENT_NODE:
                if (in && withComments) {
                    C14nUtil.serializeComment(node, wr);
                }
                return;
            case Node.DOCUMENT_NODE:
            case Node.ENTITY_REFERENCE_NODE:
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    walkSubset(child, set, attrsOf, outerNS, withComments, wr);
                }
                return;
            default:
                return;
        }
        Element el = (Element) node;
        // For an unwritten element innerNS stays the outer map, so descendants compare against the
        // nearest written ancestor.
        Map innerNS = outerNS;
        if (in) {
            List list = (List) attrsOf.get(el);
            Map ns = new HashMap();
            List attrs = new ArrayList();
            if (list != null) {
                for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                    Attr a = (Attr) iter.next();
                    if (!isNamespaceDecl(a)) {
                        attrs.add(a);
                    } else if (!a.getNodeName().equals("xmlns:xml") && !(a.getNodeName().equals("xmlns") && a.getValue().length() == 0)) {
                        ns.put(a.getNodeName(), a.getValue());
                    }
                }
            }
            wr.write("<");
            wr.write(el.getNodeName());
            // The nearest output ancestor's namespace nodes decide which need writing again.
            if (!ns.containsKey("xmlns") && outerNS.get("xmlns") != null) {
                wr.write(" xmlns=\"\"");
            }
            TreeMap decls = new TreeMap();
            for (Iterator iter = ns.keySet().iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                // A namespace node is written only when the nearest written ancestor lacked it or
                // bound a different URI; the order is by prefix, as in serializeElement.
                if (!ns.get(name).equals(outerNS.get(name))) {
                    decls.put(name.equals("xmlns") ? "" : name.substring(6), name);
                }
            }
            for (Iterator iter = decls.values().iterator(); iter.hasNext(); ) {
                String name = (String) iter.next();
                C14nUtil.serializeAttribute(name, (String) ns.get(name), wr, true);
            }
            Node parent = el.getParentNode();
            // Inherited xml:* attributes are added only when the parent element is left out;
            // addInheritedXmlAttrs then stops at the nearest ancestor in the set.
            if (parent != null && parent.getNodeType() == Node.ELEMENT_NODE && !set.contains(parent)) {
                addInheritedXmlAttrs(el, attrs, set);
            }
            writeAttributes(attrs, wr);
            wr.write(">");
            // Descendants compare against this element's namespace nodes.
            innerNS = ns;
        }
        for (Node child = el.getFirstChild(); child != null; child = child.getNextSibling()) {
            walkSubset(child, set, attrsOf, innerNS, withComments, wr);
        }
        if (in) {
            wr.write("</");
            wr.write(el.getNodeName());
            wr.write(">");
        }
    }

    /**
     * Matches by qualified name, so both xmlns and any xmlns:prefix count.
     */
    private static boolean isNamespaceDecl(Attr a) {
        String name = a.getNodeName();
        return name.equals("xmlns") || name.startsWith("xmlns:");
    }

    /**
     * Adds the xml:* attributes of the ancestors (the nearest first) that the element lacks; with
     * a node-set, only those of the ancestors up to the nearest one in it.
     */
    private static void addInheritedXmlAttrs(Element el, List attrs, Set set) {
        // names starts with the element's own attribute names, and add returns false for a name
        // already seen, so the element's own value wins, then the nearest ancestor's. Example: el
        // without xml:lang, parent xml:lang=en, grandparent xml:lang=fr gives xml:lang=en.
        Set names = new HashSet();
        for (Iterator iter = attrs.iterator(); iter.hasNext(); ) {
            names.add(((Attr) iter.next()).getNodeName());
        }
        for (Node p = el.getParentNode(); p != null && p.getNodeType() == Node.ELEMENT_NODE; p = p.getParentNode()) {
            if (set != null && set.contains(p)) {
                break;
            }
            NamedNodeMap map = p.getAttributes();
            for (int i = 0; i < map.getLength(); i++) {
                Attr a = (Attr) map.item(i);
                // Recognized by namespace URI, so an attribute node with no namespace URI is not
                // taken even if named xml:*.
                if (XML_NS.equals(a.getNamespaceURI()) && names.add(a.getNodeName())) {
                    attrs.add(a);
                }
            }
        }
    }

    /**
     * Writes attributes ordered by namespace URI (none first), then local name.
     */
    private static void writeAttributes(List attrs, Writer wr) throws IOException, XMLSignatureException {
        // Sorts the list in place; a null namespace URI counts as "", so attributes without a
        // namespace come first, and a null local name falls back to the node name. Example: c="2",
        // b:x in urn:b and a="1" come out as a, c, b:x.
        Collections.sort(attrs, new Comparator() {
            public int compare(Object o1, Object o2) {
                Attr a = (Attr) o1;
                Attr b = (Attr) o2;
                String na = a.getNamespaceURI() == null ? "" : a.getNamespaceURI();
                String nb = b.getNamespaceURI() == null ? "" : b.getNamespaceURI();
                int comp = na.compareTo(nb);
                if (comp != 0) {
                    return comp;
                }
                String la = a.getLocalName() == null ? a.getNodeName() : a.getLocalName();
                String lb = b.getLocalName() == null ? b.getNodeName() : b.getLocalName();
                return la.compareTo(lb);
            }
        });
        for (Iterator iter = attrs.iterator(); iter.hasNext(); ) {
            C14nUtil.serializeAttribute((Attr) iter.next(), wr, false);
        }
    }
}
