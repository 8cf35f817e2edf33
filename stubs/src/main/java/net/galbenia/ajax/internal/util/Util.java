// Stand-in for the web UI framework's (net.galbenia.ajax) utilities: called members only.
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Util {

	private Util() {
	}

	/** Reads the whole stream as UTF-8 text and closes it. */
	public static StringBuilder stringBuilder(InputStream in) throws IOException {
		try (in) {
			return new StringBuilder(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
