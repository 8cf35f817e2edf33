/*
 * Stand-in for the SCM server's ResourceProperties (host code that can't be had).
 */
package com.ibm.team.scm.common.internal.rest;

import java.util.Locale;

/** The names and values of the SCM resource properties of the OSLC and REST services. */
public class ResourceProperties {

    private ResourceProperties() {
    }

    /** A property; its wire name is its prefix ("dcterms:", "jazz_scm:", "oslc_scm:", "rdf:") and the rest of its constant in lower camel case. */
    public enum PropertyName {
        DC_MODIFIED, DC_NAME, DC_TYPE, RDF_RESOURCE, QNAME,
        OSLC_SCM_CONTENT, OSLC_SCM_DELTA, OSLC_SCM_MEMBER_IDENTIFIER, OSLC_SCM_MIME_TYPE, OSLC_SCM_TARGET,
        JAZZ_SCM_AFTER_LOCATION, JAZZ_SCM_AFTER_PATH, JAZZ_SCM_AFTER_STATE_ID, JAZZ_SCM_AUTHOR_ID, JAZZ_SCM_BEFORE_LOCATION,
        JAZZ_SCM_BEFORE_STATE_ID, JAZZ_SCM_CHANGE_KIND, JAZZ_SCM_CHANGE_TYPE, JAZZ_SCM_COMPONENT_ID, JAZZ_SCM_DIFF_IF_CHANGE_IS_MODIFY,
        JAZZ_SCM_FIRST_TIMESTAMP, JAZZ_SCM_ITEM_ID, JAZZ_SCM_ITEM_SPEC, JAZZ_SCM_ITEM_TYPE, JAZZ_SCM_KNOWN_TEXT_CONTENT_TYPE_PREFIXES,
        JAZZ_SCM_KNOWN_TEXT_CONTENT_TYPE_STRINGS, JAZZ_SCM_LAST_TIMESTAMP, JAZZ_SCM_MAX_RESULTS, JAZZ_SCM_NAME_KIND, JAZZ_SCM_OWNER_NAME,
        JAZZ_SCM_OWNER_NAME_KIND, JAZZ_SCM_OWNER_SPEC, JAZZ_SCM_PATH, JAZZ_SCM_PROCESS_AREA_ID, JAZZ_SCM_PROJECT_AREA, JAZZ_SCM_RESULTS,
        JAZZ_SCM_SUSPENDED_BY_CONTRIBUTOR_ID, JAZZ_SCM_TOTAL_CHANGES_COUNT, JAZZ_SCM_UNION_OWNER_NAME, JAZZ_SCM_VERSIONABLE_LOCATION,
        JAZZ_SCM_WORKSPACE_ID, JAZZ_SCM_WORKSPACE_KIND,
        /** Any name this list lacks. */
        UNKNOWN;

        private final String name = wireName(name());

        public String getName() {
            return name;
        }

        /** The property of that wire name; UNKNOWN for any other. */
        public static PropertyName lookup(String name) {
            for (PropertyName p : values()) {
                if (p.name.equals(name)) {
                    return p;
                }
            }
            return UNKNOWN;
        }
    }

    /** A property value; its wire name is built as for the property names. */
    public enum PropertyValue {
        JAZZ_SCM_CHANGE_TYPE_ADD, JAZZ_SCM_CHANGE_TYPE_ALL, JAZZ_SCM_CHANGE_TYPE_DELETE, JAZZ_SCM_CHANGE_TYPE_MODIFY,
        JAZZ_SCM_CHANGE_TYPE_MOVE, JAZZ_SCM_CHANGE_TYPE_RENAME, JAZZ_SCM_NAME_KIND_VALUE_EXACT, JAZZ_SCM_NAME_KIND_VALUE_PARTIAL,
        JAZZ_SCM_NAME_KIND_VALUE_PARTIAL_IGNORECASE, KIND_STREAM, KIND_WORKSPACE, KIND_FILE_ITEM, KIND_FOLDER, KIND_SYMBOLIC_LINK,
        OSLC_SCM_DIRECTORY_VERSION, OSLC_SCM_FILE_VERSION, OSLC_SCM_SYMLINK_VERSION,
        /** Any value this list lacks. */
        UNKNOWN;

        private final String name = wireName(name());

        public String getName() {
            return name;
        }

        /** The value of that wire name; UNKNOWN for any other. */
        public static PropertyValue lookup(String name) {
            for (PropertyValue v : values()) {
                if (v.name.equals(name)) {
                    return v;
                }
            }
            return UNKNOWN;
        }
    }

    static String wireName(String constant) {
        String[][] prefixes = { { "DC_", "dcterms:" }, { "JAZZ_SCM_", "jazz_scm:" }, { "OSLC_SCM_", "oslc_scm:" }, { "RDF_", "rdf:" } }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
        String prefix = ""; //$NON-NLS-1$
        String rest = constant;
        for (String[] p : prefixes) {
            if (constant.startsWith(p[0])) {
                prefix = p[1];
                rest = constant.substring(p[0].length());
                break;
            }
        }
        StringBuilder sb = new StringBuilder(prefix);
        boolean upper = false;
        for (char c : rest.toLowerCase(Locale.ENGLISH).toCharArray()) {
            if (c == '_') {
                upper = true;
            } else {
                sb.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return sb.toString();
    }
}
