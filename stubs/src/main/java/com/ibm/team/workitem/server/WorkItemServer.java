/*
 * Stand-in for the work-item server that the screen-capture program (008_internal) talks to (a
 * server that can't be had). It serves one project area over HTTP on 127.0.0.1 and holds its work
 * items in memory:
 *  - POST <root>/service/com.ibm.team.workitem.service.internal.rest.IScreenCaptureRestService
 *    ?projectId=..&itemId=.. (or &itemLocation=<item URL>) stores the request body as an attachment
 *    of the item, in <upload dir>/<project id>/<item id>-<n>.<png|jpg|bmp> (n skips the names
 *    already there);
 *  - GET <root>/_ajax-modules/com.ibm.team.workitem.WIPicker?projectAreaId=.. is a page listing the
 *    items; choosing one posts "oslc-response:{"oslc:results":[{"rdf:resource":<item URL>,..}]}";
 *  - GET <root>/_ajax-modules/com.ibm.team.workitem.WICreationDialog?projectAreaId=..&dc:name=..
 *    &dc:description=.. is a form; submitting it POSTs to the same address, which creates the item,
 *    and the page posts the same kind of message for the new item.
 * A request without the session cookie gets the form-login answer: status 200 with the header
 * X-com-ibm-team-repository-web-auth-msg: authrequired. An unknown project or item gets 404, a
 * creation without a summary 400.
 *
 * Start: java -cp stubs.jar com.ibm.team.workitem.server.WorkItemServer <port> <upload dir>
 *        <project area id> <session cookie value> [work item id ...]
 */
package com.ibm.team.workitem.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class WorkItemServer {

    public static final String SESSION_COOKIE = "JSESSIONID";
    private static final String CAPTURE_SERVICE = "service/com.ibm.team.workitem.service.internal.rest.IScreenCaptureRestService";
    private static final String PICKER = "_ajax-modules/com.ibm.team.workitem.WIPicker";
    private static final String CREATOR = "_ajax-modules/com.ibm.team.workitem.WICreationDialog";
    private static final String ITEM_PATH = "resource/itemName/com.ibm.team.workitem.WorkItem/";
    private static final String AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";

    private final String root;
    private final String projectAreaId;
    private final String session;
    private final File uploadDir;
    private final Map<String, String> summaries = new LinkedHashMap<>();
    private int nextId = 1;
    private int attachments;
    private HttpServer server;

    /**
     * @param root the context root of the repository URL, e.g. "/ccm/"
     */
    public WorkItemServer(String root, String projectAreaId, String session, File uploadDir) {
        this.root = root.endsWith("/") ? root : root + "/";
        this.projectAreaId = projectAreaId;
        this.session = session;
        this.uploadDir = uploadDir;
    }

    public synchronized String addWorkItem(String id, String summary) {
        summaries.put(id, summary);
        try {
            nextId = Math.max(nextId, Integer.parseInt(id) + 1);
        } catch (NumberFormatException e) {
            // ids that are not numbers don't count for new ids
        }
        return id;
    }

    /**
     * @return the port the server listens on (a free one for port 0)
     */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(root, exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String getRepositoryUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + root;
    }

    private String itemLocation(String id) {
        return getRepositoryUrl() + ITEM_PATH + id;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(root.length());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!hasSession(exchange.getRequestHeaders().getFirst("Cookie"))) {
            exchange.getResponseHeaders().set(AUTH_HEADER, "authrequired");
            send(exchange, 200, "text/html", "<html><body>Log in to the repository.</body></html>");
            return;
        }
        String method = exchange.getRequestMethod();
        if (path.equals(CAPTURE_SERVICE) && method.equals("POST")) {
            upload(exchange, query, body);
        } else if (path.equals(PICKER) && method.equals("GET") && projectAreaId.equals(query.get("projectAreaId"))) {
            send(exchange, 200, "text/html", pickerPage());
        } else if (path.equals(CREATOR) && method.equals("GET") && projectAreaId.equals(query.get("projectAreaId"))) {
            send(exchange, 200, "text/html", creationPage(query.getOrDefault("dc:name", ""), query.getOrDefault("dc:description", "")));
        } else if (path.equals(CREATOR) && method.equals("POST") && projectAreaId.equals(query.get("projectAreaId"))) {
            Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
            String summary = form.getOrDefault("title", "").trim();
            if (summary.isEmpty()) {
                send(exchange, 400, "text/plain", "A work item needs a summary");
                return;
            }
            String id;
            synchronized (this) {
                id = addWorkItem(String.valueOf(nextId), summary);
            }
            System.out.println("work item " + id + " created: " + summary);
            send(exchange, 201, "application/json", itemJson(id, summary));
        } else {
            send(exchange, 404, "text/plain", "Not found: " + path);
        }
    }

    private void upload(HttpExchange exchange, Map<String, String> query, byte[] body) throws IOException {
        String itemId = query.get("itemId");
        String location = query.get("itemLocation");
        if (location != null && location.startsWith(getRepositoryUrl() + ITEM_PATH)) {
            itemId = location.substring((getRepositoryUrl() + ITEM_PATH).length());
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String extension = contentType.equals("image/jpeg") ? "jpg" : contentType.equals("image/bmp") ? "bmp" : "png";
        File file;
        synchronized (this) {
            if (!projectAreaId.equals(query.get("projectId")) || itemId == null || !summaries.containsKey(itemId)) {
                send(exchange, 404, "text/plain", "No such work item");
                return;
            }
            File dir = new File(uploadDir, projectAreaId);
            dir.mkdirs();
            do {
                file = new File(dir, itemId + "-" + (++attachments) + "." + extension);
            } while (file.exists());
            Files.write(file.toPath(), body);
        }
        System.out.println("capture attached to work item " + itemId + ": " + file + " (" + body.length + " bytes, " + contentType + ")");
        send(exchange, 200, "text/plain", "");
    }

    private boolean hasSession(String cookieHeader) {
        if (cookieHeader == null) {
            return false;
        }
        for (String cookie : cookieHeader.split(";")) {
            if (cookie.trim().equals(SESSION_COOKIE + "=" + session)) {
                return true;
            }
        }
        return false;
    }

    private synchronized String pickerPage() {
        StringBuilder items = new StringBuilder();
        StringBuilder buttons = new StringBuilder();
        int index = 0;
        for (Map.Entry<String, String> item : summaries.entrySet()) {
            items.append(index == 0 ? "" : ",").append(itemJson(item.getKey(), item.getValue()));
            buttons.append("<li><button id=\"wi-").append(html(item.getKey())).append("\" onclick=\"pick(")
                    .append(index++).append(")\">").append(html(item.getKey() + ": " + item.getValue())).append("</button></li>\n");
        }
        return "<html><head><title>Select Work Item</title></head><body>\n<p>Work items of project "
                + html(projectAreaId) + ":</p>\n<ul>\n" + buttons + "</ul>\n<script>\nvar items = [" + items.toString().replace("</", "<\\/") + "];\n"
                + "function pick(i) { post(items[i]); }\n" + POST_SCRIPT + "</script>\n</body></html>\n";
    }

    private String creationPage(String title, String description) {
        return "<html><head><title>Create Work Item</title></head><body>\n"
                + "<form onsubmit=\"createItem(); return false;\">\n"
                + "<p>Summary: <input id=\"title\" size=\"50\" value=\"" + html(title) + "\"></p>\n"
                + "<p>Description:<br><textarea id=\"description\" rows=\"6\" cols=\"60\">" + html(description) + "</textarea></p>\n"
                + "<p><button id=\"create\" type=\"submit\">Create</button> <span id=\"error\"></span></p>\n</form>\n<script>\n"
                + "function createItem() {\n"
                + "  var x = new XMLHttpRequest();\n"
                + "  x.open('POST', location.pathname + location.search);\n"
                + "  x.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');\n"
                + "  x.onload = function() { if (x.status == 201) post(JSON.parse(x.responseText));"
                + " else document.getElementById('error').textContent = x.responseText; };\n"
                + "  x.send('title=' + encodeURIComponent(document.getElementById('title').value)"
                + " + '&description=' + encodeURIComponent(document.getElementById('description').value));\n"
                + "}\n" + POST_SCRIPT + "</script>\n</body></html>\n";
    }

    private static final String POST_SCRIPT =
            "function post(item) { window.postMessage('oslc-response:' + JSON.stringify({'oslc:results': [item]}), '*'); }\n";

    private String itemJson(String id, String summary) {
        return "{\"oslc:label\":" + json(id + ": " + summary) + ",\"rdf:resource\":" + json(itemLocation(id)) + "}";
    }

    private static String json(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '>' || c == '&') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> values = new LinkedHashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: WorkItemServer <port> <upload dir> <project area id> <session cookie value> [work item id ...]");
            System.exit(2);
        }
        WorkItemServer server = new WorkItemServer("/ccm/", args[2], args[3], new File(args[1]));
        for (int i = 4; i < args.length; i++) {
            server.addWorkItem(args[i], "Work item " + args[i]);
        }
        server.start(Integer.parseInt(args[0]));
        System.out.println("work-item server stand-in at " + server.getRepositoryUrl() + " (project " + args[2] + ")");
    }
}
