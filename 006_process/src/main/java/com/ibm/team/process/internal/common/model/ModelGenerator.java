/*
 * Parses XML text with a SAX parser into a tree of model elements. For each start tag it asks the
 * model to create an element from the namespace and tag name, then hangs it under the element on
 * top of a stack. Directives must be set before generate runs. They decide whether xmlns
 * attributes are kept and whether each element gets start and end offsets into the text. Offsets
 * come from the parser locator's line and column, mapped through a table of the offsets where each
 * line starts.
 */
package com.ibm.team.process.internal.common.model;

import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds a model's element tree from XML text with a SAX parser; the model names the element class
 * for each tag. Directives: element offsets, xmlns attributes.
 */
public class ModelGenerator {

	private final AbstractModel fModel;
	/**
	 * Directive values keyed by name; hasDirective counts a missing key, a null value or
	 * Boolean.FALSE as off and any other value as on.
	 */
	private final Map<String, Object> fDirectives = new HashMap<String, Object>();

	public ModelGenerator(AbstractModel model) {
		fModel = model;
	}

	public void setDirective(String directive, Object value) {
		fDirectives.put(directive, value);
	}

	public boolean hasDirective(String directive) {
		Object value = fDirectives.get(directive);
		return value != null && !Boolean.FALSE.equals(value);
	}

	/** The root element of the text, or null for an empty text. */
	public AbstractElement generate(final String xml) throws Exception {
		// A null or whitespace-only text returns null before any parser is created.
		if (xml == null || xml.trim().length() == 0) {
			return null;
		}
		final boolean offsets = hasDirective(ElementBuilderDirectives.COMPUTE_ELEMENT_OFFSETS);
		final boolean xmlns = hasDirective(ElementBuilderDirectives.INCLUDE_XMLNS_ATTRIBUTE);
		// The line-start table is only built when offsets are wanted, since only the offset
		// directive reads it.
		final int[] lineStarts = offsets ? lineStarts(xml) : null;
		// A one-slot array lets the anonymous handler store the root, as locals it captures must
		// be final.
		final AbstractElement[] root = new AbstractElement[1];
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// With namespace awareness on, xmlns attributes are only reported to the handler when this
		// feature is set, so it follows the xmlns directive.
		factory.setFeature("http://xml.org/sax/features/namespace-prefixes", xmlns); //$NON-NLS-1$
		// These three settings keep the parser from loading external general entities, external
		// parameter entities and external DTDs.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), new DefaultHandler() {
			private final Deque<AbstractElement> fStack = new ArrayDeque<AbstractElement>();
			private final Deque<Integer> fStarts = new ArrayDeque<Integer>();
			private Locator fLocator;

			@Override
			public void setDocumentLocator(Locator locator) {
				fLocator = locator;
			}

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				AbstractElement parent = fStack.peek();
				// When the parser gives no local name, the qualified name is passed instead.
				AbstractElement element = fModel.createElement(parent, uri, localName.length() > 0 ? localName : qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					String name = attributes.getQName(i);
					// Any attribute whose qualified name begins with "xmlns" is dropped unless the
					// xmlns directive is on.
					if (!xmlns && name.startsWith("xmlns")) { //$NON-NLS-1$
						continue;
					}
					element.modifyAttribute(name, attributes.getValue(i));
				}
				// Only the first element opens with an empty stack, so it becomes the root.
				if (parent == null) {
					root[0] = element;
				} else {
					parent.addChildElement(element);
				}
				fStack.push(element);
				if (offsets) {
					int end = offset(lineStarts, fLocator);
					// At a start tag the locator stands just past its '>', so the last '<' before
					// that is where the tag begins; for "<a><b/></a>", <b/> ends at offset 7 and
					// lastIndexOf('<', 6) gives 3.
					fStarts.push(Integer.valueOf(xml.lastIndexOf('<', Math.max(0, end - 1))));
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				// Text goes to the innermost open element; one run of text may arrive in several
				// calls, each appended in turn.
				AbstractElement current = fStack.peek();
				if (current != null) {
					current.appendText(new String(ch, start, length));
				}
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				AbstractElement element = fStack.pop();
				if (offsets) {
					// Start offsets are pushed and popped in the same nesting order as the
					// elements, so each end offset pairs with its own start.
					element.setOffsets(fStarts.pop().intValue(), offset(lineStarts, fLocator));
				}
			}
		});
		return root[0];
	}

	private static int[] lineStarts(String text) {
		// Starts at 1 because text with no newline is still one line.
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				count++;
			}
		}
		int[] starts = new int[count];
		int line = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				// starts[0] stays 0 and each '\n' at index i starts a line at i + 1; "ab\ncd"
				// gives {0, 3}.
				starts[line++] = i + 1;
			}
		}
		return starts;
	}

	/** The offset just after the markup the parser has read (line and column are 1-based). */
	private static int offset(int[] lineStarts, Locator locator) {
		return lineStarts[locator.getLineNumber() - 1] + locator.getColumnNumber() - 1;
	}
}
