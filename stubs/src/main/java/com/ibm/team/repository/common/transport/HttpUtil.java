/*
 * Stand-in for the repository server's HTTP helpers (host code that can't be had).
 */
package com.ibm.team.repository.common.transport;

public class HttpUtil {

    public enum MediaType {
        XML("application/xml"), JSON("application/json"), TEXT("text/plain");

        private final String type;

        MediaType(String type) {
            this.type = type;
        }

        public String toString() {
            return type;
        }
    }

    public enum CharsetEncoding {
        UTF8("UTF-8");

        private final String name;

        CharsetEncoding(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    /** The value of a Content-Type header, e.g. "application/xml; charset=UTF-8". */
    public static String contentTypeHeader(String mediaType, String charset) {
        return charset == null ? mediaType : mediaType + "; charset=" + charset;
    }
}
