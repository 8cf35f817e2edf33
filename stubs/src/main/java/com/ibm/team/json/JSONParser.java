/*
 * Stand-in helper of the repository server's JSON classes (host code that can't be had): reads
 * and writes JSON text (RFC 8259).
 */
package com.ibm.team.json;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

public class JSONParser {

    private final Reader reader;
    private int next = -2;

    public JSONParser(Reader reader) {
        this.reader = reader;
    }

    private int peek() throws IOException {
        if (next == -2) {
            next = reader.read();
        }
        return next;
    }

    private int read() throws IOException {
        int c = peek();
        next = -2;
        return c;
    }

    private int skip() throws IOException {
        while (Character.isWhitespace(peek())) {
            read();
        }
        return peek();
    }

    private void expect(char c) throws IOException {
        if (skip() != c) {
            throw new IOException("Expected '" + c + "' in JSON");
        }
        read();
    }

    public Object parseValue() throws IOException {
        int c = skip();
        if (c == '{') {
            read();
            JSONObject o = newObject();
            if (skip() == '}') {
                read();
                return o;
            }
            do {
                skip();
                String key = parseString();
                expect(':');
                o.put(key, parseValue());
            } while (more('}'));
            return o;
        }
        if (c == '[') {
            read();
            JSONArray a = newArray();
            if (skip() == ']') {
                read();
                return a;
            }
            do {
                a.add(parseValue());
            } while (more(']'));
            return a;
        }
        if (c == '"') {
            return parseString();
        }
        StringBuilder sb = new StringBuilder();
        while (peek() != -1 && "{}[],: \t\r\n\"".indexOf(peek()) < 0) {
            sb.append((char) read());
        }
        String word = sb.toString();
        switch (word) {
        case "true":
            return Boolean.TRUE;
        case "false":
            return Boolean.FALSE;
        case "null":
            return null;
        default:
            try {
                if (word.matches("-?\\d+")) {
                    return Long.valueOf(word);
                }
                return Double.valueOf(word);
            } catch (NumberFormatException e) {
                throw new IOException("Bad JSON value: " + word);
            }
        }
    }

    /** The parsers of the repository's own JSON package make their own object types. */
    protected JSONObject newObject() {
        return new JSONObject();
    }

    protected JSONArray newArray() {
        return new JSONArray();
    }

    private boolean more(char close) throws IOException {
        int c = skip();
        read();
        if (c == ',') {
            return true;
        }
        if (c == close) {
            return false;
        }
        throw new IOException("Expected ',' or '" + close + "' in JSON");
    }

    private String parseString() throws IOException {
        if (read() != '"') {
            throw new IOException("Expected a JSON string");
        }
        StringBuilder sb = new StringBuilder();
        for (int c = read(); c != '"'; c = read()) {
            if (c == -1) {
                throw new IOException("Unterminated JSON string");
            }
            if (c == '\\') {
                c = read();
                switch (c) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    char[] hex = new char[4];
                    for (int i = 0; i < 4; i++) {
                        hex[i] = (char) read();
                    }
                    sb.append((char) Integer.parseInt(new String(hex), 16));
                    break;
                default: sb.append((char) c);
                }
            } else {
                sb.append((char) c);
            }
        }
        return sb.toString();
    }

    static void write(Object value, StringBuilder sb) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof String) {
            quote((String) value, sb);
        } else if (value instanceof Number || value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            sb.append(value.toString());
        } else if (value instanceof Map) {
            JSONObject o = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                o.put(String.valueOf(e.getKey()), e.getValue());
            }
            sb.append(o.toString());
        } else {
            quote(value.toString(), sb);
        }
    }

    static void quote(String s, StringBuilder sb) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"': sb.append("\\\""); break;
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        sb.append('"');
    }
}
