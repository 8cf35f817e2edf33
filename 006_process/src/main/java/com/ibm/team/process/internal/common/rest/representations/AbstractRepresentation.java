/*
 * Turns a representation's public instance fields into XML by reflection and reads XML back into
 * them. toXmlString first asks the content-type handlers, loaded once and cached for the whole
 * class; only when none claims fContentType does it build a DOM, with writeFields and writeValue
 * calling each other to descend into nested objects. fromXml parses with a builder that loads no
 * external content, then readFields and readValue mirror that walk, creating nested objects
 * through no-argument constructors. Reading assigns only fields whose elements appear, so the rest
 * keep their earlier values.
 */
package com.ibm.team.process.internal.common.rest.representations;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.ServiceLoader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * A REST representation: its public fields are its content. In plain XML the root element is the
 * class name without "Representation", starting lower case; each non-null field is an element of
 * its own name holding its text, or, for an object, the elements of that object's fields; an
 * array or collection repeats the element once per entry. fromXml reads the same form back.
 * A representation with an RDF/XML namespace writes that form as RDF/XML: the root is a typed
 * node whose rdf:about is its uri field (empty: the document's own URL), the elements are of that
 * namespace, and an object is a blank node.
 * Another content type (RDF) is written by the first {@link IRepresentationContentTypeHandler}
 * that handles it.
 */
public abstract class AbstractRepresentation extends RepresentationBase {

	/**
	 * Default for fContentType; handlers are asked about it too, so a handler claiming this type
	 * would take over plain XML output.
	 */
	public static final String CONTENT_TYPE_XML = "application/xml;charset=UTF-8"; //$NON-NLS-1$

	private static final String SUFFIX = "Representation"; //$NON-NLS-1$

	/**
	 * RDF syntax namespace URI, used to qualify the rdf:about and rdf:parseType attributes.
	 */
	private static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#"; //$NON-NLS-1$

	/**
	 * Null until the first getHandlers call, then holds the loaded handlers for the life of the
	 * class, shared by every instance.
	 */
	private static List<IRepresentationContentTypeHandler> fHandlers;

	private String fContentType = CONTENT_TYPE_XML;

	public String getContentType() {
		return fContentType;
	}

	public void setContentType(String contentType) {
		fContentType = contentType;
	}

	@Override
	public String toXmlString() throws TeamRepositoryException {
		// Handlers are tried in ServiceLoader order and the first match wins; this loop sits
		// outside the try, so a handler's exceptions reach the caller unwrapped.
		for (IRepresentationContentTypeHandler handler : getHandlers()) {
			if (handler.handles(fContentType)) {
				return handler.getContent(this);
			}
		}
		try {
			Document document = newDocumentBuilder().newDocument();
			RDFNamespace namespace = getRdfXmlNamespace();
			Element root = createElement(document, namespace, getRootElementName());
			document.appendChild(root);
			for (Field field : getContentFields(getClass())) {
				// Only in RDF/XML does a public uri field set the root's rdf:about; a null uri
				// gives an empty one.
				if (namespace != null && field.getName().equals("uri")) { //$NON-NLS-1$
					root.setAttributeNS(RDF, "rdf:about", Objects.toString(field.get(this), "")); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			writeFields(document, root, this, namespace);
			// An identity transformer copies the DOM to text with the encoding set to UTF-8,
			// matching CONTENT_TYPE_XML.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8"); //$NON-NLS-1$
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(document), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	public void fromXml(String xml) throws TeamRepositoryException {
		try {
			Document document = newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			fromXml(document.getDocumentElement());
		} catch (TeamRepositoryException e) {
			// Rethrown as is so an error from the element reader is not wrapped twice; parse and
			// builder setup errors go to the clause below.
			throw e;
		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}

	/**
	 * Can be called with any element, such as one nested in a larger document; the element's own
	 * name is not checked, only its direct children are matched to fields.
	 */
	public void fromXml(Element element) throws TeamRepositoryException {
		try {
			readFields(element, this);
		} catch (ReflectiveOperationException e) {
			throw new TeamRepositoryException(e);
		} catch (RuntimeException e) {
			throw new TeamRepositoryException(e);
		}
	}

	/** The namespace of an XML form that is RDF/XML, or null for plain XML. */
	protected RDFNamespace getRdfXmlNamespace() {
		return null;
	}

	/**
	 * Example: ProjectAreaRepresentation drops its suffix to ProjectArea and becomes projectArea;
	 * a class named just Representation keeps the whole name, giving representation.
	 */
	protected String getRootElementName() {
		String name = getClass().getSimpleName();
		if (name.endsWith(SUFFIX) && name.length() > SUFFIX.length()) {
			name = name.substring(0, name.length() - SUFFIX.length());
		}
		return Character.toLowerCase(name.charAt(0)) + name.substring(1);
	}

	/**
	 * Synchronized so the list is loaded at most once even under concurrent first calls, and is
	 * fully built before fHandlers is assigned.
	 */
	private static synchronized List<IRepresentationContentTypeHandler> getHandlers() {
		if (fHandlers == null) {
			List<IRepresentationContentTypeHandler> handlers = new ArrayList<IRepresentationContentTypeHandler>();
			for (IRepresentationContentTypeHandler handler : ServiceLoader.load(IRepresentationContentTypeHandler.class,
					AbstractRepresentation.class.getClassLoader())) {
				handlers.add(handler);
			}
			fHandlers = handlers;
		}
		return fHandlers;
	}

	/**
	 * Namespace awareness gives parsed elements the local names getChildren matches on; the
	 * features turn off external general and parameter entities, external DTD loading, XInclude
	 * and entity expansion.
	 */
	private static DocumentBuilder newDocumentBuilder() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * Takes public non-static fields, inherited ones included; Class.getFields promises no order,
	 * so element order need not follow declaration order.
	 */
	private static List<Field> getContentFields(Class<?> type) {
		List<Field> fields = new ArrayList<Field>();
		for (Field field : type.getFields()) {
			if (!Modifier.isStatic(field.getModifiers())) {
				fields.add(field);
			}
		}
		return fields;
	}

	/**
	 * Simple values become element text via toString; anything else, for example a DTO-like
	 * object, is written as a nested element with its own fields.
	 */
	private static boolean isSimple(Class<?> type) {
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type) || type == Boolean.class
				|| type == Character.class || type.isEnum();
	}

	private static Element createElement(Document document, RDFNamespace namespace, String name) {
		return namespace == null ? document.createElement(name) : document.createElementNS(namespace.uri(), namespace.prefix() + ":" + name); //$NON-NLS-1$
	}

	private static void writeFields(Document document, Element parent, Object object, RDFNamespace namespace) throws IllegalAccessException {
		for (Field field : getContentFields(object.getClass())) {
			Object value = field.get(object);
			if (value == null) {
				continue;
			}
			// Arrays and collections are flattened: each entry becomes a sibling element named
			// after the field, so three strings in a field names give three names elements and an
			// empty list gives none.
			if (value.getClass().isArray()) {
				for (int i = 0; i < Array.getLength(value); i++) {
					writeValue(document, parent, field.getName(), Array.get(value, i), namespace);
				}
			} else if (value instanceof Collection) {
				for (Object entry : (Collection<?>) value) {
					writeValue(document, parent, field.getName(), entry, namespace);
				}
			} else {
				writeValue(document, parent, field.getName(), value, namespace);
			}
		}
	}

	private static void writeValue(Document document, Element parent, String name, Object value, RDFNamespace namespace) throws IllegalAccessException {
		// Null entries inside arrays or collections are skipped, so reading back yields a shorter
		// list with no gap.
		if (value == null) {
			return;
		}
		Element element = createElement(document, namespace, name);
		parent.appendChild(element);
		if (isSimple(value.getClass())) {
			element.setTextContent(value.toString());
		} else {
			if (namespace != null) {
				element.setAttributeNS(RDF, "rdf:parseType", "Resource"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			writeFields(document, element, value, namespace);
		}
	}

	private static void readFields(Element element, Object object) throws ReflectiveOperationException {
		for (Field field : getContentFields(object.getClass())) {
			List<Element> children = getChildren(element, field.getName());
			// Absent elements and final fields are left untouched, so a value such as a list made
			// by an initializer survives.
			if (children.isEmpty() || Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			Class<?> type = field.getType();
			if (type.isArray()) {
				// Sized to the number of matching children, so three tag elements give a new array
				// of length 3 that replaces any earlier one.
				Object array = Array.newInstance(type.getComponentType(), children.size());
				for (int i = 0; i < children.size(); i++) {
					Array.set(array, i, readValue(children.get(i), type.getComponentType()));
				}
				field.set(object, array);
			} else if (Collection.class.isAssignableFrom(type) && type.isAssignableFrom(ArrayList.class)) {
				Class<?> entryType = Object.class;
				// The entry type comes from the generic argument when it is a plain class, so
				// List<Integer> reads Integer entries; a raw list or wildcard gives Object, which
				// reads each entry as text.
				if (field.getGenericType() instanceof ParameterizedType) {
					Type argument = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
					if (argument instanceof Class) {
						entryType = (Class<?>) argument;
					}
				}
				List<Object> list = new ArrayList<Object>();
				for (Element child : children) {
					list.add(readValue(child, entryType));
				}
				field.set(object, list);
			} else {
				// Only the first matching child is read; any further ones are ignored.
				field.set(object, readValue(children.get(0), type));
			}
		}
	}

	private static Object readValue(Element element, Class<?> type) throws ReflectiveOperationException {
		// Text is trimmed for every type except String, Object and char, which use the raw text
		// with its whitespace.
		String text = element.getTextContent().trim();
		if (type == String.class || type == Object.class) {
			return element.getTextContent();
		} else if (type == boolean.class || type == Boolean.class) {
			// Boolean.valueOf yields true only for the word true in any case; any other text,
			// empty included, yields false instead of failing.
			return Boolean.valueOf(text);
		} else if (type == int.class || type == Integer.class) {
			return Integer.valueOf(text);
		} else if (type == long.class || type == Long.class) {
			return Long.valueOf(text);
		} else if (type == double.class || type == Double.class) {
			return Double.valueOf(text);
		} else if (type == float.class || type == Float.class) {
			return Float.valueOf(text);
		} else if (type == short.class || type == Short.class) {
			return Short.valueOf(text);
		} else if (type == char.class || type == Character.class) {
			return Character.valueOf(element.getTextContent().charAt(0));
		} else if (type.isEnum()) {
			// Constants are matched by name(), case-sensitively; text matching none throws, and
			// fromXml wraps that.
			for (Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(text)) {
					return constant;
				}
			}
			throw new IllegalArgumentException(text);
		}
		// Needs an accessible no-argument constructor; the new object's fields are then filled
		// from this element's children.
		Object value = type.getDeclaredConstructor().newInstance();
		readFields(element, value);
		return value;
	}

	private static List<Element> getChildren(Element element, String name) {
		List<Element> children = new ArrayList<Element>();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				// Elements made without namespace support have a null local name, so the node name
				// is used; parsed elements match by local name whatever their prefix.
				String childName = child.getLocalName() != null ? child.getLocalName() : child.getNodeName();
				if (childName.equals(name)) {
					children.add((Element) child);
				}
			}
		}
		return children;
	}
}
