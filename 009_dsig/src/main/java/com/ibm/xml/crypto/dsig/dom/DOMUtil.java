package com.ibm.xml.crypto.dsig.dom;

import org.w3c.dom.Node;

/**
 * DOM navigation helpers.
 */
public class DOMUtil {

    private DOMUtil() {
    }

    /**
     * The first child; the documents are parsed with entity references expanded, so the children
     * are the plain DOM children.
     */
    public static Node getFirstChild2(Node node) {
        return node.getFirstChild();
    }

    /**
     * Like getFirstChild2, this returns the plain DOM sibling.
     */
    public static Node getNextSibling2(Node node) {
        return node.getNextSibling();
    }

    /**
     * The first element child of the node, or null (also for a null node).
     */
    public static Node getFirstChildElement(Node node) {
        if (node == null) {
            return null;
        }
        Node child = node.getFirstChild();
        // Skips text, comment and processing-instruction nodes, such as whitespace between
        // elements.
        while (child != null && child.getNodeType() != Node.ELEMENT_NODE) {
            child = child.getNextSibling();
        }
        return child;
    }

    /**
     * The next element sibling of the node, or null.
     */
    public static Node getNextElement(Node node) {
        if (node == null) {
            return null;
        }
        Node next = node.getNextSibling();
        while (next != null && next.getNodeType() != Node.ELEMENT_NODE) {
            next = next.getNextSibling();
        }
        return next;
    }

    public static void removeAllChildren(Node node) {
        Node child;
        // Always removes the current first child until none is left; walking a live child NodeList
        // while removing would skip nodes.
        while ((child = node.getFirstChild()) != null) {
            node.removeChild(child);
        }
    }
}
