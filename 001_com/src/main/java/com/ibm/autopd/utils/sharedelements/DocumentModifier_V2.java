package com.ibm.autopd.utils.sharedelements;

import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class has methods to retrieve an element, or set a value of an element's
 * attribute matching a given path into an xml file. The path notation is
 * element.element(attributeOfElement=attributeValue).
 * 
 * <p>
 * More than one attribute can be filtered, for example
 * Doc.Le(a=1#b=2) filters for a <code>Le</code> element
 * with the attribute 'a' equal to '1' AND the attribute 'b'
 * equal to '2'. Element names and attribute values are compared ignoring case.
 * 
 * <p>
 * In the path, the following are default delimiters for each part:
 * "." separates properties within a path, "(" and ")" enclose the attribute
 * filter of an element, "#" separates attributes within a filter and "="
 * separates an attribute name from its value.
 * They can be changed by calling a set method.
 * 
 * <p>
 * Use "ELEMENT**TEXT" to get text value of Element. For example, if you pass in
 * ELEMENT**TEXT to getAttributeValue, it will return the text value of the
 * element denoted by the path.
 * In getMultipleAttributes an index can be passed in with "[]" on ELEMENT**TEXT:
 * ELEMENT**TEXT[2] for example, will retrieve the 3rd text node among the
 * children of the element.
 */
public class DocumentModifier_V2 {
	private static final String Copyright = "(C) COPYRIGHT Sample Vendor Co., 2005, 2006. All Rights Reserved * Licensed Materials - Property of Sample Vendor Co. US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Co.";

	Document doc;

	String filename;

	private	String PROPERTY_DELIMITER = ".";

	private String ELEMENT_DELIMITER = "()";

	private String ATTRIBUTE_DELIMITER = "#";

	private String VALUE_DELIMITER = "=";

	private String CDATA_ELEMENT = "ELEMENT**TEXT";
	
	private boolean useNameSpace = false;

	public DocumentModifier_V2(String filename) {
		this.filename = filename;
		doc = XMLUtils_V2.getDocumentFromFile(filename);
	}

	/**
	 * Returns back the element that contains the attribute that is being searched
	 * for based upon the given path
	 * 
	 * @param path
	 *            The path to the attribute that is retrieved
	 * @return Returns the element that contains the attribute being searched for,
	 *         the first one if several match
	 */
	public Element getAttributeElement(String path) {
		Vector v = findNodes(path, true);
		// When several elements match, the first in document order is returned, the same as for a
		// single match.
		if (v.size() == 1) {
			return (Element) v.get(0);
		}
		else if(v.size() > 1) {
			return (Element) v.get(0);
		}
		return null;
	}

	/**
	 * Gets the values of multiple attributes of all elements matching the path
	 * 
	 * @param path
	 *            The path to the element containing the attributes
	 * @param attributes
	 *            The vector containing the names of the attributes that will have
	 *            their values retrieved
	 * @param delimiter
	 *            The string delimiter between the results of multiple elements
	 * @param oneLine
	 *            if true, only the values are written, separated by the attribute
	 *            delimiter; if false, each element is written as
	 *            (name=value#name=value)
	 * @return a string of the results of retrieving multiple attributes
	 */
	public String getMultipleAttributes(String path, Vector attributes, String delimiter, boolean oneLine) {
		Vector v = findNodes(path, true);
		// No matches yields an empty string, not null.
		if (v.size() <= 0) {
			return "";
		}
		if (!oneLine) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < v.size(); i++) {
				Element current = (Element) v.get(i);
				if (i > 0) {
					sb.append(delimiter);
				}
				StringBuffer temp = new StringBuffer();
				// Each element's block opens with the first character of ELEMENT_DELIMITER, "(" by
				// default, and closes with the second.
				temp.append(ELEMENT_DELIMITER.charAt(0));
				for (int j = 0; j < attributes.size(); j++) {
					String next = (String) attributes.get(j);
					String value;
					if (next.indexOf(CDATA_ELEMENT) == -1)
						value = current.getAttribute(next);
					else {
						if (next.indexOf("[") == -1)
							value = getTextFromElement(current);
						else {
							// "ELEMENT**TEXT[2]" passes index 2, the third text child; the bracket
							// content must parse as an int or NumberFormatException is thrown.
							value = getTextFromElement(current, Integer.parseInt(next.substring(
									next.indexOf("[") + 1, next.indexOf("]"))));
						}

					}

					// A separator goes in only after the first name=value pair has been written,
					// giving "(a=1#b=2)".
					if (temp.indexOf(VALUE_DELIMITER) != -1) {
						temp.append(ATTRIBUTE_DELIMITER);
					}
					temp.append(next);
					temp.append(VALUE_DELIMITER);
					temp.append(value);
				}
				temp.append(ELEMENT_DELIMITER.charAt(1));
				sb.append(temp);
			}
			return sb.toString();
		} else {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < v.size(); i++) {
				Element current = (Element) v.get(i);
				if (i > 0) {
					sb.append(delimiter);
				}
				for (int j = 0; j < attributes.size(); j++) {
					String next = (String) attributes.get(j);
					String value;
					if (next.indexOf(CDATA_ELEMENT) == -1)
						value = current.getAttribute(next);
					else {
						if (next.indexOf("[") == -1)
							value = getTextFromElement(current);
						else {
							value = getTextFromElement(current, Integer.parseInt(next.substring(
									next.indexOf("[") + 1, next.indexOf("]"))));
						}
					}
					// In one-line mode only values are written, with "#" between attributes and
					// the caller's delimiter between elements: "1#2!!3#4".
					if (j > 0) {
						sb.append(ATTRIBUTE_DELIMITER);
					}
					sb.append(value);
				}
			}
			return sb.toString();
		}

	}

	/**
	 * Returns an attribute's value matching the given path
	 * 
	 * @param path
	 *            The path to an attribute or element
	 * @param attribute
	 *            Attribute name whose value to return. If attribute is
	 *            CDATA_ELEMENT, then return text node value of the element
	 * @return Attribute's value
	 */
	public String getAttributeValue(String path, String attribute) {
		Element e = getAttributeElement(path);
		if (e != null) {
			// the call could be to get the Text value of the output
			if (attribute.equals(CDATA_ELEMENT) == false) {
				return e.getAttribute(attribute);
			}
			else {
				// call our shared method to do this
				return getTextValue(path);
			}
			
		}
		return null;
	}

	/**
	 * Returns the text value of the first child (if it is a TEXT_NODE) of the
	 * element at the given path
	 * 
	 * @param path
	 *            The path to a text value
	 * @return A string representation of the text value
	 */
	public String getTextValue(String path) {
		return getTextFromElement(getAttributeElement(path));
	}

	/**
	 * If an element has multiple text nodes among its children, then you can
	 * retrieve the one if interest by passing in this particular index
	 * 
	 * @param incomingE
	 *            The element whose text nodes are searched
	 * @param index
	 *            The index of the text node among the element's text node children
	 * @return The value of the text node, or an empty string
	 */
	public String getTextFromElement(Element incomingE, int index) {
		if (incomingE != null) {
			NodeList nl = incomingE.getChildNodes();
			System.out.println(nl.getLength());
			Vector v = new Vector();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() == Node.TEXT_NODE) {
					v.add(n);
				}
			}

			// Vector.get throws ArrayIndexOutOfBoundsException when index is not below the number
			// of text children, rather than returning null.
			Node node = (Node) v.get(index);
			if (node != null && node.getNodeType() == Node.TEXT_NODE) {
				return node.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Retrieve the text of the element's first child if it is a text node
	 * 
	 * @param incomingE
	 *            The element whose text is retrieved
	 * @return The text value, or an empty string
	 */
	public String getTextFromElement(Element incomingE) {
		if (incomingE != null) {
			// Only the first child is checked, so an element whose first child is a comment or
			// another element yields "" even if text follows.
			Node n = incomingE.getFirstChild();
			if (n != null && n.getNodeType() == Node.TEXT_NODE) {
				return n.getNodeValue();
			}
		}
		return "";
	}

	/**
	 * Sets the text value of the element at the given path
	 * 
	 * @param path
	 *            The path to an element
	 * @param newValue
	 *            The new value of the text of the element
	 */
	public void setTextValue(String path, String newValue) {
		setTextValue(getAttributeElement(path), newValue);
	}

	/**
	 * Sets the text value of a given element
	 * 
	 * @param incomingE
	 *            Element to set the value of its text attribute
	 * @param newValue
	 *            New value of the text attribute
	 */
	public void setTextValue(Element incomingE, String newValue) {
		if (incomingE != null) {
			Node n = incomingE.getFirstChild();
			if (n != null && n.getNodeType() == Node.TEXT_NODE) {
				n.setNodeValue(newValue);
			}
			else {
				// With no leading text node, a new text node is appended after any existing
				// children rather than placed first.
				incomingE.appendChild(doc.createTextNode(newValue));
			}
		}
		// The file is written even when no element was found and nothing changed.
		save();
	}

	/**
	 * Sets the attribute's value of the element found in the path
	 * 
	 * @param path
	 *            The path to an element
	 * @param attribute
	 *            The attribute whose value will be set. If attribute is
	 *            CDATA_ELEMENT, then set the text value of the element
	 * @param newValue
	 *            The new value of the attribute
	 */
	public void setAttributeValue(String path, String attribute, String newValue) {
		setAttributeValue(getAttributeElement(path), attribute, newValue);
	}

	/**
	 * Sets the attribute's value of the element to a new value
	 * 
	 * @param incomingE
	 *            The element whose attribute's value will be set
	 * @param attribute
	 *            The name of the attribute whose value will be set. If attribute
	 *            is CDATA_ELEMENT, then set the text value of the element
	 * @param newValue
	 *            The new value of the attribute
	 */
	public void setAttributeValue(Element incomingE, String attribute, String newValue) {
		if (incomingE != null) {
			if (attribute.equals(CDATA_ELEMENT) == false) {
				StringBuffer sb = new StringBuffer(attribute);

				sb.append(VALUE_DELIMITER);
				sb.append(newValue);
				// The update is built as "name=value" and split again at the first "=", so an
				// attribute name containing "=" would be cut at that point.
				updateOneAttr(incomingE, sb.toString());
			}
			else {
				// it is a CDATA_ELEMENT so call a shared method
				setTextValue(incomingE, newValue);
			}
		}
		save();
	}

	/**
	 * Removes a given attribute and its value from the element located by the
	 * given path
	 * 
	 * @param path
	 *            The path to an element
	 * @param attribute
	 *            The name of the attribute to remove
	 */
	public void removeAttribute(String path, String attribute) {
		Element e = getAttributeElement(path);
		if (e != null) {
			e.removeAttribute(attribute);
		}
		save();
	}

	/**
	 * Removes a node (element) along with all its children located by the given
	 * path
	 * 
	 * @param path
	 *            The path to an element
	 */
	public void removeNode(String path) {
		Element e = getAttributeElement(path);
		if (e == null)
			return;
		Node parent = e.getParentNode();
		// The document node has no parent, so only the save is skipped for it.
		if (parent != null) {
			parent.removeChild(e);
			save();
		}
	}

	/**
	 * Adds an element (node) under the element found by the given path
	 * 
	 * @param path
	 *            The path to an element
	 * @param name
	 *            The name of the element to add
	 * @return The element that was created
	 */
	public Element addElement(String path, String name) {
		Element parent = getAttributeElement(path);
		if (parent == null)
			return null;
		// The new element is empty and goes last among the parent's children; the file is written
		// straight away.
		Element newElement = parent.getOwnerDocument().createElement(name);
		parent.appendChild(newElement);
		save();
		return newElement;
	}

	/**
	 * Finds the given path in the xml file and returns a vector of all matching
	 * nodes for the given path
	 * 
	 * @param path
	 *            The path to a node (element)
	 * @param abs
	 *            If true, path begins with the document element. If false, the
	 *            name of the document element is put in front of the path.
	 *            
	 * @return a vector of all Node objects matchings.
	 */
	public Vector findNodes(String path, boolean abs) {
		String modifiedPath = null;

		// A relative path gets the document element's name put in front, so "appender" becomes
		// "log4j:configuration.appender" for that root.
		if (abs == false) {
			path = modifyPropertyString(path);
		}

		// StringTokenizer treats each character of the delimiter as a separator and skips empty
		// tokens, so "a..b" is read as "a.b".
		StringTokenizer st = new StringTokenizer(path, PROPERTY_DELIMITER);

		NodeList nl = doc.getChildNodes();

		Vector nodes = new Vector();
		Vector parents = new Vector();

		parents.add(nl);

		while (st.hasMoreElements()) {
			String property = (String) st.nextElement();
			// position of the first start delimiter("(")
			int start = property.indexOf(ELEMENT_DELIMITER.charAt(0));
			// a second start delimiter means the condition itself contains the
			// delimiters, so it is taken as everything after the first one
			boolean noCondition = false;
			String condition = "";
			// The second search starts just past the first "(" (index start + 1); with no "(" at
			// all, start is -1 and the search runs from 0, so a plain name also counts as having
			// no condition.
			if (property.indexOf(ELEMENT_DELIMITER.charAt(0), start + 1) == -1) {
				noCondition = true;
			}
			else {
				// The condition is everything between the first "(" and the last character, so
				// "param(name=Fi(le))" keeps "name=Fi(le)" whole instead of being split at the
				// inner delimiters.
				condition = property.substring(start + 1, property.length() - 1);
			}
			// Tokenizing on both "(" and ")" yields the element name first; in the simple case the
			// next token is the whole condition, such as "name=SYSTEM".
			StringTokenizer childST = new StringTokenizer(property, ELEMENT_DELIMITER);
			// Each step replaces the working set with the child lists of the matching nodes, so a
			// path of n properties descends n levels starting from the document's own child list.
			parents = findAllChildren(childST.nextToken(), parents);
			if (childST.hasMoreTokens() || noCondition == false) {
				if (noCondition) {
					condition = childST.nextToken();
				}

				StringTokenizer stA = new StringTokenizer(condition, ATTRIBUTE_DELIMITER);
				while (stA.hasMoreElements()) {
					condition = stA.nextToken();
					// Every name=value pair narrows the set further, so "a=1#b=2" keeps only
					// elements matching both pairs; a pair with no "=" passes null to filter.
					parents = filter(parents, getName(condition), getValue(condition));
				}

			}
		}
		// This holds whatever the last step produced: Elements when the final property had a
		// condition, NodeLists from findAllChildren when it did not.
		return parents;
	}

	/**
	 * Saves the document to a file
	 * 
	 */
	public void save() {
		XMLUtils_V2.writeDocumentToFile(filename, doc);
	}

	/**
	 * Updates the attribute of an element
	 * 
	 * @param incomingE
	 *            The element that will have its attribute's value updated
	 * @param updateAttrs
	 *            A string array of the attributes to update
	 */
	private void updateOneElement(Element incomingE, String[] updateAttrs) {
		if (updateAttrs.length > 0) {
			for (int i = 0; i < updateAttrs.length; i++) {
				updateOneAttr(incomingE, updateAttrs[i]);
			}

		}
	}

	private void updateOneAttr(Element incomingE, String attr) {

		String name = getName(attr);
		String value = getValue(attr);
		if (name != null && value != null) {
			incomingE.setAttribute(name, value);
		}

	}

	private String getName(String s) {
		int index = s.indexOf(VALUE_DELIMITER);
		if (index != -1) {
			return s.substring(0, index);
		}
		return null;
	}

	private String getValue(String s) {
		int index = s.indexOf(VALUE_DELIMITER);
		if (index != -1) {
			return s.substring(index + 1, s.length());
		}
		return null;
	}

	private String modifyPropertyString(String givenPath) {
		// This uses the qualified name of the root element, prefix included.
		StringBuffer sb = new StringBuffer(doc.getDocumentElement().getNodeName());
		sb.append(PROPERTY_DELIMITER);
		sb.append(givenPath);
		return sb.toString();
	}

	/**
	 * Returns a vector of NodeList children from multiple parents.
	 * 
	 * @param child
	 *            The name of the child to find
	 * @param parents
	 *            The list of parents
	 * @return A Vector of NodeList children
	 */
	private Vector findAllChildren(String child, Vector parents) {
		Vector v = new Vector();
		for (int i = 0; i < parents.size(); i++) {
			NodeList nl = (NodeList) parents.get(i);
			for (int j = 0; j < nl.getLength(); j++) {
				 Node n = nl.item(j);				
				String name = n.getLocalName();
				String nName = n.getNodeName();
				// Once any node name contains ":" this flag stays true for this instance and later
				// lookups compare qualified names such as "log4j:configuration" instead of local
				// names.
				if (nName.indexOf(":") != -1) {
					useNameSpace = true;
				}
				if (useNameSpace == false) {
					// getLocalName is null for nodes built without namespace support, so those
					// never match while the namespace flag is false.
					if (name != null && name.equalsIgnoreCase(child)) {
						v.add(n.getChildNodes());

					}
				}
				else {
					if (nName != null && nName.equalsIgnoreCase(child)) {
						v.add(n.getChildNodes());
					}
				}
			}
		}

		return v;
	}

	/**
	 * Filters the vector list of nodes that contain the matching attribute and
	 * value
	 * 
	 * @param incomingV
	 *            The vector list of nodes to be filtered
	 * @param name
	 *            The name of the attribute
	 * @param value
	 *            The value of the atttribute
	 * @return A vector with the filtered list of nodes
	 * 
	 */

	private Vector filter(Vector incomingV, String name, String value) {
		Vector v = new Vector();
		for (int j = 0; j < incomingV.size(); j++) {
			// The cast requires every entry to be an Element, which holds only after a step with a
			// condition; NodeLists from findAllChildren would fail here.
			Element e = (Element) incomingV.elementAt(j);
			Attr attrNode = e.getAttributeNode(name);
			if (attrNode != null) {
				String attrValue = attrNode.getValue();
				// Values are compared ignoring case, so "name=system" matches name="SYSTEM".
				if (attrValue.equalsIgnoreCase(value)) {
					v.add(e);
				}
			}
		}
		return v;
	}

	/**
	 * main method for testing some of the functions of this class
	 * 
	 * @param args
	 *            not used
	 */
	public static void main(String[] args) {
		
		DocumentModifier_V2 dm = new DocumentModifier_V2("C:/test/sample.xml");
	
		Vector v =
			dm.findNodes("log4j:configuration.appender(name=SYSTEM).param(name=Fi(le))",
					true);

		for (int i = 0; i < v.size(); i++) {
			Element e = (Element) v.get(i);
			System.out.println("Final results: [" + i + "] " + e.getLocalName() + "("
					+ e.getNodeValue() + ")" + " " + e.getAttribute("value"));
		}
		String textValue = dm.getTextValue("log4j:configuration.appender(name=SYSTEM).param(name=Fi(le))");
		
		v =
			dm.findNodes("log4j:configuration.appender(name=L2).param(name=File)",
					true);

		for (int i = 0; i < v.size(); i++) {
			Element e = (Element) v.get(i);
			System.out.println("Final results: [" + i + "] " + e.getLocalName() + "("
					+ e.getNodeValue() + ")" + " " + e.getAttribute("value"));
		}

		String result = dm.getAttributeValue("log4j:configuration.appender(name=L2).param(name=File)", "value");
		System.out.println("result: " + result);
		Vector v2 = new Vector();
		v2.add("ELEMENT**TEXT[1]");
		String result2 = dm.getMultipleAttributes("log4j:configuration.appender(name=SYSTEM)",v2 ,"!!", false);
		System.out.println("MULTIPLE RESULTS: " + result2);
		
		String result3 = dm.getAttributeValue("profiles.profile(isDefault=true#isDefault=true)", "name");
		System.out.println("result1: " + result3);
	}
	
	
	public String getAttributeDelimiter() {
		return this.ATTRIBUTE_DELIMITER;
	}
	public void setAttributeDelimiter(String delimiter) {
		ATTRIBUTE_DELIMITER = delimiter;
	}
	public String getElementDelimiter() {
		return this.ELEMENT_DELIMITER;
	}
	public void setElementDelimiter(String delimiter) {
		ELEMENT_DELIMITER = delimiter;
	}
	public String getPropertyDelimiter() {
		return this.PROPERTY_DELIMITER;
	}
	public void setPropertyDelimiter(String delimiter) {
		PROPERTY_DELIMITER = delimiter;
	}
	public String getValueDelimiter() {
		return this.VALUE_DELIMITER;
	}
	public void setValueDelimiter(String delimiter) {
		VALUE_DELIMITER = delimiter;
	}
	public boolean getUseNameSpace() {
		return useNameSpace;
	}
	public void setUseNameSpace(boolean ns) {
		useNameSpace = ns;
	}
}
