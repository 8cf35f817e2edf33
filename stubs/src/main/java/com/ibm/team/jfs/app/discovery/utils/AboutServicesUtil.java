/*
 * Stand-in for the repository server's reader of an application's "about" (publisher) document
 * (host code that can't be had).
 */
package com.ibm.team.jfs.app.discovery.utils;

import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AboutServicesUtil {

    private static final String DCTERMS = "http://purl.org/dc/terms/";
    private static final String OSLC = "http://open-services.net/ns/core#";
    private static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";

    private final Document document;

    private AboutServicesUtil(Document document) {
        this.document = document;
    }

    /** The document at the URL, or null when it can't be read. */
    public static AboutServicesUtil instance(String aboutUrl) {
        try {
            return new AboutServicesUtil(RootServicesUtil.fetch(aboutUrl, null));
        } catch (Exception e) {
            LogFactory.getLog(AboutServicesUtil.class).warn("Cannot read " + aboutUrl + ": " + e.getMessage());
            return null;
        }
    }

    private String text(String namespace, String name) {
        NodeList nodes = document.getElementsByTagNameNS(namespace, name);
        if (nodes.getLength() == 0) {
            return null;
        }
        Element e = (Element) nodes.item(0);
        String resource = e.getAttributeNS(RootServicesUtil.RDF, "resource");
        return resource.isEmpty() ? e.getTextContent().trim() : resource;
    }

    public String getTitle() {
        return text(DCTERMS, "title");
    }

    public String getIdentifier() {
        return text(DCTERMS, "identifier");
    }

    public String getIcon() {
        return text(OSLC, "icon");
    }

    public String getVersion() {
        return text(JFS, "version");
    }
}
