package com.ibm.team.workitem.capture.internal.memento;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * A memento stored as one XML element whose attributes hold the values, e.g.
 * {@code <screencapture FORMAT="PNG" style="0"/>}.
 */
public final class XMLMemento implements IMemento {

	private final Element fElement;

	private XMLMemento(Element element) {
		fElement = element;
	}

	/**
	 * Reads a memento from XML.
	 * 
	 * @throws IOException when the XML cannot be read or parsed
	 */
	public static XMLMemento createReadRoot(Reader reader) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are kept as nodes instead of being replaced by their text.
			factory.setExpandEntityReferences(false);
			// Refuses any DOCTYPE, so no entities can be declared; a parser that lacks this
			// feature throws, which ends as IOException below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			Document document = factory.newDocumentBuilder().parse(new InputSource(reader));
			return new XMLMemento(document.getDocumentElement());
		} catch (IOException e) {
			// Passed on unchanged, so the reader's own failure is not wrapped.
			throw e;
		} catch (Exception e) {
			// Parser setup and XML syntax errors are reported as IOException, the only checked
			// exception callers handle.
			throw new IOException(e.getMessage(), e);
		}
	}

	/**
	 * Creates an empty memento whose root element has the given name.
	 */
	public static XMLMemento createWriteRoot(String type) {
		try {
			Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element element = document.createElement(type);
			document.appendChild(element);
			return new XMLMemento(element);
		} catch (Exception e) {
			// No feature is set here, so failing to build an empty document is unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the memento as XML and flushes the writer.
	 */
	public void save(Writer writer) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes"); //$NON-NLS-1$
			transformer.transform(new DOMSource(fElement.getOwnerDocument()), new StreamResult(writer));
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		}
		// The writer is flushed but left open for the caller.
		writer.flush();
	}

	public String getString(String key) {
		// getAttribute gives an empty string for a missing attribute, so presence is tested first
		// to keep null apart from an empty value.
		return fElement.hasAttribute(key) ? fElement.getAttribute(key) : null;
	}

	public void putString(String key, String value) {
		if (value == null) {
			fElement.removeAttribute(key);
		} else {
			fElement.setAttribute(key, value);
		}
	}

	public Integer getInteger(String key) {
		String value = getString(key);
		if (value == null) {
			return null;
		}
		try {
			// Spaces around the number are allowed; any other text, or a value beyond int range,
			// gives null instead of an error.
			return Integer.valueOf(value.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public void putInteger(String key, int value) {
		fElement.setAttribute(key, String.valueOf(value));
	}
}
