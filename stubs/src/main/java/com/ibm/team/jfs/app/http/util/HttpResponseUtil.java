/*
 * Stand-in for the repository server's HTTP response helpers (host code that can't be had).
 */
package com.ibm.team.jfs.app.http.util;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class HttpResponseUtil {

    /** Reads what is left of the response's body, so its connection can be used again. */
    public static void finalize(HttpResponse response) {
        if (response != null) {
            EntityUtils.consumeQuietly(response.getEntity());
        }
    }
}
