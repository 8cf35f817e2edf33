/*
 * Starts one server on the process-store-services.json store and a loopback HTTP server that
 * serves an OSLC catalog, then drives the process REST services over HTTP against project area
 * Gamma. The @BeforeAll method sets two system properties, starts the catalog and then the server,
 * and stores Gamma's item id and URL in static fields that every test and helper reads. @AfterAll
 * stops both servers and clears the properties. Requests go through call, whose result the tests
 * read as status, body and, after a create, the new resource's URL. All tests add items to the one
 * shared server, so each uses its own names.
 */
package com.ibm.team.process.internal.service;

import static com.ibm.team.process.internal.service.ProcessServerJobsTest.asAlice;
import static com.ibm.team.process.internal.service.ProcessServerJobsTest.call;
import static com.ibm.team.process.internal.service.ProcessServerJobsTest.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.repository.service.internal.host.RootServicesService;
import com.ibm.team.repository.service.internal.host.ServerLauncher;
import com.sun.net.httpserver.HttpServer;

/**
 * The runtime, security, configuration data, event, synchronization and template file services
 * over HTTP in the server stand-in, on the items of process-store-services.json (project area Gamma).
 */
public class ProcessHttpServicesTest {

	/**
	 * Service path prefixes appended to url(); REST and SYNC end in a slash so an operation name
	 * follows, while FILES takes a query or /checkUploadProgress directly.
	 */
	private static final String REST = "service/com.ibm.team.process.internal.common.service.IProcessRestService/";
	private static final String SYNC = "service/com.ibm.team.process.internal.service.synchronization.ProcessSynchronizationService/";
	private static final String FILES = "service/com.ibm.team.process.internal.service.web.IProcessDefinitionFileService";

	private static ServerLauncher fServer;
	/** A friend application's OSLC catalog, which lists Gamma as a service provider. */
	private static HttpServer fCatalog;
	/**
	 * Gamma's item id, taken from the first project area URL the server lists; fGammaUrl is its
	 * full resource URL, used below both as context and as parent.
	 */
	private static String fGamma;
	private static String fGammaUrl;

	@BeforeAll
	public static void start() throws Exception {
		// Set before the server starts, so the value is in place when the change-events task is
		// scheduled; the event test polls for that task to run.
		System.setProperty(ProcessChangeEventsTask.class.getName() + ".fixedDelay", "1");
		// Port 0 lets the system pick a free port and backlog 0 takes the default; the catalog URL
		// is built from the port actually bound.
		fCatalog = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		String catalog = "http://127.0.0.1:" + fCatalog.getAddress().getPort() + "/catalog";
		// A catalog with one service provider, Gamma, at catalog/gamma; the RDF rendering test
		// expects Gamma's project area to point at that provider.
		byte[] document = ("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dcterms=\"http://purl.org/dc/terms/\" xmlns:oslc=\"http://open-services.net/ns/core#\">"
				+ "<oslc:ServiceProviderCatalog rdf:about=\"" + catalog + "\"><oslc:serviceProvider><oslc:ServiceProvider rdf:about=\"" + catalog + "/gamma\">"
				+ "<dcterms:title>Gamma</dcterms:title><oslc:details rdf:resource=\"" + catalog + "/gamma/details\"/></oslc:ServiceProvider></oslc:serviceProvider>"
				+ "</oslc:ServiceProviderCatalog></rdf:RDF>").getBytes(StandardCharsets.UTF_8);
		// The context matches /catalog and every path below it and answers each request with the
		// same document; the length is sent before the body is written, and close ends the
		// exchange.
		fCatalog.createContext("/catalog", exchange -> {
			exchange.sendResponseHeaders(200, document.length);
			exchange.getResponseBody().write(document);
			exchange.close();
		});
		fCatalog.start();
		// Names the catalog for the root services; like the delay property, it is set before the
		// server starts.
		System.setProperty(RootServicesService.CATALOGS, "http://open-services.net/ns/cm# " + catalog);
		fServer = new ServerLauncher();
		// Port 0, the user alice in two groups, and the store file resolved from the test class
		// path; getRepositoryURL then carries the port chosen.
		fServer.start(0, "alice", new LinkedHashSet<String>(Arrays.asList("JazzUsers", "JazzAdmins")),
				Paths.get(ProcessHttpServicesTest.class.getResource("/process-store-services.json").toURI()).toString());
		// The regex takes the first url element ending in /project-areas/ plus an id that starts
		// with an underscore; group 1 is that id, e.g. _abc from .../process/project-areas/_abc.
		fGamma = find(call("GET", url("process/project-areas"), null)[1], "<url>[^<]*/project-areas/(_[^</]+)</url>");
		fGammaUrl = fServer.getRepositoryURL() + "process/project-areas/" + fGamma;
	}

	@AfterAll
	public static void stop() throws Exception {
		fServer.stop();
		fCatalog.stop(0);
		System.clearProperty(ProcessChangeEventsTask.class.getName() + ".fixedDelay");
		System.clearProperty(RootServicesService.CATALOGS);
	}

	/** The address of a path below the repository URL of this test's server. */
	static String url(String path) {
		return fServer.getRepositoryURL() + path;
	}

	/**
	 * Fails the test with the whole text as message when nothing matches, and returns group 1 of
	 * the first match, so every regex passed here needs a capturing group.
	 */
	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), text);
		return matcher.group(1);
	}

	/**
	 * Creates a team area under Gamma; call's third element is taken as the new area's URL and its
	 * last path segment is returned, e.g. _x1 from .../team-areas/_x1. A status other than 201
	 * fails with the body as message.
	 */
	static String teamArea(String name) throws Exception {
		String[] created = call("POST", url("process/project-areas/" + fGamma + "/team-areas"),
				"<teamArea><name>" + name + "</name><parentUrl>" + fGammaUrl + "</parentUrl></teamArea>");
		assertEquals("201", created[0], created[1]);
		return created[2].substring(created[2].lastIndexOf('/') + 1);
	}

	/** Status and body of a GET that accepts the given type. */
	static String[] get(String path, String accept) throws Exception {
		// A fresh client per request, with the Accept header as its only added header, so the
		// server picks the rendering by it.
		HttpRequest request = HttpRequest.newBuilder(URI.create(fServer.getRepositoryURL() + path)).header("Accept", accept).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return new String[] { String.valueOf(response.statusCode()), response.body() };
	}

	@Test
	public void runtimeAndSecurityReportRolesDataAttachmentsAndTheAdviceOfOperations() throws Exception {
		// Gamma's full URL is the context of every runtime and security query in this test.
		String context = "?context=" + fGammaUrl;
		String roles = call("GET", url("process-runtime/available-roles" + context), null)[1];
		assertTrue(roles.contains("<cardinality>1</cardinality><description/><id>lead</id><name>Lead</name>") && roles.contains("<id>dev</id>"), roles);
		assertTrue(call("GET", url("process-runtime/role-assignments" + context + "&userId=bob"), null)[1].contains("<assignments><cardinality>0</cardinality><description>Everyone</description><id>default</id>"));
		assertTrue(call("GET", url("process-runtime/config-data" + context + "&configDataId=com.example.colors"), null)[1].contains("&lt;color value=\"green\"/&gt;"));
		assertTrue(call("GET", url("process-runtime/process-attachments" + context + "&attachmentPath=/docs/guide.txt"), null)[1].contains("<attachments><itemId>_"));
		String runtimeReport = call("GET", url("process-runtime/operation-reports" + context + "&operationId=com.ibm.team.process.server.saveTeamArea&action=create"), null)[1];
		assertTrue(runtimeReport.contains("<roleId>default</roleId>") && runtimeReport.contains("<permittedActions><actionId>create</actionId></permittedActions></permissions>"), runtimeReport);
		// Without userId the service answers 400 with a plain-text message.
		String[] noUser = call("GET", url("process-runtime/role-assignments" + context), null);
		assertEquals("400", noUser[0]);
		assertEquals("Request to retrieve role assignments missing required parameter \"userId\"", noUser[1]);

		// Two action parameters get one verdict each: create is allowed and modify/other is not;
		// the same report shows the licence as not granted.
		String report = call("GET", url("process-security/operation-reports" + context + "&operationId=com.ibm.team.process.server.saveTeamArea&action=create&action=modify/other"), null)[1];
		assertTrue(report.contains("<actionId>create</actionId><allowed>true</allowed>") && report.contains("<actionId>modify/other</actionId><allowed>false</allowed>"), report);
		assertTrue(report.contains("<licenseInfo><granted>false</granted>") && report.contains("<overallStatus>ERROR</overallStatus>"), report);
		assertTrue(call("GET", url("process-security/operations"), null)[1].contains("<operationId>com.ibm.team.process.server.saveTeamArea</operationId>"));
		String projectReport = call("GET", url("process-security/operations/com.ibm.team.process.server.saveProjectArea/report" + context + "&isProjectOperation=true"), null)[1];
		assertTrue(projectReport.contains("<id>com.example.reviewed</id><name>Reviewed</name>"), projectReport);

		// advice: renaming is not permitted; the precondition of a project area save needs the licence
		String core = teamArea("Core");
		String[] renamed = call("PUT", url("process/team-areas/" + core), "<teamArea><name>Core Team</name></teamArea>");
		assertEquals("500", renamed[0]);
		assertTrue(renamed[1].contains("TeamOperationCanceledException: The operation \"Save Team Area\" was stopped"), renamed[1]);
		// The project area save needs Gamma's current stateId, read from its JSON; the answer
		// expected is the licence refusal.
		String stateId = find(call("GET", url(REST + "projectAreaByUUID?uuid=" + fGamma), null)[1], "\"stateId\":\"([^\"]+)\"");
		String[] saved = call("POST", url(REST + "projectArea?itemId=" + fGamma + "&stateId=" + stateId + "&name=Gamma&owningApplicationKey=JTS-Sentinel-Id"), null);
		assertTrue(saved[1].contains("No licence grants com.ibm.team.process.server.saveProjectArea"), saved[1]);
	}

	@Test
	public void configurationDataIsListedAndReadByTypeAndContext() throws Exception {
		// The group (<config.*) runs from the first <config to the end of that line, since the dot
		// stops at a line break, so any text before the element is dropped.
		assertEquals("<configurationDataTypes/>", find(call("GET", url("process-configuration-data/"), null)[1], "(<config.*)"));
		assertEquals("<configurationDataTypeCategories/>", find(call("GET", url("process-configuration-data-categories/"), null)[1], "(<config.*)"));
		// Here context is the bare item id, while the type-specific read below takes the full URL.
		String instances = call("GET", url("process-configuration-data/instances?context=" + fGamma), null)[1];
		assertTrue(instances.contains("<configurationDataInstanceUrl>http://localhost/none</configurationDataInstanceUrl><configurationDataTypeId>com.example.remote</configurationDataTypeId>"), instances);
		assertEquals("<configuration-data id=\"com.example.colors\"><color value=\"green\"/></configuration-data>",
				call("GET", url("process-configuration-data/com.example.colors/instances?context=" + fGammaUrl), null)[1]);
		// An unknown configuration data type yields 404.
		assertEquals("404", call("GET", url("process-configuration-data/com.example.none/instances?context=" + fGammaUrl), null)[0]);
	}

	@Test
	public void eventSourcesTypesGadgetsAndTheChangeEventsOfSaves() throws Exception {
		// Taken before the team area is created, so a next check time at or after it shows the
		// task ran after the save.
		long before = System.currentTimeMillis();
		String web = teamArea("Web");
		String sources = "process-events/eventSources/project-areas/" + fGamma;
		assertTrue(call("GET", url("process-events/eventSources"), null)[1].contains("<name>Gamma</name>"));
		assertTrue(call("GET", url(sources + "/team-areas"), null)[1].contains("<name>Web</name><summary/><typeId>com.ibm.team.process.TeamArea</typeId>"));
		String types = call("GET", url(sources + "/eventTypes"), null)[1];
		assertTrue(types.contains("<category>Process</category><name>Team Area Created</name><typeId>com.ibm.team.process.service.teamAreaCreated</typeId>"), types);
		assertTrue(call("GET", url(sources + "/eventTypes/com.ibm.team.process.service.projectAreaCreated"), null)[1].contains("<name>Project Area Created</name>"));
		// Project Area Created is an event type of the project area only, so asking for it under
		// the team area gives 404.
		assertEquals("404", call("GET", url(sources + "/team-areas/" + web + "/eventTypes/com.ibm.team.process.service.projectAreaCreated"), null)[0]);
		assertTrue(call("GET", url("service/com.ibm.team.process.internal.service.events.gadgets.ProcessEventsGadgetSpecificationService/eventSourcesGadgetSpecification"), null)[1]
				.contains("<default_value>" + fServer.getRepositoryURL() + "process-events/eventSources</default_value>"));

		// the scheduled task handles the change event that creating the team area queued
		IProcessInternalServerService processService = service(IProcessInternalServerService.class);
		// Polls at most 100 times, 100 ms apart, about 10 s in all, reading the event check as
		// alice until its next check time reaches before.
		long checked = 0;
		for (int i = 0; i < 100 && checked < before; i++) {
			Thread.sleep(100);
			checked = asAlice(() -> processService.getEventCheck().getNextCheckTime().getTime());
		}
		assertTrue(checked >= before, "change events not handled");
		// Once the task has run, no change event is left unhandled.
		assertEquals(0, asAlice(() -> processService.queryNewChangeEvents(processService.getEventCheck()).getResultSize()).intValue());
	}

	@Test
	public void aListenerIsRegisteredInTheStorageServiceAndNotifiedOfTheChangeEventsOfItsSource() throws Exception {
		// Each POST to /hook puts its body on this queue, so the test can wait on it instead of
		// sleeping.
		BlockingQueue<String> notifications = new LinkedBlockingQueue<String>();
		HttpServer handler = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		handler.createContext("/hook", exchange -> {
			notifications.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Length -1 sends the 200 with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		handler.start();
		String registrations = url("process-events/eventListenerRegistrations");
		String source = url("process-events/eventSources/project-areas/" + fGamma);
		String type = source + "/eventTypes/com.ibm.team.process.service.teamAreaCreated";
		try {
			// Registers a listener for the team-area-created type of Gamma's source with one
			// custom property, channel=ops, which the notification must carry back.
			String[] registered = call("POST", registrations, "<jp:eventListenerRegistration xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/1.0/\""
					+ " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" rdf:about=\"\"><jp:name>Watcher</jp:name><jp:eventHandler>http://127.0.0.1:"
					+ handler.getAddress().getPort() + "/hook</jp:eventHandler><jp:eventSource>" + source + "</jp:eventSource><jp:eventType>" + type + "</jp:eventType>"
					+ "<jp:custom rdf:parseType=\"Resource\"><jp:property rdf:parseType=\"Resource\"><jp:name>channel</jp:name><jp:value>ops</jp:value></jp:property></jp:custom>"
					+ "</jp:eventListenerRegistration>");
			assertEquals("201", registered[0], registered[1]);
			assertTrue(call("GET", registered[2], null)[1].contains("<jp:name>Watcher</jp:name>"));
			// Filtering by this source and type finds the registration's URI; filtering by another
			// type of the same source leaves it out.
			assertTrue(call("GET", registrations + "?eventSource=" + source + "&eventType=" + type, null)[1].contains("<jp:uri>" + registered[2] + "</jp:uri>"));
			assertFalse(call("GET", registrations + "?eventSource=" + source + "&eventType=" + source + "/eventTypes/other", null)[1].contains("Watcher"));

			// Creating a team area fires the registered type; poll waits up to 10 s and returns
			// null on timeout, which the assertion message shows.
			teamArea("Listened");
			String notification = notifications.poll(10, TimeUnit.SECONDS);
			assertTrue(notification != null && notification.contains("<custom><property><name>channel</name><value>ops</value></property></custom>")
					&& notification.contains("<url>" + type + "</url>"), notification);
			// A notification posted to the events resource from outside is refused with 400.
			assertEquals("400", call("POST", url("process-events/events"), "<eventNotification><url>" + type + "</url></eventNotification>")[0]);

			// After the DELETE the registration is no longer listed and its URI answers 410 rather
			// than 404.
			assertEquals("200", call("DELETE", registered[2], null)[0]);
			assertFalse(call("GET", registrations, null)[1].contains("Watcher"));
			assertEquals("410", call("GET", registered[2], null)[0]);
		} finally {
			// Stops the hook server even when an assertion failed.
			handler.stop(0);
		}
	}

	@Test
	public void synchronizationResourcesRenderingsTheOslcCatalogAndTheTrackedResourceSet() throws Exception {
		String web = teamArea("Sync");
		// The project area resource lists its process data by key with a content path; the next
		// lines read the team area and that content.
		assertTrue(call("GET", url(SYNC + "project-area/" + fGamma), null)[1].contains("<key>com.ibm.team.internal.process.40.compiled.xml</key><content>process-data/"));
		assertTrue(call("GET", url(SYNC + "team-area/" + web), null)[1].contains("<projectAreaItemId>" + fGamma + "</projectAreaItemId><name>Sync</name>"));
		assertTrue(call("GET", url(SYNC + "project-area/" + fGamma + "/process-data/com.ibm.team.internal.process.40.compiled.xml/content"), null)[1]
				.contains("<configuration-data id=\"com.example.colors\">"));
		// A since far in the past makes the feed include the POST that created Sync; the feed
		// without since answers 400.
		assertTrue(call("GET", url(SYNC + "feed?since=2000-01-01T00:00:00.000Z"), null)[1].contains("<method>POST</method><recursively>false</recursively><url>" + url(SYNC + "team-area/" + web) + "</url>"));
		assertEquals("400", call("GET", url(SYNC + "feed"), null)[0]);

		// The tracked resource set service refuses with 403 and the licence message.
		String[] trs = get("service/com.ibm.team.process.service.ITRSProcessService", "text/html");
		assertEquals("403", trs[0]);
		assertTrue(trs[1].contains("No licence grants com.ibm.team.jis.trs.read"), trs[1]);

		// The same project area URL gives different renderings by Accept: OSLC compact, compact
		// rendering, and RDF, whose service provider link is the catalog entry served by fCatalog.
		String oslc = get("process/project-areas/" + fGamma, "application/x-oslc-compact+xml")[1];
		assertTrue(oslc.contains("<previewUri>" + fGammaUrl + "/smallPreview</previewUri>") && oslc.contains("<title>Gamma</title>"), oslc);
		assertTrue(get("process/project-areas/" + fGamma, "application/x-jazz-compact-rendering")[1].contains("<compactRendering><about>" + fGammaUrl + "</about>"));
		assertTrue(get("process/project-areas/" + fGamma + "/smallPreview", "text/html")[1].contains("<html>"));
		String rdf = get("process/project-areas/" + fGamma, "application/rdf+xml")[1];
		assertTrue(rdf.contains("<oslc:serviceProvider rdf:resource=\"http://127.0.0.1:" + fCatalog.getAddress().getPort() + "/catalog/gamma\"/>"), rdf);
	}

	@Test
	public void aTemplateIsExportedUploadedAndImportedUpToTheLicence() throws Exception {
		// The regex needs itemId directly followed by the name Scrum in the same object.
		String scrum = find(call("GET", url(REST + "allProcessDefinitions"), null)[1], "\"itemId\":\"([^\"]+)\",\"name\":\"Scrum\"");
		// Export by key and item id returns a zip whose first entry lies under template/; without
		// exportKey the service answers 400.
		HttpRequest export = HttpRequest.newBuilder(URI.create(url(FILES + "?exportKey=export1&itemId=" + scrum))).build();
		HttpResponse<byte[]> archive = HttpClient.newHttpClient().send(export, HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, archive.statusCode());
		// Nine is the length of template/, so only the entry's leading folder is compared.
		assertEquals("template/", new ZipInputStream(new ByteArrayInputStream(archive.body())).getNextEntry().getName().substring(0, 9));
		assertEquals("400", call("GET", url(FILES + "?itemId=" + scrum), null)[0]);

		// the archive goes back up: its process id is taken, so it is imported under another one
		String id = "u" + System.nanoTime();
		// The field name closes its own quote to add a filename parameter, giving
		// name="uploadFileInput"; filename="scrum.zip" in the part header. The answer is 409
		// because process id scrum is in use, and the upload is kept under key id.
		String uploaded = upload("?uploadId=" + id, "uploadFileInput\"; filename=\"scrum.zip", archive.body());
		assertTrue(uploaded.contains("\"status\":409,\"processId\":\"scrum\",\"name\":\"Scrum\",\"key\":\"" + id + "\""), uploaded);
		assertTrue(call("GET", url(FILES + "/checkUploadProgress?uploadId=" + id), null)[1].contains("\"uploadedBytes\":"));
		// The second request names the kept upload by uploadKey with a new process id and name; it
		// answers status 500 and no scrum2 definition appears.
		String imported = upload("?uploadId=" + id + "&uploadKey=" + id + "&processId=scrum2&name=Scrum2", "X-Jazz-CSRF-Prevent", "x".getBytes(StandardCharsets.UTF_8));
		assertTrue(imported.contains("\"status\":500"), imported);
		assertFalse(call("GET", url(REST + "allProcessDefinitions"), null)[1].contains("scrum2"));
	}

	/** The answer to a multipart POST to the template file service of one form field. */
	static String upload(String query, String field, byte[] value) throws Exception {
		// One part between --boundary1 lines, with CRLF line ends as multipart form data requires
		// and -- after the closing boundary; the value bytes go in unchanged.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(("--boundary1\r\nContent-Disposition: form-data; name=\"" + field + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(value);
		body.write("\r\n--boundary1--\r\n".getBytes(StandardCharsets.UTF_8));
		// The boundary in Content-Type must match the one written into the body.
		HttpRequest request = HttpRequest.newBuilder(URI.create(url(FILES + query)))
				.header("Content-Type", "multipart/form-data; boundary=boundary1").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
