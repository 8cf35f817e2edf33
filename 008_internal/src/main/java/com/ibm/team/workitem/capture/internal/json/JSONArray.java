package com.ibm.team.workitem.capture.internal.json;

import java.util.ArrayList;

/**
 * A JSON array: its elements are String, Boolean, Long, Double, JSONObject, JSONArray or null.
 */
public class JSONArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;
}
