/*
 * Stand-in for the repository server's XML text (host code that can't be had): plain text with
 * the characters XML reserves escaped.
 */
package com.ibm.team.foundation.common.text;

public class XMLString {

    private final String xmlText;

    private XMLString(String xmlText) {
        this.xmlText = xmlText;
    }

    public static XMLString createFromPlainText(String plainText) {
        if (plainText == null) {
            return new XMLString(null);
        }
        StringBuilder sb = new StringBuilder(plainText.length());
        for (char c : plainText.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#039;"); break;
            default: sb.append(c);
            }
        }
        return new XMLString(sb.toString());
    }

    public String getXMLText() {
        return xmlText;
    }

    public String toString() {
        return xmlText;
    }
}
