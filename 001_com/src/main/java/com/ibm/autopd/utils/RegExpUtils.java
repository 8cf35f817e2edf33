/*
 * Compiles Perl 5 patterns and creates matchers anew on each call, with nothing cached, and
 * combines the two to replace every match in a string.
 */
package com.ibm.autopd.utils;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * Perl 5 regular expressions through Jakarta ORO.
 */
public class RegExpUtils {

	public static Pattern getPattern(String regex) throws MalformedPatternException {
		return new Perl5Compiler().compile(regex);
	}

	public static PatternMatcher getPatternMatcher() {
		return new Perl5Matcher();
	}

	/** Replaces every match of regex in input with replacement. */
	public static String replaceAll(String input, String regex, String replacement) throws MalformedPatternException {
		// A malformed regex throws before any substitution is made, and group references such as
		// $1 in the replacement are filled in; for example, replaceAll("a1b22", "\\d+", "#") gives
		// "a#b#".
		return Util.substitute(getPatternMatcher(), getPattern(regex), new Perl5Substitution(replacement), input,
				Util.SUBSTITUTE_ALL);
	}
}
