/*
 * Stand-in for the repository server's JSON object (host code that can't be had): a map of names
 * to values (String, Number, Boolean, null, JSONObject, JSONArray) that parses and prints JSON.
 */
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static JSONObject parse(Reader reader) throws IOException {
        Object value = new JSONParser(reader).parseValue();
        if (!(value instanceof JSONObject)) {
            throw new IOException("Not a JSON object");
        }
        return (JSONObject) value;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            JSONParser.quote(e.getKey(), sb);
            sb.append(':');
            JSONParser.write(e.getValue(), sb);
        }
        return sb.append('}').toString();
    }

    /** Writes the object as JSON (the second argument asks for indentation, which this writer leaves out). */
    public void serialize(java.io.Writer writer, boolean verbose) throws IOException {
        writer.write(toString());
    }
}
