/*
 * All parsing goes through one namespace-aware builder setup, in which any DOCTYPE makes the parse
 * fail, and every parse error becomes a TeamRepositoryException. The query helpers pick elements
 * out of node lists by namespace and local name. asXMLString turns a memento's DOM back into text.
 */
package com.ibm.team.process.internal.common.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.repository.common.TeamRepositoryException;

/** Reading and writing XML documents (namespace aware). */
public class XMLUtil {

	private XMLUtil() {
	}

	public static Document getXmlDocument(InputStream input) throws TeamRepositoryException {
		try {
			// Each call makes a new factory and builder, so calls share no parser state.
			return newBuilder().parse(input);
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	public static Document constructDocument(String xml) throws TeamRepositoryException {
		// The text is encoded to UTF-8 bytes before it is parsed.
		return getXmlDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static DocumentBuilder newBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// With this feature set, a document that contains a DOCTYPE declaration fails to parse.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
		return factory.newDocumentBuilder();
	}

	/** The nodes an XPath expression selects in a document. */
	public static NodeList getNodes(Document document, String xpath) throws XPathExpressionException {
		// Each call makes a new XPath object, and the expression is evaluated to a node-set.
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
	}

	/** The elements among the nodes with the local name and namespace. */
	public static List<Node> getNodes(NodeList nodes, String localName, String namespaceURI) {
		List<Node> result = new ArrayList<Node>();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only element nodes count, and both local name and namespace must match exactly.
			// localName and namespaceURI must be non-null, since equals is called on them.
			if (node.getNodeType() == Node.ELEMENT_NODE && localName.equals(node.getLocalName())
					&& namespaceURI.equals(node.getNamespaceURI())) {
				result.add(node);
			}
		}
		return result;
	}

	/** The first element among the nodes with the local name and namespace, or null. */
	public static Node getElement(NodeList nodes, String localName, String namespaceURI) {
		List<Node> elements = getNodes(nodes, localName, namespaceURI);
		return elements.isEmpty() ? null : elements.get(0);
	}

	public static Node getAttributeNode(Node node, String localName, String namespaceURI) {
		// A null node, or a node without attributes such as a text node, gives null.
		if (node == null || node.getAttributes() == null) {
			return null;
		}
		return node.getAttributes().getNamedItemNS(namespaceURI, localName);
	}

	public static String getAttributeValue(Node node, String localName, String namespaceURI) {
		Node attribute = getAttributeNode(node, localName, namespaceURI);
		// A missing attribute gives null.
		return attribute == null ? null : attribute.getNodeValue();
	}

	/** The memento's document as UTF-8 XML text. */
	public static String asXMLString(XMLMemento memento) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// Only the output encoding is set; other output properties keep the transformer's
			// defaults.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(memento.getDocument()), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			// Transformer failures are rethrown unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
