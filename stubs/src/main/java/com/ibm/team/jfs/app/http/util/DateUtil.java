/*
 * Stand-in for the repository server's HTTP date helpers (host code that can't be had): ISO 8601
 * / RFC 3339 and RFC 822 (HTTP header) dates.
 */
package com.ibm.team.jfs.app.http.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtil {

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    public static String formatTimeISO8601(Date date) {
        return ISO.format(date.toInstant().atOffset(ZoneOffset.UTC));
    }

    public static String formatTimeRFC3339(Date date) {
        return formatTimeISO8601(date);
    }

    /** E.g. "Tue, 3 Jun 2008 11:05:30 GMT". */
    public static String formatTimeRFC822(Date date) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(date.toInstant().atOffset(ZoneOffset.UTC));
    }

    public static Timestamp parseTimeISO8601(String text) throws ParseException {
        try {
            return Timestamp.from(OffsetDateTime.parse(text.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            throw new ParseException(e.getMessage(), e.getErrorIndex());
        }
    }
}
