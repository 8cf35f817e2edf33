package com.ibm.autopd.knowledge;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Helpers for symptom and search data.
 */
public class KnowledgeUtils {
	/** The message.search.type value that links error ids to a web search. */
	public static final String GOOGLE_SEARCH = "google";

	/**
	 * Backslash is in the set so a literal's own backslashes are escaped as well; these are the
	 * characters special outside a character class.
	 */
	private static final String REGEX_METACHARS = "\\^$.|?*+()[]{}";

	/** Puts a backslash before every regular expression metacharacter of a literal. */
	public static String escapeRegexMetachars(String literal) {
		// A null literal throws NullPointerException. Example: "a.b(1)" becomes "a\.b\(1\)".
		StringBuffer sb = new StringBuffer(literal.length());
		for (int i = 0; i < literal.length(); i++) {
			char c = literal.charAt(i);
			if (REGEX_METACHARS.indexOf(c) != -1)
				sb.append('\\');
			sb.append(c);
		}
		return sb.toString();
	}

	/** Returns the error id as an HTML link to a search for it with the given search type. */
	public static String linkedErrorid(String errorId, String searchType) {
		// Only "google", in any case, gives a link. The id is URL encoded in the query but left as
		// is in the link text.
		if (GOOGLE_SEARCH.equalsIgnoreCase(searchType))
			return "<A href=\"http://www.google.com/search?q=" + URLEncoder.encode(errorId, StandardCharsets.UTF_8) + "\">" + errorId + "</A>";
		return errorId;
	}
}
