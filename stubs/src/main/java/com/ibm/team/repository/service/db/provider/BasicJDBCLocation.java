/*
 * Stand-in for the repository server's database layer (host code that can't be had): a database
 * location parsed from a location string by a template. A template holds literal text and
 * variables ${name}; parsing binds each variable to the text between its neighbouring literals.
 * Filling a template puts each variable's value back; a variable that the location string does
 * not bind is read from the location's bean getter (${schemaName} from getSchemaName()).
 */
package com.ibm.team.repository.service.db.provider;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.ibm.team.repository.common.TeamRepositoryException;

public class BasicJDBCLocation implements IJDBCLocation {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    private final Map<String, String> values = new HashMap<String, String>();
    private String uniqueLocationTemplate;
    private String maskedLocationTemplate;

    public BasicJDBCLocation() {
    }

    public BasicJDBCLocation(String locationString, String parsingTemplate, String jdbcStringTemplate,
            String uniqueLocationTemplate, String maskedLocationTemplate) throws TeamRepositoryException {
        this.uniqueLocationTemplate = uniqueLocationTemplate;
        this.maskedLocationTemplate = maskedLocationTemplate;
        StringBuilder regex = new StringBuilder("^");
        Matcher m = VARIABLE.matcher(parsingTemplate);
        java.util.List<String> names = new java.util.ArrayList<String>();
        int last = 0;
        while (m.find()) {
            regex.append(Pattern.quote(parsingTemplate.substring(last, m.start()))).append("(.*?)");
            names.add(m.group(1));
            last = m.end();
        }
        regex.append(Pattern.quote(parsingTemplate.substring(last))).append("$");
        Matcher parsed = Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(locationString);
        if (!parsed.matches()) {
            throw new TeamRepositoryException("Location '" + locationString + "' does not match '" + parsingTemplate + "'");
        }
        for (int i = 0; i < names.size(); i++) {
            values.put(names.get(i), parsed.group(i + 1));
        }
    }

    public String getUniqueLocation() {
        return fill(uniqueLocationTemplate);
    }

    public String getMaskedLocation() {
        return fill(maskedLocationTemplate);
    }

    private String fill(String template) {
        if (template == null) {
            return null;
        }
        Matcher m = VARIABLE.matcher(template);
        StringBuffer result = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(result, Matcher.quoteReplacement(String.valueOf(value(m.group(1)))));
        }
        m.appendTail(result);
        return result.toString();
    }

    private Object value(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        try {
            Method getter = getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
            return getter.invoke(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No value for ${" + name + "}", e);
        }
    }
}
