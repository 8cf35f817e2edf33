/*
 * Stand-in for the repository server's JSON object (host code that can't be had): the same map as
 * com.ibm.team.json.JSONObject; parsing gives objects and arrays of this package.
 */
package com.ibm.team.repository.common.json;

import java.io.IOException;
import java.io.Reader;

public class JSONObject extends com.ibm.team.json.JSONObject {

    private static final long serialVersionUID = 1L;

    public static JSONObject parse(Reader reader) throws IOException {
        Object value = JSONArray.parser(reader).parseValue();
        if (!(value instanceof JSONObject)) {
            throw new IOException("Not a JSON object");
        }
        return (JSONObject) value;
    }
}
