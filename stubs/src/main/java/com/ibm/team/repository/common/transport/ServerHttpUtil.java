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

    public static void setContentType(HttpUtil.MediaType mediaType, HttpUtil.CharsetEncoding encoding, javax.servlet.http.HttpServletResponse response) {
        response.setContentType(HttpUtil.contentTypeHeader(mediaType.toString(), encoding == null ? null : encoding.toString()));
    }

    /** The HTTP status that fits the exception: 404 item not found, 403 permission denied, 409 stale data, else 500. */
    public static int toHttpStatusCode(com.ibm.team.repository.common.TeamRepositoryException e) {
        if (e instanceof com.ibm.team.repository.common.ItemNotFoundException) {
            return 404;
        }
        if (e instanceof com.ibm.team.repository.common.PermissionDeniedException) {
            return 403;
        }
        if (e instanceof com.ibm.team.repository.common.StaleDataException) {
            return 409;
        }
        return 500;
    }
}
