/*
 * Stand-in for a URL to check after a server rename (host code that can't be had).
 */
package com.ibm.team.jfs.app.util.renameurlprovider;

public class VerificationURL {

    private final String url;
    private final String category;
    private final String label;

    public VerificationURL(String url, String category, String label) {
        this.url = url;
        this.category = category;
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public String getCategory() {
        return category;
    }

    public String getLabel() {
        return label;
    }
}
