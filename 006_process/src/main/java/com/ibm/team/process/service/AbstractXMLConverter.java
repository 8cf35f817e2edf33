package com.ibm.team.process.service;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.core.runtime.CoreException;

/**
 * Abstract base class for implementing {@link IXMLConverter} interfaces.
 * <p>Implementations provide extension-specific aspects of the
 * conversion; the conversion helper methods are finalized here.</p>
 */
public abstract class AbstractXMLConverter implements IXMLConverter {
	
	/** Creates an {@link XMLMemento} instance from the XML in the given <code>String</code>.
	 * @param xml  the XML string; must not  <code>null</code>
	 * @return the root memento
	 */
	protected final XMLMemento asXMLMemento(String xml) throws CoreException {
		// Parses the whole string as one document and returns its root; malformed XML raises
		// CoreException.
		return XMLMemento.createReadRoot(new StringReader(xml));
	}
	
	/** Creates the XML in string form from the given top level {@link XMLMemento}.
	 * @param memento  the memento instance; must not  <code>null</code>
	 * @return the XML string
	 */
	protected final String asXMLString(XMLMemento memento) {
		return XMLUtil.asXMLString(memento);
	}

	/** Creates a string from the JSON content in the given {@link JSONObject}.
	 * @param json  the JSON object; must not  <code>null</code>
	 * @return the JSON string
	 */
	protected final String asJSONString(JSONObject json) {
		return json.toString();
	}

	/** Creates a {@link JSONObject} instance from the JSON in the given <code>String</code>.
	 * @param text  the JSON text; must not  <code>null</code>
	 * @return the object representation
	 */
	protected final JSONObject asJSONObject(String text) throws IOException {
		return JSONObject.parse(new StringReader(text));
	}
	
	/** Creates the JSON in string form from the given top level {@link JSONArray}.
	 * @param jsonArray  the JSON array; must not  <code>null</code>
	 * @return the JSON string
	 */
	protected final String asJSONString(JSONArray jsonArray) {
		return jsonArray.toString();
	}

	/** Creates a {@link JSONArray} instance from the JSON in the given <code>String</code>.
	 * @param text  the JSON text; must not  <code>null</code>
	 * @return the array representation
	 */
	protected final JSONArray asJSONArray(String text) throws IOException {
		return JSONArray.parse(new StringReader(text));
	}
	
	/** Creates a root of the configuration data for writing.
	 * @return the root memento <code>"configuration-data"</code>
	 */
	protected final XMLMemento createConfigurationDataRootXMLMemento() {
		// The root element names written here are the ones the helpers below and their readers
		// expect; renaming any changes the produced XML format.
		return XMLMemento.createWriteRoot("configuration-data"); //$NON-NLS-1$
	}
	
	/** Creates a root of a precondition for writing.
	 * @return the root memento <code>"precondition"</code>
	 */
	protected final XMLMemento createPreconditionRootXMLMemento() {
		// Root element for serialized preconditions.
		return XMLMemento.createWriteRoot("precondition"); //$NON-NLS-1$
	}
	
	/** Creates a root of a followup action for writing.
	 * @return the root memento <code>"followup-action"</code>
	 */
	protected final XMLMemento createFollowupActionRootXMLMemento() {
		// Root element for serialized followup actions.
		return XMLMemento.createWriteRoot("followup-action"); //$NON-NLS-1$
	}
}
