package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.DOMUtil;
import com.ibm.xml.crypto.dsig.dom.Marshalling;
import com.ibm.xml.crypto.dsig.dom.Unmarshalling;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.InvalidAlgorithmParameterException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XML transformation implementation for Exclusive XML Canonicalization.
 */
public class ExcC14nTransformer
extends TransformBase
implements CanonicalizationMethod, Constants {

    static final boolean DEBUG = false;

    protected boolean withComments = false;

    /**
     * Null means no inclusive prefixes. init never leaves an empty list here, so callers only need
     * a null check.
     */
    private List prefixList = null;

    /**
     * Initialize this ExcC14nTransformer with the specified parameters.
     *
     * @param spec the parameters to use
     * @throws InvalidAlgorithmParameterException if <code>spec</code> is neither
     * <code>null</code> nor an <code>ExcC14NParameterSpec</code>, or contains an invalid prefix
     */
    public void init(TransformParameterSpec spec) throws InvalidAlgorithmParameterException {
        // A null spec clears both fields, so getParameterSpec returns null and marshalParams
        // writes nothing.
        if (spec == null) {
            this.spec = null;
            this.prefixList = null;
            return;
        }
        if (!(spec instanceof ExcC14NParameterSpec)) {
            throw new InvalidAlgorithmParameterException("ExcC14NParameterSpec is expected: " + spec.getClass().getName());
        }
        this.spec = spec;
        ExcC14NParameterSpec ecspec = (ExcC14NParameterSpec) spec;
        this.prefixList = ecspec.getPrefixList();
        // An empty prefix list is normalized to null, but the spec stays non-null. That is why
        // marshalParams still emits an InclusiveNamespaces element with an empty PrefixList.
        if (this.prefixList.isEmpty()) {
            this.prefixList = null;
        }
        // sanity check
        Iterator iter = ecspec.getPrefixList().iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            if (!(o instanceof String)) {
                throw new InvalidAlgorithmParameterException("PrefixList has non-String member: " + o);
            }
            else if (!"#default".equals(o)) {
                if (checkPrefix((String)o) == false) {
                    throw new InvalidAlgorithmParameterException("Invalid prefix: " + o);
                }
            }
        }
    }

    // all prefixes are currently accepted
    private boolean checkPrefix(String prefix) {
        return true;
    }

    /**
     * Marshal the parameters to the specified parent node.
     *
     * @param parent the parent node to marshal to
     * @param xcontext the <code>XMLCryptoContext</code> containing additional
     *    context (may be <code>null</code> if not applicable)
     * @throws MarshalException if the parameters cannot be marshalled
     */
    public void marshalParams(XMLStructure parent, XMLCryptoContext xcontext) throws MarshalException {
        // The null check comes before the spec check, so a null parent is rejected even when there
        // are no parameters.
        if (parent == null) {
            throw new NullPointerException("XMLStructure must not be null.");
        }
        if (this.spec==null) {
            return;
        }
        // The parent must be a DOMStructure wrapping an Element, or the cast throws
        // ClassCastException.
        Element el = (Element)((DOMStructure)parent).getNode();
        Document factory = el.getOwnerDocument();
        ExcC14NParameterSpec cspec = (ExcC14NParameterSpec)this.spec;
        Iterator iter = cspec.getPrefixList().iterator();
        // Prefixes are joined with single spaces, e.g. ["a", "#default"] gives "a #default". An
        // empty list gives an empty attribute value.
        StringBuffer buffer = new StringBuffer();
        while (iter.hasNext()) {
            if (buffer.length()>0) {
                buffer.append(" ");
            }
            buffer.append((String)iter.next());
        }
        Element incl = Marshalling.createElement((DOMCryptoContext)xcontext,
                                                 factory,
                                                 "http://www.w3.org/2001/10/xml-exc-c14n#",
                                                 "InclusiveNamespaces",
                                                 true);
        incl.setAttributeNS(null, "PrefixList", new String(buffer));
        el.appendChild(incl);
    }

    /**
     * Initialize the algorithm with the specified parent node and parameters.
     *
     * @param parent a DOM node containing the Exclusive XML Canonicalization
     *    parameters
     * @param xcontext the <code>XMLCryptoContext</code> containing additional
     *    context (may be <code>null</code> if not applicable)
     * @throws InvalidAlgorithmParameterException if the specified parameters
     *    are inappropriate for this algorithm
     * @throws NullPointerException if <code>parent</code> is
     *    <code>null</code>
     */
    public void init(XMLStructure parent, XMLCryptoContext xcontext)
        throws
            InvalidAlgorithmParameterException {

        if (parent == null) {
            throw new NullPointerException("XMLStructure must not be null.");
        }
        Element el = (Element)((DOMStructure)parent).getNode();

        // look for parameters
        Node param = null;// the "InclusiveNamespaces" child
        // At most one non-ignorable child is allowed, and it must be an element. A second element
        // or any other non-ignorable node is rejected.
        for (Node child = DOMUtil.getFirstChild2(el); child != null; child = DOMUtil.getNextSibling2(child)) {
            if (Unmarshalling.isIgnorableNode2(child) == true) {
                continue;
            }
            if (child.getNodeType() != Node.ELEMENT_NODE) {
                throw new InvalidAlgorithmParameterException("Exc-c14n does not support specified node: " + child.getNodeName());
            }
            if (param != null) {
                throw new InvalidAlgorithmParameterException("Exc-c14n does not support specified parameter element: " + child.getNodeName());
            }
            param = child;
        }
        TransformParameterSpec spec = null;// indicates no parameters
        if (param != null) {
            // create List prefixes
            List prefixes = null;
            // Namespace URI and local name must both match. A matching qualified name with the
            // wrong namespace is rejected.
            if ("http://www.w3.org/2001/10/xml-exc-c14n#".equals(param.getNamespaceURI())==false ||
                "InclusiveNamespaces".equals(param.getLocalName())==false) {
                throw new InvalidAlgorithmParameterException("The parameter must be {http://www.w3.org/2001/10/xml-exc-c14n#, InclusiveNamesapces}: " + param.getNodeName());
            }
            String value = Unmarshalling.getAttributeValue(param, "PrefixList");
            if (value != null) {
                // Splits on any run of spaces, CR, LF or tabs, e.g. "a  b\n#default" gives a, b,
                // #default.
                StringTokenizer tokenizer = new StringTokenizer(value, " \r\n\t");
                while (tokenizer.hasMoreTokens()) {
                    String p = tokenizer.nextToken();
                    if ("#default".equals(p)) {
                        p = "#default";
                    }
                    if (prefixes == null) {
                        prefixes = new LinkedList();
                    }
                    prefixes.add(p);
                }
            }
            // create a TransformParameterSpec
            if (prefixes == null) {
                prefixes = new LinkedList();
            }
            spec = new ExcC14NParameterSpec(prefixes);
        }
        // Both parsed and programmatic specs go through the same validation.
        init(spec);
    }

    /**
     * Transform the <code>Data</code> input data. The input must be
     * a node-set (<code>NodeSetData</code>) or a byte stream
     * (<code>OctetStreamData</code>), which is parsed into a node-set.
     *
     * @param in the input <code>Data</code> to be to be transformed
     * @param xcontext the <code>XMLCryptoContext</code> containing additional
     *     context (may be <code>null</code> if not applicable)
     * @throws NullPointerException if <code>in</code> is <code>null</code>
     * @throws TransformException if an unrecoverable error occurs during
     *    the transform
     * @return <code>Data</code> the transformed <code>Data</code>
     */
    public Data transform(Data in, XMLCryptoContext xcontext) throws TransformException {
        if (in == null) {
            throw new NullPointerException("The Data parameter is null.");
        }
        ByteArrayOutputStream baos; // the final output

        try {
            // only accept node-set or raw bytes from previous transform
            NodeSetData nodeSet = toNodeSet(in, xcontext);

            baos = new ByteArrayOutputStream();
            // Canonical output is always UTF-8 encoded.
            Writer wr = new OutputStreamWriter(baos, "UTF-8");

            // For a tree node-set, comments are output only if both the node-set and this
            // transformer allow them.
            if (nodeSet instanceof TreeNodeSetData) {
                TreeNodeSetData tree = (TreeNodeSetData)nodeSet;
                serializeNode(prefixList, tree.getTopNode(), tree.getOmittedNode(), tree.isWithComments()&&withComments, wr);
            }
            else {
                serializeSubset(prefixList, new C14nUtil.NodeListImpl(nodeSet.iterator()), withComments, wr);
            }
            // Closing the writer flushes its buffered characters into baos before toByteArray
            // reads it.
            wr.close();
            baos.close();
        }
        catch (Exception e) {
            // Every failure is wrapped, including the RuntimeException that toNodeSet and
            // serializeNode throw for unexpected input.
            throw new TransformException(e);
        }

        return new BinaryData(baos.toByteArray());
    }

    ///////////////////////////////////////////////////////////////////
    // public static
    //

    /**
     * Output the String representation of the specified node set
     * to the specified Writer.
     *
     * @param prefixList the inclusive namespace prefixes to be included in the output
     * @param nodeList the node set to be output
     * @param withComments indicates whether comments should be output
     * @param wr the <code>Writer</code> to receive the processing result
     * @exception IOException thrown if there is an error writing
     *            the processing result to the output
     * @exception XMLSignatureException thrown if there is an unrecoverable error
     */
    public static void serializeSubset(List prefixList, NodeList nodeList, boolean withComments, Writer wr)
    throws IOException, XMLSignatureException {
        // Builds a flat list in which every element is followed by one C14nUtil.Attributes entry
        // holding its attribute nodes, possibly empty. Attribute runs with no preceding owner
        // element get their own entry.
        Vector nodeVector = new Vector(nodeList.getLength());
        for (int i = 0; i<nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeType() == Node.ATTRIBUTE_NODE) {
                Node owner = ((Attr)node).getOwnerElement();
                Hashtable attributes = new Hashtable();
                // Collects the consecutive attributes of the same owner. Attributes with equal
                // node names overwrite each other in the Hashtable.
                for (; i<nodeList.getLength(); i++) {
                    Node other = nodeList.item(i);
                    if (other.getNodeType() != Node.ATTRIBUTE_NODE || owner != ((Attr)other).getOwnerElement()) {
                        break;
                    }
                    attributes.put(other.getNodeName(), other);
                }
                nodeVector.addElement(new C14nUtil.Attributes(owner, attributes));
                // The inner loop stops one past the run, so this undoes the outer loop's increment
                // to avoid skipping that node.
                i--;
            }
            else {
                nodeVector.addElement(node);
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    Hashtable attributes = new Hashtable();
                    // collect the attribute nodes following this element
                    Node attr;
                    // The attribute run is only taken if it starts right after the element and
                    // belongs to it.
                    if (i+1<nodeList.getLength() && (attr = nodeList.item(i+1)).getNodeType() == Node.ATTRIBUTE_NODE && ((Attr)attr).getOwnerElement() == node) {
                        i++;
                        for (; i<nodeList.getLength(); i++) {
                            Node other = nodeList.item(i);
                            if (other.getNodeType() != Node.ATTRIBUTE_NODE || node != ((Attr)other).getOwnerElement()) {
                                break;
                            }
                            attributes.put(other.getNodeName(), other);
                        }
                        // omit all namespace declaration of the default namespace with an empty value
                        if (attributes.containsKey("xmlns") && ((Attr)attributes.get("xmlns")).getNodeValue().length()==0) {
                            attributes.remove("xmlns");
                        }
                        // Same step back as above, because the inner loop overshot by one.
                        i--;
                    }
                    nodeVector.addElement(new C14nUtil.Attributes(node, attributes));
                }
            }
        }
        Stack stack = new Stack();

        for (int i = 0; i<nodeVector.size(); i++) {
            // Entries consumed by an earlier recursive call were set to null and are skipped on
            // entry.
            serializeSubset(stack, prefixList, nodeVector, i, withComments, wr);
        }
    }

    /**
     * Serializes the node specified at the index <code>i</code> of the <code>nodeVector</code>.
     *
     * @param stack the stack of attributes of the enclosing elements
     * @param prefixList the inclusive namespace prefixes to be included in the output
     * @param nodeVector the Vector containing nodes to be serialized
     * @param i the index of the current position of the <code>nodeVector</code> vector
     * @param withComments indicates whether comments should be output
     * @param wr the <code>Writer</code> to receive the processing result
     * @exception IOException thrown if there is an error writing
     *            the processing result to the output
     * @exception XMLSignatureException thrown if there is an unrecoverable error
     */
    private static void serializeSubset(Stack stack, List prefixList, Vector nodeVector, int i, boolean withComments, Writer wr)
    throws IOException, XMLSignatureException {
        // already processed
        Object obj = nodeVector.elementAt(i);
        // Null marks an entry already written as an attribute set or as a descendant of an earlier
        // element.
        if (obj == null) {
            return;
        }
        if (obj instanceof C14nUtil.Attributes) {
            // A stray attribute set is written with no stack and no prefix, since there is no
            // element to open.
            nodeVector.setElementAt(null, i);
            ((C14nUtil.Attributes)obj).serialize(null, prefixList, null, wr);
            return;
        }
        Node node = (Node)obj;
        int type = node.getNodeType();
        // The document node emits nothing. Its descendants in the vector are still written when
        // the outer loop reaches them.
        if (type == Node.DOCUMENT_NODE) {
            return;
        }
        if (type != Node.ELEMENT_NODE) {
            C14nTransformer.serializeNode(null, node, null, withComments, true, wr);
            return;
        }
        wr.write("<");
        wr.write(node.getNodeName());
        // The stack may hold null for elements that had no attribute entry, which is why a null
        // ancestor is tolerated.
        C14nUtil.Attributes ancestorAttrs = ( ( stack.empty() ) ? null : (C14nUtil.Attributes)stack.peek());
        C14nUtil.Attributes attrs = null;
        int next = i+1;
        boolean printXmlns;
        // The default namespace matters here if "#default" is listed or the element itself is
        // unprefixed.
        if (prefixList != null && prefixList.contains("#default")) {
            printXmlns = true;
        }
        else {
            printXmlns = node.getPrefix() == null;
        }
        // no attributes follow this element
        if (next >= nodeVector.size() || nodeVector.elementAt(next) instanceof Node) {
            Node parent = node.getParentNode();
            if (printXmlns && parent.getNodeType() != Node.DOCUMENT_NODE) {
                // If an enclosing output element rendered a default namespace and this one declares
                // none, it is undeclared so the element is not read as inheriting it.
                if (C14nUtil.Attributes.defaultInOutput(stack)) {
                    // undeclare the default namespace of the ancestor
                    wr.write(" xmlns=\"\"");
                }
            }
        }
        else {
            // process attributes
            attrs = (C14nUtil.Attributes)nodeVector.elementAt(next);
            boolean undeclared = false;
            if (!attrs.contains("xmlns")) {
                Node parent = node.getParentNode();
                if (printXmlns && parent.getNodeType() != Node.DOCUMENT_NODE) {
                    if (C14nUtil.Attributes.defaultInOutput(stack)) {
                        // undeclare the default namespace of the ancestor
                        wr.write(" xmlns=\"\"");
                        undeclared = true;
                    }
                }
            }
            String prefix = node.getPrefix();
            if (prefix == null) {
                prefix = "";
            }
            // An unprefixed element passes "" as its prefix.
            attrs.serialize(stack, prefixList, prefix, wr);
            if (undeclared) {
                attrs.undeclareDefault(node);
            }
            // skip attribute nodes
            nodeVector.setElementAt(null, next);
        }
        wr.write(">");
        // attrs is pushed even when null so the pop below always balances.
        stack.push(attrs);
        // Consumes following entries only while they are descendants of this element. The first
        // non-descendant is left for the caller's loop.
        while (next<nodeVector.size()) {
            if (nodeVector.elementAt(next) == null) {
                next++;
                continue;
            }
            if (!C14nUtil.isAncestor(nodeVector.elementAt(next), node)) {
                break;
            }
            serializeSubset(stack, prefixList, nodeVector, next, withComments, wr);
            // Marking the entry null makes the outer loop return immediately when it reaches this
            // index.
            nodeVector.setElementAt(null, next);// invalidate
            next++;
        }
        stack.pop();
        wr.write("</");
        wr.write(node.getNodeName());
        wr.write(">");
    }

    /**
     * Output the String representation of the specified
     * node and its children to the specified Writer.
     *
     * @param prefixList the inclusive namespace prefixes to be output
     * @param node the node to be output
     * @param exceptedNode the node NOT to be output
     * @param withComments indicates whether comments should be output
     * @param wr the <code>Writer</code> to receive the processing result
     * @exception IOException thrown if there is an error writing
     *            the processing result to the output
     * @exception XMLSignatureException thrown if there is an unrecoverable error
     */
    public static final void serializeNode(List prefixList, Node node, Node exceptedNode, boolean withComments, Writer wr)
    throws IOException, XMLSignatureException {
        //create initial namespaces
        Map ancestorNS = TransformUtil.initializeDecls(node.getParentNode());
        serializeNode(prefixList, node, exceptedNode, withComments, ancestorNS, null, wr);
        wr.flush();
    }

    private static final void serializeElement(List prefixList, Node node, Node exceptedNode, boolean withComments, Map ancestorNS, Map output, Writer wr)
    throws IOException, XMLSignatureException {
        //create namespaces of this node
        Map localNS = TransformUtil.putDecls(ancestorNS, node);
        // namespace declarations rendered so far, copied on first change
        HashMap ancestor = output==null?new HashMap():null;

        wr.write("<");
        wr.write(node.getNodeName());

        String prefix = node.getPrefix();
        NamedNodeMap attrs = node.getAttributes();
        int nattrs = attrs.getLength();
        String name;
        String parentPrefix;

        // With no attributes and the same prefix as its parent, the element relies on the parent
        // having rendered the declaration for that prefix. So it is written without any namespace
        // output, and the xmlns="" step below is skipped too.
        if (nattrs==0) {
            if (output!=null && node.getParentNode()!=null) {
                parentPrefix=node.getParentNode().getPrefix();
                if ((parentPrefix==null&&prefix==null)||(parentPrefix!=null&&prefix!=null&&parentPrefix.equals(prefix))) {
                    wr.write(">");
                    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                        serializeNode(prefixList, child, exceptedNode, withComments, localNS, ancestor==null?output:ancestor, wr);
                    }
                    wr.write("</");
                    wr.write(node.getNodeName());
                    wr.write(">");
                    return;
                }
            }
        }
        // An unprefixed element (or "#default" listed) with no default namespace in scope, below a
        // rendered non-empty default, must undeclare it. Recording "" stops descendants from
        // repeating it.
        if (((prefixList!=null&&prefixList.contains("#default"))||prefix==null)&&!localNS.containsKey("xmlns")&&output!=null&&output.containsKey("xmlns")&&!output.get("xmlns").equals("")) {
            wr.write(" xmlns=\"\"");
            ancestor = (HashMap)(output==null?new HashMap():new HashMap(output));
            ancestor.put("xmlns","");
        }

        String min;
        // output namespace nodes in ordering of the qualified names
        do {
            min = null;
            for (Iterator iter = localNS.keySet().iterator(); iter.hasNext();) {
                // find the namespace node of the smallest qualified name
                String key = (String)iter.next();
                if (ancestor==null&&output.containsKey(key)&&output.get(key).equals(localNS.get(key))) {
                    // already rendered with the same value
                }
                else if (ancestor!=null&&ancestor.containsKey(key)&&ancestor.get(key).equals(localNS.get(key))) {
                    // already rendered with the same value
                }
                else {
                    boolean inPrefixList = false;
                    if (prefixList!=null) {
                        if (key.equals("xmlns")) {
                            // From here on, prefix no longer holds the element's prefix.
                            prefix = "#default";
                        }
                        else {
                            // Removes the "xmlns:" prefix, e.g. "xmlns:foo" gives "foo".
                            prefix = key.substring(6);
                        }
                        inPrefixList = prefixList.contains(prefix);
                    }
                    // A declaration is rendered only if it is listed in InclusiveNamespaces or
                    // visibly utilized by this element.
                    if (inPrefixList||isVisiblyUtilized(key, node)==true) {
                        if (min==null) {
                            min = key;
                        }
                        else if (min.compareTo(key)>0) {
                            min = key;
                        }
                    }
                }
            }
            // if min is not null, it contains the smallest namespace node
            if (min != null) {
                String v = (String)localNS.get(min);
                C14nUtil.serializeAttribute(min, v, wr, true);
                // Copy-on-write: output is shared with siblings, so changes go to a private copy
                // that only this element's descendants see.
                if (ancestor == null) {
                    ancestor = output==null?new HashMap():new HashMap(output);
                }
                ancestor.put(min, v);
            }
        }
        while (min!=null);

        // if there is only one attribute, it can be output directly
        if (nattrs==1) {
            Node a = attrs.item(0);
            name = a.getNodeName();
            // Namespace declarations were already written in sorted order above, so they are
            // skipped here.
            if (!(name.equals("xmlns")||name.startsWith("xmlns:"))) {
                C14nUtil.serializeAttribute(a, wr, false);
            }
        }
        // if there are two or more attributes, they must be sorted
        else if (nattrs>1) {
            // sort
            Node[] array = new Node[nattrs];
            // n counts the non-namespace attributes; the array may stay partly empty.
            int n = 0;
            for (int i = 0; i<nattrs; i++) {
                // skip all namespace declarations
                Node a = attrs.item(i);
                name = a.getNodeName();
                if (!(name.equals("xmlns")||name.startsWith("xmlns:"))) {
                    array[n++] = a;
                }
            }
            // Exchange sort by namespace URI, then local name. A null namespace counts as "", so
            // unqualified attributes come first. A null local name falls back to the node name.
            for (int i = 0; i<n-1; i++) {
                Node base = array[i];
                for (int j = i+1; j < n; j++) {
                    Node other = array[j];
                    String basens = base.getNamespaceURI();
                    String otherns = other.getNamespaceURI();
                    if (basens == null) {
                        basens = "";
                    }
                    if (otherns == null) {
                        otherns = "";
                    }
                    int comp = basens.compareTo(otherns);
                    if (comp == 0) {
                        String bln = base.getLocalName();
                        String nln = other.getLocalName();
                        if (bln == null) {
                            bln = base.getNodeName();
                        }
                        if (nln == null) {
                            nln = other.getNodeName();
                        }
                        comp = bln.compareTo(nln);
                    }
                    // The swap keeps base as the smallest value seen so far for position i.
                    if (comp>0) {
                        array[j] = base;
                        base = other;
                        array[i] = other;
                    }
                }
            }
            // output sorted attributes
            for (int i = 0; i<n; i++) {
                C14nUtil.serializeAttribute(array[i], wr, false);
            }
        }
        // close the start-tag
        wr.write(">");
        // recursive walk of children nodes
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Children get the full scope, plus this element's private map if it rendered
            // anything, or the unchanged shared map otherwise.
            serializeNode(prefixList, child, exceptedNode, withComments, localNS, ancestor==null?output:ancestor, wr);
        }
        wr.write("</");
        wr.write(node.getNodeName());
        wr.write(">");
    }

    private static final void serializeNode(List prefixList, Node node, Node exceptedNode, boolean withComments, Map ancestorNS, Map output, Writer wr)
    throws IOException, XMLSignatureException {
        // The excepted node and its whole subtree produce no output.
        if (exceptedNode == node) {
            return;
        }
        switch(node.getNodeType()) {
            case Node.ELEMENT_NODE:
                serializeElement(prefixList, node, exceptedNode, withComments, ancestorNS, output, wr);
                break;
            // These types cannot occur as children in a tree walk. The exception becomes a
            // TransformException in transform.
            case Node.ATTRIBUTE_NODE:
            case Node.ENTITY_NODE:
            case Node.NOTATION_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                throw new RuntimeException("Internal Error: Invalid Node Type: " + node.getNodeType());
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
                C14nUtil.serializeText(node.getNodeValue(), wr);
                break;
            // Document and entity reference nodes are transparent: only their children are
            // written.
            case Node.DOCUMENT_NODE:
            case Node.ENTITY_REFERENCE_NODE:
                for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                    serializeNode(prefixList, child, exceptedNode, withComments, ancestorNS, output, wr);
                }
                break;
            case Node.PROCESSING_INSTRUCTION_NODE:
                C14nUtil.serializePI(node, wr);
                break;
            // Processing instructions are always written, but comments only when requested.
            case Node.COMMENT_NODE:
                if (withComments) {
                    C14nUtil.serializeComment(node, wr);
                }
                break;
            // Other node types, such as document type declarations, produce nothing.
            default:
        }
    }

    ///////////////////////////////////////////////////////////////////
    // private static
    //

    private static final boolean isVisiblyUtilized(String key, Node el) {
        // The default namespace is used only by an unprefixed element. Unprefixed attributes never
        // use it.
        if (key.equals("xmlns")) {
            if (el.getPrefix()==null) {
                return true;
            }
        }
        else {
            // The prefix counts as used if the element or any of its attributes carries it.
            String prefix = key.substring(6);
            if (prefix.equals(el.getPrefix())) {
                return true;
            }
            NamedNodeMap map = el.getAttributes();
            int len = map.getLength();
            for (int i = 0; i<len; i++) {
                if (prefix.equals(map.item(i).getPrefix())) {
                    return true;
                }
            }
        }
        return false;
    }
}
