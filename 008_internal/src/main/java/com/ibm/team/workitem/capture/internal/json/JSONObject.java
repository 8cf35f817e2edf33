/*
 * Parses JSON text from a Reader into nested JSONObject, JSONArray, String, Boolean, Long, Double
 * and null values by recursive descent. parse drives one Parser, whose value() dispatches on the
 * first non-blank character to object, array, string, literal or number, and these call value()
 * again for nested elements. Input is read one character at a time; the single pushed-back
 * character in fPeek lets array and number return the character they read too far.
 */
package com.ibm.team.workitem.capture.internal.json;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;

/**
 * A JSON object: its values are String, Boolean, Long, Double, JSONObject, JSONArray or null.
 */
public class JSONObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	/**
	 * Parses one JSON object.
	 * 
	 * @throws IOException when the text is not a JSON object
	 */
	public static JSONObject parse(Reader reader) throws IOException {
		Parser parser = new Parser(reader);
		Object value = parser.value();
		// The top level must be an object, and next() must then find only white space; "[]" or "{}
		// x" is refused.
		if (!(value instanceof JSONObject) || parser.next() != -1) {
			throw new IOException("Not a JSON object"); //$NON-NLS-1$
		}
		return (JSONObject) value;
	}

	private static final class Parser {
		private final Reader fReader;
		/**
		 * -2 means no pushed-back character, kept apart from -1 (end of input) so a pushed-back
		 * end is still returned once.
		 */
		private int fPeek = -2;

		Parser(Reader reader) {
			fReader = reader;
		}

		private int read() throws IOException {
			if (fPeek != -2) {
				int c = fPeek;
				fPeek = -2;
				return c;
			}
			return fReader.read();
		}

		/** Next character that is not white space, consumed; -1 at the end. */
		int next() throws IOException {
			int c;
			do {
				c = read();
			} while (c == ' ' || c == '\t' || c == '\n' || c == '\r');
			return c;
		}

		private void expect(int expected, int actual) throws IOException {
			if (expected != actual) {
				throw new IOException("Unexpected character in JSON: " + (actual == -1 ? "end" : String.valueOf((char) actual))); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		Object value() throws IOException {
			int c = next();
			switch (c) {
			case '{':
				return object();
			case '[':
				return array();
			case '"':
				return string();
			case 't':
				return literal("rue", Boolean.TRUE); //$NON-NLS-1$
			case 'f':
				return literal("alse", Boolean.FALSE); //$NON-NLS-1$
			case 'n':
				return literal("ull", null); //$NON-NLS-1$
			default:
				if (c == '-' || (c >= '0' && c <= '9')) {
					return number(c);
				}
				// c can never be '{' here, so expect always throws, naming the bad character or
				// "end".
				expect('{', c);
				return null;
			}
		}

		private JSONObject object() throws IOException {
			JSONObject object = new JSONObject();
			int c = next();
			// An empty object returns at once; after a comma a quoted key is required, so a
			// trailing comma fails.
			if (c == '}') {
				return object;
			}
			while (true) {
				expect('"', c);
				String key = string();
				expect(':', next());
				// A repeated key replaces the earlier value, so the last one wins.
				object.put(key, value());
				c = next();
				if (c == '}') {
					return object;
				}
				expect(',', c);
				c = next();
			}
		}

		private JSONArray array() throws IOException {
			JSONArray array = new JSONArray();
			int c = next();
			if (c == ']') {
				return array;
			}
			// Hands the first element's character back so value() can dispatch on it.
			fPeek = c;
			while (true) {
				array.add(value());
				c = next();
				if (c == ']') {
					return array;
				}
				expect(',', c);
			}
		}

		private String string() throws IOException {
			StringBuilder result = new StringBuilder();
			// The opening quote was consumed by the caller; the loop ends at the closing quote.
			for (int c = read(); c != '"'; c = read()) {
				if (c == -1) {
					expect('"', c);
				}
				if (c == '\\') {
					c = read();
					switch (c) {
					case 'b': c = '\b'; break;
					case 'f': c = '\f'; break;
					case 'n': c = '\n'; break;
					case 'r': c = '\r'; break;
					case 't': c = '\t'; break;
					case 'u':
						char[] hex = new char[4];
						for (int i = 0; i < 4; i++) {
							hex[i] = (char) read();
						}
						try {
							c = Integer.parseInt(new String(hex), 16);
						} catch (NumberFormatException e) {
							throw new IOException("Bad escape in JSON string", e); //$NON-NLS-1$
						}
						break;
					// Any other escaped character, such as a quote, backslash or slash, is kept as
					// itself.
					default:
						if (c == -1) {
							expect('"', c);
						}
					}
				}
				result.append((char) c);
			}
			return result.toString();
		}

		private Object literal(String rest, Object value) throws IOException {
			for (int i = 0; i < rest.length(); i++) {
				expect(rest.charAt(i), read());
			}
			return value;
		}

		private Object number(int first) throws IOException {
			StringBuilder text = new StringBuilder().append((char) first);
			int c = read();
			// Takes every character that may occur in a number, then pushes back the first other
			// one; for "12," it reads "12" and leaves the comma.
			while (c != -1 && "0123456789+-.eE".indexOf(c) >= 0) { //$NON-NLS-1$
				text.append((char) c);
				c = read();
			}
			fPeek = c;
			try {
				String s = text.toString();
				// A dot or exponent gives a Double, otherwise a Long; "3" is Long 3, "3.0" is
				// Double 3.0, and text such as "1-2" fails with IOException.
				if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
					return Double.valueOf(s);
				}
				return Long.valueOf(s);
			} catch (NumberFormatException e) {
				throw new IOException("Bad number in JSON: " + text, e); //$NON-NLS-1$
			}
		}
	}
}
