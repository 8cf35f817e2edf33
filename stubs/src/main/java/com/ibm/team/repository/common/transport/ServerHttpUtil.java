/*
 * Stand-in for the repository server's HTTP helpers (host code that can't be had).
 */
package com.ibm.team.repository.common.transport;

public class ServerHttpUtil {

    /** The charset named in a Content-Type value, or null when it names none. */
    public static String getContentEncoding(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.regionMatches(true, 0, "charset=", 0, 8)) {
                    return part.substring(8).replace("\"", "").trim();
                }
            }
        }
        return null;
    }
}
