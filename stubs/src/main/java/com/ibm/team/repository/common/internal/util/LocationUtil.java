/*
 * Stand-in for the repository server's LocationUtil (host code that can't be had).
 */
package com.ibm.team.repository.common.internal.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Decodes the parts of repository URLs. */
public class LocationUtil {

    private LocationUtil() {
    }

    /** The URL-decoded (UTF-8) form of the text. */
    public static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, "UTF-8"); //$NON-NLS-1$
    }

    /** The parameters of a query string (without "?"), each with all its values in order; none for null. */
    public static Map<String, String[]> parseQueryParameters(String query) {
        Map<String, List<String>> values = new LinkedHashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) { //$NON-NLS-1$
                int eq = pair.indexOf('=');
                try {
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1)); //$NON-NLS-1$
                    values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        Map<String, String[]> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> e : values.entrySet()) {
            result.put(e.getKey(), e.getValue().toArray(new String[e.getValue().size()]));
        }
        return result;
    }
}
