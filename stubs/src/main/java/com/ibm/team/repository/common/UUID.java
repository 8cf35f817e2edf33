/*
 * Stand-in for the repository server's item identifier (host code that can't be had):
 * a random 128-bit id written as "_" plus 22 URL-safe base64 characters.
 */
package com.ibm.team.repository.common;

import java.nio.ByteBuffer;
import java.util.Base64;

public final class UUID implements Comparable<UUID>, java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final String value;

    private UUID(String value) {
        this.value = value;
    }

    public static UUID generate() {
        java.util.UUID u = java.util.UUID.randomUUID();
        ByteBuffer b = ByteBuffer.allocate(16);
        b.putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits());
        return new UUID("_" + Base64.getUrlEncoder().withoutPadding().encodeToString(b.array()));
    }

    /** Parses the text form; throws IllegalArgumentException when it is not one. */
    public static UUID valueOf(String value) {
        if (value == null || value.length() != 23 || value.charAt(0) != '_'
                || !value.substring(1).matches("[A-Za-z0-9_-]{22}")) {
            throw new IllegalArgumentException("Not a UUID: " + value);
        }
        return new UUID(value);
    }

    public String getUuidValue() {
        return value;
    }

    public int compareTo(UUID other) {
        return value.compareTo(other.value);
    }

    public boolean equals(Object o) {
        return o instanceof UUID && ((UUID) o).value.equals(value);
    }

    public int hashCode() {
        return value.hashCode();
    }

    public String toString() {
        return value;
    }
}
