/*
 * Stand-in for the repository server's line delimiter of stored text (host code that can't be had).
 */
package com.ibm.team.repository.common;

public enum LineDelimiter {
    LINE_DELIMITER_NONE(null), LINE_DELIMITER_LF("\n"), LINE_DELIMITER_CRLF("\r\n"), LINE_DELIMITER_CR("\r"), LINE_DELIMITER_PLATFORM(System.lineSeparator());

    private final String delimiter;

    LineDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }

    public String getDelimiter() {
        return delimiter;
    }

    /** The delimiter named by its literal (e.g. "LF", "CRLF"); an unknown or null name gives NONE. */
    public static LineDelimiter fromString(String name) {
        if (name != null) {
            for (LineDelimiter d : values()) {
                if (d.name().equals(name) || d.name().equals("LINE_DELIMITER_" + name)) {
                    return d;
                }
            }
        }
        return LINE_DELIMITER_NONE;
    }
}
