/*
 * Stand-in for the SCM server's PropertyRequest (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

import java.util.ArrayList;
import java.util.List;
import com.ibm.team.repository.common.json.JSONObject;

/** The properties a client asks for (their names), and the constraints ("where") that go with them. */
public class PropertyRequest {

    private final List<String> requested = new ArrayList<>();
    private JSONObject whereConstraints;

    /** From {"properties": [names], "where": {constraints}}; nothing requested for null. */
    public PropertyRequest(JSONObject spec) {
        if (spec != null) {
            Object properties = spec.get("properties"); //$NON-NLS-1$
            if (properties instanceof List) {
                for (Object p : (List<?>) properties) {
                    requested.add(String.valueOf(p));
                }
            }
            Object where = spec.get("where"); //$NON-NLS-1$
            if (where instanceof JSONObject) {
                whereConstraints = (JSONObject) where;
            }
        }
    }

    public PropertyRequest(PropertyRequest template) {
        if (template != null) {
            requested.addAll(template.requested);
            whereConstraints = template.whereConstraints;
        }
    }

    public void addRequest(String name) {
        if (!requested.contains(name)) {
            requested.add(name);
        }
    }

    public List<String> getRequested() {
        return requested;
    }

    public JSONObject getWhereConstraints() {
        return whereConstraints;
    }
}
