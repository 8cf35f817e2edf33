/*
 * Stand-in for the repository server's URL rewriting of stored text (host code that can't be had).
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.mapping.IJPIMappingService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLRewriterUtil {

    private static final Pattern JPI = Pattern.compile("jpi:[^\\s\"'<>]+");
    private static final Pattern URL = Pattern.compile("https?://[^\\s\"'<>]+");

    /** Each "jpi:" reference in the text replaced by the URL it maps to now. */
    public static String jpiToUrl(IJPIMappingService mapping, String text) throws TeamRepositoryException {
        return replace(JPI, text, mapping, true);
    }

    /** Each URL in the text replaced by its "jpi:" reference, where one is known. */
    public static String urlToJpi(IJPIMappingService mapping, String text) throws TeamRepositoryException {
        return replace(URL, text, mapping, false);
    }

    private static String replace(Pattern pattern, String text, IJPIMappingService mapping, boolean toUrl) throws TeamRepositoryException {
        if (!mapping.hasMappings()) {
            return text;
        }
        Matcher m = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String mapped = toUrl ? mapping.jpiToUrl(m.group()) : mapping.urlToJpi(m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(mapped != null ? mapped : m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
