/*
 * Stand-in for the repository server's date helpers (host code that can't be had): RFC 3339
 * timestamps such as 2024-05-01T12:30:00.000Z.
 */
package com.ibm.team.repository.common.utils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtils {

    private static final DateTimeFormatter RFC3339 = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    public static String formatTimeRFC3339(Date date) {
        return RFC3339.format(date.toInstant().atOffset(ZoneOffset.UTC));
    }

    /** Accepts a date-time with an offset (Z or +hh:mm), with or without fractions of a second. */
    public static Timestamp parseTimeRFC3339(String text) throws ParseException {
        try {
            return Timestamp.from(OffsetDateTime.parse(text.trim(), DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            throw new ParseException(e.getMessage(), e.getErrorIndex());
        }
    }
}
