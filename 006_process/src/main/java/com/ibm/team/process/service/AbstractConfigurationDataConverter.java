/*
 * Helpers for subclasses that convert configuration data between strings and parsed XML or JSON
 * objects. None of them keeps state. The parse helpers wrap the string in a StringReader and pass
 * parser failures up as CoreException or IOException. XML output starts from a configuration-data
 * root element, which is later turned into text with asXMLString.
 */
package com.ibm.team.process.service;

import com.ibm.team.foundation.common.util.XMLMemento;
import com.ibm.team.process.internal.common.util.XMLUtil;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.core.runtime.CoreException;

/**
 * Base implementation of {@link IConfigurationDataConverter} providing helpers
 * to read and write Configuration Data as XML and JSON.
 */
public abstract class AbstractConfigurationDataConverter implements IConfigurationDataConverter {
    /**
     * Treats the whole string as one XML document and returns its root element.
     */
    protected final XMLMemento asXMLMemento(String xmlString) throws CoreException {
        return XMLMemento.createReadRoot(new StringReader(xmlString));
    }
    
    protected final String asXMLString(XMLMemento xmlMemento) {
        return XMLUtil.asXMLString(xmlMemento);
    }
    
    /**
     * Each call makes a new root, so conversions don't share a document.
     */
    protected final XMLMemento createConfigurationDataRootXMLMemento() {
        return XMLMemento.createWriteRoot("configuration-data"); //$NON-NLS-1$
    }
    
    protected final String asJSONString(JSONObject jsonObject) {
        return jsonObject.toString();
    }
    
    /**
     * The text must be a JSON object; top-level arrays go through asJSONArray instead.
     */
    protected final JSONObject asJSONObject(String jsonString) throws IOException {
        return JSONObject.parse(new StringReader(jsonString));
    }
    
    protected final String asJSONString(JSONArray jsonArray) {
        return jsonArray.toString();
    }
    
    protected final JSONArray asJSONArray(String jsonString) throws IOException {
        return JSONArray.parse(new StringReader(jsonString));
    }
}
