/*
 * Stand-in for the repository server's root services document (host program that can't be had):
 * GET /jazz/rootservices describes the server and lists the OSLC service provider catalogs of its
 * friend applications, from the setting com.ibm.team.repository.rootservices.oslcCatalogs
 * ("<domain> <catalog URL>" entries separated by commas; none by default), and names the storage
 * service (host/StorageService) as the server's storage and query service, and the process events
 * service to which change events are posted.
 */
package com.ibm.team.repository.service.internal.host;

import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.BasicServices;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RootServicesService extends TeamRawService {

    public static final String CATALOGS = "com.ibm.team.repository.rootservices.oslcCatalogs";

    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        StringBuilder catalogs = new StringBuilder();
        for (String entry : System.getProperty(CATALOGS, "").split(",")) {
            String[] domainAndUrl = entry.trim().split("\\s+");
            if (domainAndUrl.length == 2) {
                catalogs.append("<jd:oslcCatalogs><oslc:ServiceProviderCatalog rdf:about=\"").append(domainAndUrl[1])
                        .append("\"><oslc:domain rdf:resource=\"").append(domainAndUrl[0]).append("\"/></oslc:ServiceProviderCatalog></jd:oslcCatalogs>");
            }
        }
        String base = System.getProperty(BasicServices.PUBLIC_URL);
        String document = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:Description xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
                + " xmlns:dc=\"http://purl.org/dc/terms/\" xmlns:jd=\"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/\""
                + " xmlns:oslc=\"http://open-services.net/ns/core#\" xmlns:jfs=\"http://jazz.net/xmlns/prod/jazz/jfs/1.0/\" rdf:about=\""
                + base + "rootservices\"><dc:title>Repository</dc:title>" + catalogs
                + "<jfs:storage rdf:resource=\"" + base + "storage\"/>"
                + "<jfs:query rdf:resource=\"" + base + "storage\"/>"
                + "<jp:events xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/1.0/\" rdf:resource=\""
                + base + "process-events/events\"/></rdf:Description>";
        response.setContentType("application/rdf+xml;charset=UTF-8");
        response.getOutputStream().write(document.getBytes(StandardCharsets.UTF_8));
    }
}
