/*
 * Stand-in for the SCM server's PropertyResult (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;

/** The properties of a resource, by name; values are text, numbers, lists and nested results. */
public class PropertyResult extends java.util.LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public PropertyResult() {
    }

    public PropertyResult(int size) {
        super(size);
    }

    /** The properties as JSON, nested results and lists included. */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> e : entrySet()) {
            json.put(e.getKey(), toJSON(e.getValue()));
        }
        return json;
    }

    private static Object toJSON(Object value) {
        if (value instanceof PropertyResult) {
            return ((PropertyResult) value).toJSON();
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object o : (List<?>) value) {
                array.add(toJSON(o));
            }
            return array;
        }
        return value;
    }
}
