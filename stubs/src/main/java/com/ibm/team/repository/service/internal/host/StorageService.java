/*
 * Stand-in for the repository server's storage service over HTTP (host program that can't be
 * had), served at <repository>/storage on the server's IStorageService: a POST to the root with a
 * Name header creates a storage area, a POST to an area creates a resource in it, named by the
 * Name header or a new id (201 with its Location; 409 when the name is taken); GET and HEAD read
 * an area or resource, DELETE archives it (410 afterwards). RDF/XML content is also read into the
 * index, with the resource's URL as base, or the frontside URL of its storage area and its name
 * when the area names one; GET or HEAD of the root with a query parameter runs that SPARQL
 * DESCRIBE query (ARQ) on the index and answers the result in RDF/XML. The index is current as
 * soon as a request returns.
 */
package com.ibm.team.repository.service.internal.host;

import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.common.ResourceGoneException;
import com.ibm.team.jfs.sdk.storage.IResource;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.BasicServices;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StorageService extends TeamRawService {

    private static final String FRONTSIDE_URL = "http://galbenia.net/xmlns/foundation/1.0/frontsideURL";

    /** The RDF content of the live areas and resources by their path below the storage root. */
    private final Map<String, Model> index = new ConcurrentHashMap<String, Model>();

    private static String url(String path) {
        return System.getProperty(BasicServices.PUBLIC_URL) + "storage" + (path.isEmpty() ? "" : "/" + path);
    }

    /** The resource at the path: an area, or a resource in one. */
    private IResource fetch(String path) throws JfsException {
        int slash = path.indexOf('/');
        return slash < 0 ? getService(IStorageService.class).fetch(null, path)
                : getService(IStorageService.class).fetch(path.substring(0, slash), path.substring(slash + 1));
    }

    private static void sendError(HttpServletResponse response, JfsException e) throws IOException {
        response.sendError(e instanceof ResourceGoneException ? HttpServletResponse.SC_GONE : HttpServletResponse.SC_NOT_FOUND, e.getMessage());
    }

    @Override
    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        IStorageService storage = getService(IStorageService.class);
        String name = request.getHeader("Name") != null ? request.getHeader("Name") : UUID.randomUUID().toString();
        String path = uri.isEmpty() ? name : uri + "/" + name;
        try {
            fetch(path);
            response.sendError(HttpServletResponse.SC_CONFLICT, path + " exists");
            return;
        } catch (JfsException absent) {
            // the name is free
        }
        byte[] content = request.getInputStream().readAllBytes();
        Model model = null;
        if (request.getContentType() != null && request.getContentType().startsWith("application/rdf+xml")) {
            Model area = index.get(uri);
            NodeIterator frontside = area == null ? null : area.listObjectsOfProperty(area.createProperty(FRONTSIDE_URL));
            try {
                model = ModelFactory.createDefaultModel().read(new ByteArrayInputStream(content),
                        frontside != null && frontside.hasNext() ? frontside.next().asLiteral().getString() + "/" + name : url(path));
            } catch (RuntimeException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Not RDF/XML: " + e.getMessage());
                return;
            }
        }
        IResource resource = uri.isEmpty() ? storage.newStorageArea(name) : storage.newResource(uri, name);
        resource.setContent(new ByteArrayInputStream(content));
        resource.setContentLength(content.length);
        resource.setContentType(request.getContentType());
        try {
            storage.save(resource);
        } catch (JfsException e) {
            sendError(response, e);
            return;
        }
        if (model != null) {
            index.put(path, model);
        }
        response.setStatus(HttpServletResponse.SC_CREATED);
        response.setHeader("Location", url(path));
        response.setDateHeader("Last-Modified", System.currentTimeMillis());
    }

    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        read(uri, request, response, true);
    }

    @Override
    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        read(uri, request, response, false);
    }

    private void read(String uri, HttpServletRequest request, HttpServletResponse response, boolean withContent) throws IOException {
        byte[] content;
        if (uri.isEmpty() && request.getParameter("query") != null) {
            Query query;
            try {
                query = QueryFactory.create(request.getParameter("query"));
            } catch (RuntimeException e) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
                return;
            }
            if (!query.isDescribeType()) {
                response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED, "Only DESCRIBE queries are answered");
                return;
            }
            Model all = ModelFactory.createDefaultModel();
            for (Model model : index.values()) {
                all.add(model);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            QueryExecutionFactory.create(query, all).execDescribe().write(out, "RDF/XML");
            content = out.toByteArray();
            response.setContentType("application/rdf+xml;charset=UTF-8");
        } else {
            try {
                IResource resource = fetch(uri);
                content = resource.getContent().readAllBytes();
                response.setContentType(resource.getContentType());
            } catch (JfsException e) {
                sendError(response, e);
                return;
            }
        }
        response.setContentLength(content.length);
        if (withContent) {
            response.getOutputStream().write(content);
        }
    }

    @Override
    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            getService(IStorageService.class).delete(fetch(uri));
        } catch (JfsException e) {
            sendError(response, e);
            return;
        }
        index.remove(uri);
        response.setHeader("Location", url(uri));
        response.setDateHeader("Last-Modified", System.currentTimeMillis());
    }
}
