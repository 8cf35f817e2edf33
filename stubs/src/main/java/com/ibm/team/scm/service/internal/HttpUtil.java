/*
 * Stand-in for the SCM server's HttpUtil (host code that can't be had).
 */
package com.ibm.team.scm.service.internal;

import java.util.ArrayList;
import java.util.List;

/** Parses HTTP header values: comma-separated values, each a name with ";"-separated key=value parameters (values may be quoted). */
public class HttpUtil {

    public static class Parameter {
        public String key;
        public String value;

        public Parameter(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class ParsedHeader {
        public String name;
        public List<Parameter> params = new ArrayList<>();
    }

    private HttpUtil() {
    }

    /** Adds the values of the header to the list; IllegalArgumentException when the header is malformed. */
    public static void parseHeader(String header, List<ParsedHeader> result) {
        int i = 0;
        int n = header.length();
        while (i < n) {
            ParsedHeader ph = new ParsedHeader();
            int[] pos = { i };
            ph.name = token(header, pos, ";,");
            if (ph.name.isEmpty()) {
                throw new IllegalArgumentException(header);
            }
            i = pos[0];
            while (i < n && header.charAt(i) == ';') {
                pos[0] = i + 1;
                String key = token(header, pos, "=;,");
                i = pos[0];
                String value = null;
                if (i < n && header.charAt(i) == '=') {
                    i++;
                    while (i < n && header.charAt(i) == ' ') {
                        i++;
                    }
                    if (i < n && header.charAt(i) == '"') {
                        int end = header.indexOf('"', i + 1);
                        if (end < 0) {
                            throw new IllegalArgumentException(header);
                        }
                        value = header.substring(i + 1, end);
                        i = end + 1;
                        while (i < n && header.charAt(i) == ' ') {
                            i++;
                        }
                    } else {
                        pos[0] = i;
                        value = token(header, pos, ";,");
                        i = pos[0];
                    }
                }
                if (key.isEmpty()) {
                    throw new IllegalArgumentException(header);
                }
                ph.params.add(new Parameter(key, value));
            }
            result.add(ph);
            if (i < n && header.charAt(i) == ',') {
                i++;
            }
        }
    }

    private static String token(String s, int[] pos, String stops) {
        int start = pos[0];
        int i = start;
        while (i < s.length() && stops.indexOf(s.charAt(i)) < 0) {
            i++;
        }
        pos[0] = i;
        return s.substring(start, i).trim();
    }
}
