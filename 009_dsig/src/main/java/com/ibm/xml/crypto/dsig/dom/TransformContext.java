package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;
import com.ibm.xml.crypto.dsig.dom.transform.XPath2Transformer;
import com.ibm.xml.crypto.dsig.dom.transform.XPathTransformer;

import java.util.List;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * State of one run of transforms, kept in the crypto context under this class while they run.
 * An XPath transform evaluates its expression on every node of the input, namespace nodes
 * included, so those must be real attributes of the tree: when the transforms hold one, the
 * dereferenced tree gets every in-scope namespace declaration written out (fixTree), and
 * mightCleanTree takes them away again.
 */
public class TransformContext {

    public final AlgorithmFactory afactory;

    private final boolean needsFix;

    /**
     * This is null while no declarations have been added.
     */
    private Vector added;

    public TransformContext(AlgorithmFactory afactory, List transforms) {
        this.afactory = afactory;
        boolean fix = false;
        if (transforms != null) {
            // A single XPath or XPath 2 transform anywhere in the list is enough to require the
            // fix.
            for (int i = 0; i < transforms.size(); i++) {
                Object tr = transforms.get(i);
                if (tr instanceof XPathTransformer || tr instanceof XPath2Transformer) {
                    fix = true;
                }
            }
        }
        this.needsFix = fix;
    }

    /**
     * Writes out the namespace declarations in the tree of the node when the transforms need them.
     */
    public void mightFixTree(Node node) {
        // Only the first call writes the declarations. Later calls do nothing until mightCleanTree
        // runs.
        if (needsFix && added == null) {
            added = TransformUtil.fixTree(node);
        }
    }

    /**
     * Removes the declarations that mightFixTree added.
     */
    public void mightCleanTree() {
        if (added != null) {
            TransformUtil.cleanTree(added);
            // Reset, so that a later mightFixTree can fix the tree again.
            added = null;
        }
    }
}
