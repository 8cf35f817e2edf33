/*
 * Stand-in for the repository server's reader of a server's root services document (host code
 * that can't be had): fetches the RDF/XML document once and answers the rdf:resource of its
 * service entries.
 */
package com.ibm.team.jfs.app.discovery.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RootServicesUtil {

    static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    private static final String JFS = "http://jazz.net/xmlns/prod/jazz/jfs/1.0/";

    private final String url;
    private final HttpHost logicalHost;
    private Document document;

    private RootServicesUtil(String url, HttpHost logicalHost) {
        this.url = url;
        this.logicalHost = logicalHost;
    }

    public static RootServicesUtil instance(String rootServicesUrl) {
        return new RootServicesUtil(rootServicesUrl, null);
    }

    /** Fetched from url, with the Host header of the host the caller sees. */
    public static RootServicesUtil instance(String rootServicesUrl, HttpHost logicalHost) {
        return new RootServicesUtil(rootServicesUrl, logicalHost);
    }

    static Document fetch(String url, HttpHost logicalHost) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Accept", "application/rdf+xml");
        if (logicalHost != null) {
            c.setRequestProperty("Host", logicalHost.toHostString());
        }
        try (InputStream in = c.getInputStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            return f.newDocumentBuilder().parse(in);
        } finally {
            c.disconnect();
        }
    }

    private synchronized Document document() {
        if (document == null) {
            try {
                document = fetch(url, logicalHost);
            } catch (Exception e) {
                LogFactory.getLog(RootServicesUtil.class).warn("Cannot read " + url + ": " + e.getMessage());
            }
        }
        return document;
    }

    /** The URL of the service named by the element, or null when the document has none. */
    public String getService(String namespace, String name) {
        Document d = document();
        if (d == null) {
            return null;
        }
        NodeList nodes = d.getElementsByTagNameNS(namespace, name);
        for (int i = 0; i < nodes.getLength(); i++) {
            String resource = ((Element) nodes.item(i)).getAttributeNS(RDF, "resource");
            if (!resource.isEmpty()) {
                return resource;
            }
        }
        return null;
    }

    /** The URL of the server's storage service. */
    public String getStorageService() {
        return getService(JFS, "storage");
    }
}
