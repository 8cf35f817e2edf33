/*
 * Stand-in for the settings of the repository server's HTTP client (host code that can't be had).
 */
package com.ibm.team.jfs.app.http.client;

import java.util.HashMap;
import java.util.Map;

public class JazzHttpClientParams {

    public static final String HTTP_CACHING_ENABLED = "jfs.http.caching";

    private final Map<String, Object> values = new HashMap<String, Object>();

    public static void setHttpCachingEnabled(JazzHttpClientParams params, boolean enabled) {
        params.values.put(HTTP_CACHING_ENABLED, Boolean.valueOf(enabled));
    }

    public static boolean isHttpCachingEnabled(JazzHttpClientParams params) {
        return Boolean.TRUE.equals(params.values.get(HTTP_CACHING_ENABLED));
    }
}
