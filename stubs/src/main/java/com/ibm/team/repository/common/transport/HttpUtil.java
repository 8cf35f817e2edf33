/*
 * Stand-in for the repository server's HTTP helpers (host code that can't be had).
 */
package com.ibm.team.repository.common.transport;

public class HttpUtil {

    public enum MediaType {
        XML("application/xml"), JSON("application/json"), TEXT("text/plain"), HTML("text/html"), ANY("*/*");

        private final String type;

        MediaType(String type) {
            this.type = type;
        }

        public String toString() {
            return type;
        }
    }

    public enum CharsetEncoding {
        UTF8("UTF-8"), ISO8859("ISO-8859-1"), ANY("*");

        private final String name;

        CharsetEncoding(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }

        /** The charset of this encoding; ANY has none. */
        public java.nio.charset.Charset toCharset() {
            return this == ANY ? null : java.nio.charset.Charset.forName(name);
        }
    }

    /** The value of a Content-Type header, e.g. "application/xml; charset=UTF-8". */
    public static String contentTypeHeader(String mediaType, String charset) {
        return charset == null ? mediaType : mediaType + "; charset=" + charset;
    }

    /** The values of a header that holds a comma-separated list ("#rule"), trimmed, empty ones left out. */
    public static java.util.List<String> splitHashRuleHeader(String header) {
        java.util.List<String> values = new java.util.ArrayList<String>();
        for (String v : header.split(",")) {
            if (!v.trim().isEmpty()) {
                values.add(v.trim());
            }
        }
        return values;
    }

    /** The text without its trailing slashes. */
    public static String trimTrailingSlash(String path) {
        String p = path;
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
