/*
 * Stand-in for the repository server's JSON array (host code that can't be had): a list of JSON
 * values that parses and prints JSON.
 */
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONArray extends ArrayList {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
    }

    public JSONArray(int initialCapacity) {
        super(initialCapacity);
    }

    public static JSONArray parse(Reader reader) throws IOException {
        Object value = new JSONParser(reader).parseValue();
        if (!(value instanceof JSONArray)) {
            throw new IOException("Not a JSON array");
        }
        return (JSONArray) value;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            JSONParser.write(get(i), sb);
        }
        return sb.append(']').toString();
    }
}
