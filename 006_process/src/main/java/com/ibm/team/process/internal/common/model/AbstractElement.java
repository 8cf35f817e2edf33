package com.ibm.team.process.internal.common.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.team.process.common.IProcessConfigurationElement;

/**
 * An element of a process model read from XML: namespace, name, attributes in document order and
 * child elements, optionally with its start and end offset in the source text.
 */
public abstract class AbstractElement implements IProcessConfigurationElement {

	private AbstractElement fParent;
	private final String fNamespaceURI;
	private final String fName;
	/**
	 * Insertion order is kept so toXML writes attributes in document order; an id passed to the
	 * constructor always comes first.
	 */
	private final Map<String, String> fAttributes = new LinkedHashMap<String, String>();
	private final List<AbstractElement> fChildren = new ArrayList<AbstractElement>();
	private StringBuilder fText;
	/**
	 * Both offsets stay -1 unless setOffsets records them.
	 */
	private int fStartOffset = -1;
	private int fEndOffset = -1;

	/** @param id the value of the id attribute, or null */
	public AbstractElement(AbstractElement parent, String namespaceURI, String name, String id) {
		fParent = parent;
		fNamespaceURI = namespaceURI;
		fName = name;
		if (id != null) {
			fAttributes.put("id", id); //$NON-NLS-1$
		}
	}

	public String getNamespaceURI() {
		return fNamespaceURI;
	}

	public String getName() {
		return fName;
	}

	public AbstractElement getParentElement() {
		return fParent;
	}

	/**
	 * Only the back reference changes; the element is not moved out of the old parent's child
	 * list.
	 */
	public void setParent(AbstractElement parent) {
		fParent = parent;
	}

	public String getAttribute(String name) {
		return fAttributes.get(name);
	}

	public String[] getAttributeNames() {
		// A snapshot array; later attribute changes do not show in it.
		return fAttributes.keySet().toArray(new String[fAttributes.size()]);
	}

	/** Sets an attribute, or removes it when the value is null. */
	public void modifyAttribute(String name, String value) {
		if (value == null) {
			fAttributes.remove(name);
		} else {
			fAttributes.put(name, value);
		}
	}

	public String getId() {
		return getAttribute("id"); //$NON-NLS-1$
	}

	public boolean isFinal() {
		// Only the text "true", in any case, counts; a missing attribute is false.
		return Boolean.parseBoolean(getAttribute("final")); //$NON-NLS-1$
	}

	public void addChildElement(AbstractElement child) {
		fChildren.add(child);
		// Adding sets the child's parent. Removing does not reset it, so a removed child still
		// points here.
		child.setParent(this);
	}

	public void removeChildElement(AbstractElement child) {
		fChildren.remove(child);
	}

	public List<? extends AbstractElement> getChildElements() {
		// The live list, not a copy; changes through it change this element.
		return fChildren;
	}

	public IProcessConfigurationElement[] getChildren() {
		return fChildren.toArray(new IProcessConfigurationElement[fChildren.size()]);
	}

	/** The children of a class, in document order. */
	protected <T extends AbstractElement> List<T> children(Class<T> type) {
		List<T> result = new ArrayList<T>();
		for (AbstractElement child : fChildren) {
			if (type.isInstance(child)) {
				result.add(type.cast(child));
			}
		}
		return result;
	}

	protected <T extends AbstractElement> T child(Class<T> type) {
		List<T> list = children(type);
		return list.isEmpty() ? null : list.get(0);
	}

	/** The child of a class whose id is the given one. */
	protected <T extends AbstractElement> T child(Class<T> type, String id) {
		for (T element : children(type)) {
			// A null id matches nothing, and neither does a child without an id.
			if (id != null && id.equals(element.getId())) {
				return element;
			}
		}
		return null;
	}

	void appendText(String text) {
		// Created lazily so getText stays null for an element that never had text, which toXML
		// tells apart from children.
		if (fText == null) {
			fText = new StringBuilder();
		}
		fText.append(text);
	}

	/** Replaces the element's text. */
	public void setText(String text) {
		fText = text == null ? null : new StringBuilder(text);
	}

	public String getText() {
		return fText == null ? null : fText.toString();
	}

	public int getStartOffset() {
		return fStartOffset;
	}

	public int getEndOffset() {
		return fEndOffset;
	}

	void setOffsets(int start, int end) {
		fStartOffset = start;
		fEndOffset = end;
	}

	public String toXML() {
		return toXML("", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * This element and its children as XML text, each level indented by a tab more (null: no indent,
	 * no line breaks); an element declares its namespace where it differs from its parent's.
	 */
	public String toXML(String indent, String lineDelimiter) {
		// Null arguments act as empty strings, which yields the whole element on a single line.
		if (indent == null) {
			indent = ""; //$NON-NLS-1$
		}
		if (lineDelimiter == null) {
			lineDelimiter = ""; //$NON-NLS-1$
		}
		StringBuilder buffer = new StringBuilder();
		buffer.append(indent).append('<').append(fName);
		// A namespace is declared only on the root or where it differs from the parent's, and not
		// when an xmlns attribute is already kept, which would write it twice.
		if (fNamespaceURI != null && fNamespaceURI.length() > 0 && !fAttributes.containsKey("xmlns") //$NON-NLS-1$
				&& (fParent == null || !fNamespaceURI.equals(fParent.getNamespaceURI()))) {
			buffer.append(" xmlns=\"").append(escape(fNamespaceURI)).append('"'); //$NON-NLS-1$
		}
		for (Map.Entry<String, String> attribute : fAttributes.entrySet()) {
			buffer.append(' ').append(attribute.getKey()).append("=\"").append(escape(attribute.getValue())).append('"'); //$NON-NLS-1$
		}
		// Text is trimmed, so whitespace-only text with no children still writes a self-closing
		// tag.
		String text = getText() == null ? null : getText().trim();
		if (fChildren.isEmpty() && (text == null || text.length() == 0)) {
			return buffer.append("/>").toString(); //$NON-NLS-1$
		}
		buffer.append('>');
		if (text != null && text.length() > 0) {
			buffer.append(escape(text));
		}
		for (AbstractElement child : fChildren) {
			// Each child goes one tab deeper, e.g. with "" and "\n": "<a>", "\t<b/>", "</a>" on
			// three lines. Without a delimiter no indent is added.
			buffer.append(lineDelimiter).append(child.toXML(lineDelimiter.length() == 0 ? "" : indent + "\t", lineDelimiter)); //$NON-NLS-1$
		}
		if (!fChildren.isEmpty()) {
			buffer.append(lineDelimiter).append(indent);
		}
		return buffer.append("</").append(fName).append('>').toString(); //$NON-NLS-1$
	}

	private static String escape(String value) {
		// "&" is replaced first so the entities added by the later replacements are not escaped
		// again.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
	}

	public String toString() {
		return toXML();
	}
}
