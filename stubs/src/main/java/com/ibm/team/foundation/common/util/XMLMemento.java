/*
 * Stand-in for the repository server's XML memento (host code that can't be had): a memento over
 * a DOM element.
 */
package com.ibm.team.foundation.common.util;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLMemento implements IMemento {

    private final Document document;
    private final Element element;

    public XMLMemento(Document document, Element element) {
        this.document = document;
        this.element = element;
    }

    /** The memento of the document's root element; CoreException when the XML is malformed. */
    public static XMLMemento createReadRoot(Reader reader) throws CoreException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(new InputSource(reader));
            return new XMLMemento(document, document.getDocumentElement());
        } catch (Exception e) {
            throw new CoreException(new Status(IStatus.ERROR, "com.ibm.team.foundation.common", "Cannot read XML: " + e.getMessage(), e));
        }
    }

    /** A new document whose root element has the type. */
    public static XMLMemento createWriteRoot(String type) {
        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = document.createElement(type);
            document.appendChild(root);
            return new XMLMemento(document, root);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Document getDocument() {
        return document;
    }

    public Element getElement() {
        return element;
    }

    public IMemento createChild(String type) {
        Element child = document.createElement(type);
        element.appendChild(child);
        return new XMLMemento(document, child);
    }

    public IMemento getChild(String type) {
        IMemento[] children = getChildren(type);
        return children.length == 0 ? null : children[0];
    }

    public IMemento[] getChildren(String type) {
        List<IMemento> result = new ArrayList<IMemento>();
        NodeList nodes = element.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n instanceof Element && (type == null || type.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())
                    || type.equals(n.getNodeName()))) {
                result.add(new XMLMemento(document, (Element) n));
            }
        }
        return result.toArray(new IMemento[result.size()]);
    }

    public IMemento[] getChildren() {
        return getChildren(null);
    }

    public String getString(String key) {
        return element.hasAttribute(key) ? element.getAttribute(key) : null;
    }

    public void putString(String key, String value) {
        if (value == null) {
            element.removeAttribute(key);
        } else {
            element.setAttribute(key, value);
        }
    }

    public Boolean getBoolean(String key) {
        String value = getString(key);
        return value == null ? null : Boolean.valueOf(value);
    }

    public void putBoolean(String key, boolean value) {
        putString(key, String.valueOf(value));
    }

    public void putTextData(String text) {
        element.setTextContent(text);
    }

    /** Writes the document as XML. */
    public void save(java.io.Writer writer) throws java.io.IOException {
        try {
            javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(new javax.xml.transform.dom.DOMSource(document),
                    new javax.xml.transform.stream.StreamResult(writer));
        } catch (javax.xml.transform.TransformerException e) {
            throw new java.io.IOException(e);
        }
    }
}
