package com.ibm.xml.crypto.dsig.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set handed over as an iterator of DOM nodes in document order.
 */
public class NodeSetDataImpl implements NodeSetData {

    private final Iterator nodes;

    /**
     * The same iterator is returned every time, so the nodes can be walked through only once.
     */
    public NodeSetDataImpl(Iterator nodes) {
        this.nodes = nodes;
    }

    public Iterator iterator() {
        return nodes;
    }
}
