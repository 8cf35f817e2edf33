package com.ibm.team.filesystem.common;

/**
 * The line delimiter a file's content is stored with. The ordinal is the value that clients send
 * and the database keeps.
 */
public enum FileLineDelimiter {
    /**
     * The ordinal is the stored value, so new constants go at the end and existing ones keep their
     * order.
     */
    LINE_DELIMITER_NONE(""), //$NON-NLS-1$
    /**
     * This text depends on the JVM it runs in.
     */
    LINE_DELIMITER_PLATFORM(System.lineSeparator()),
    LINE_DELIMITER_LF("\n"), //$NON-NLS-1$
    LINE_DELIMITER_CRLF("\r\n"), //$NON-NLS-1$
    LINE_DELIMITER_CR("\r"); //$NON-NLS-1$

    private final String text;

    FileLineDelimiter(String text) {
        this.text = text;
    }

    /** The characters of this delimiter (the platform's own for PLATFORM, none for NONE). */
    public String text() {
        return text;
    }

    public int dbValue() {
        return ordinal();
    }

    /** The delimiter stored under the given value, or null when none is. */
    public static FileLineDelimiter getLineDelimiter(int value) {
        FileLineDelimiter[] all = values();
        // Negative or too-large values give null rather than an exception.
        return value >= 0 && value < all.length ? all[value] : null;
    }

    /** The delimiter a query parameter names ("none", "platform", "lf", "crlf", "cr"), or null. */
    public static FileLineDelimiter fromQuery(String value) {
        if (value == null) {
            return null;
        }
        for (FileLineDelimiter d : values()) {
            // The name without its prefix is matched ignoring case, so "CRLF" and "crlf" both give
            // LINE_DELIMITER_CRLF.
            if (d.name().substring("LINE_DELIMITER_".length()).equalsIgnoreCase(value)) { //$NON-NLS-1$
                return d;
            }
        }
        return null;
    }
}
