/*
 * Turns the input into a node set, then walks up the parents from this transform's node to the
 * nearest element named Signature in the XML Signature namespace. It returns the input without
 * that signature. A whole tree that omits nothing yet comes back as a new tree view that leaves
 * out the signature. Any other node set is filtered node by node into a list.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.Constants;
import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * The enveloped-signature transform: removes from the input the Signature element that holds
 * this transform, with all its descendants.
 */
public class EnvelopedTransformer extends TransformBase implements Constants {

    public Data transform(Data in, XMLCryptoContext xcontext) throws TransformException {
        if (in == null) {
            throw new NullPointerException("The Data parameter is null.");
        }
        NodeSetData nodeSet;
        try {
            // Any failure while turning the input into a node set is wrapped as a
            // TransformException.
            nodeSet = toNodeSet(in, xcontext);
        } catch (Exception e) {
            throw new TransformException(e);
        }
        // The walk starts at the inherited node field and matches on namespace URI and local name,
        // so the element's prefix does not matter.
        Node sig = node;
        while (sig != null && !(NS_DSIG.equals(sig.getNamespaceURI()) && "Signature".equals(sig.getLocalName()))) {
            sig = sig.getParentNode();
        }
        // Reaching the top of the tree without a match means no Signature element encloses this
        // transform.
        if (sig == null) {
            throw new TransformException("The enveloped-signature transform is not inside a Signature element.");
        }
        // A whole tree keeps its form, with the signature as the node it leaves out.
        if (nodeSet instanceof TreeNodeSetData && ((TreeNodeSetData) nodeSet).getOmittedNode() == null) {
            TreeNodeSetData tree = (TreeNodeSetData) nodeSet;
            return new TreeNodeSetData(tree.getTopNode(), tree.isWithComments(), sig);
        }
        // Nodes for which isAncestorOrSelf holds against the signature are dropped, and the rest
        // keep their iteration order.
        List output = new LinkedList();
        for (Iterator iter = nodeSet.iterator(); iter.hasNext(); ) {
            Node n = (Node) iter.next();
            if (!TransformUtil.isAncestorOrSelf(n, sig)) {
                output.add(n);
            }
        }
        return new NodeSetDataImpl(new TransformUtil.ListIterator(output));
    }
}
