package com.ibm.xml.crypto.util;

import javax.xml.crypto.MarshalException;

/**
 * Base64 as the xsd:base64Binary type of XML Signature uses it.
 */
public class Base64 {

    private Base64() {
    }

    /**
     * Decodes base64 text; whitespace (line breaks of a wrapped value) is skipped.
     */
    public static byte[] decode(String text) throws MarshalException {
        // A null text throws NullPointerException here, before any decoding.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // Only space, tab, CR and LF are dropped. Any other stray character fails the decode.
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n') {
                sb.append(ch);
            }
        }
        try {
            // The basic decoder rejects line breaks, hence the stripping above.
            return java.util.Base64.getDecoder().decode(sb.toString());
        } catch (IllegalArgumentException e) {
            // Reported as a MarshalException, since bad base64 means a malformed signature
            // document.
            throw new MarshalException("Invalid base64 value: " + e.getMessage());
        }
    }

    /**
     * Encodes to base64 text on a single line.
     */
    public static String encode(byte[] data) {
        // Padded with '=', never wrapped: 2 bytes give 4 characters ending in one '='.
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
