/*
 * Stand-in for the repository server's JSON array (host code that can't be had): the same list as
 * com.ibm.team.json.JSONArray; parsing gives objects and arrays of this package.
 */
package com.ibm.team.repository.common.json;

import com.ibm.team.json.JSONParser;

import java.io.IOException;
import java.io.Reader;

public class JSONArray extends com.ibm.team.json.JSONArray {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
    }

    public JSONArray(int initialCapacity) {
        super(initialCapacity);
    }

    public static JSONArray parse(Reader reader) throws IOException {
        Object value = parser(reader).parseValue();
        if (!(value instanceof JSONArray)) {
            throw new IOException("Not a JSON array");
        }
        return (JSONArray) value;
    }

    static JSONParser parser(Reader reader) {
        return new JSONParser(reader) {
            protected com.ibm.team.json.JSONObject newObject() {
                return new JSONObject();
            }

            protected com.ibm.team.json.JSONArray newArray() {
                return new JSONArray();
            }
        };
    }
}
