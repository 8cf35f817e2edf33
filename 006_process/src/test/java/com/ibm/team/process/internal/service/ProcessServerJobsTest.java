/*
 * Integration tests that start one server for the whole class from the process-store.json
 * resource, then drive the process component mostly over HTTP and partly through in-process
 * service calls. start must run first: it sets fBase, which every helper joins paths onto, and
 * fAlpha, the item id of the Alpha project area most tests work in. call and post return plain
 * string arrays (status, body, Location), so tests compare statuses as strings such as "201".
 * asAlice and service run code directly against the registered services under a service context
 * with the same roles the server was started with. All tests share one store, so each creates team
 * areas under its own names.
 */
package com.ibm.team.process.internal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.ibm.team.jfs.app.util.registry.ExtensionRegistryReaderListener;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.migration.FinalizeApplicationMigrationHandlerRegistry;
import com.ibm.team.process.internal.service.migration.IFinalizeApplicationMigrationHandler;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.host.ServerLauncher;

/** The process component's jobs, over HTTP in the server stand-in, on the items of process-store.json. */
public class ProcessServerJobsTest {

	/**
	 * Service paths relative to the repository URL; method names are appended straight after the
	 * trailing slash, as in REST + "allProjectAreas".
	 */
	private static final String REST = "service/com.ibm.team.process.internal.common.service.IProcessRestService/";
	private static final String SYNC = "service/com.ibm.team.process.internal.service.synchronization.ProcessSynchronizationService/";

	/**
	 * The same role set goes to the launcher in start and to every TeamServiceContext built by
	 * asAlice, so in-process calls run with the roles the HTTP calls get.
	 */
	private static final Set<String> fRoles = new LinkedHashSet<String>(Arrays.asList("JazzUsers", "JazzAdmins", "JazzProjectAdmins"));

	private static ServerLauncher fServer;
	/**
	 * Repository URL that call, post and teamArea prefix to relative paths with no separator, so
	 * it has to end in a slash.
	 */
	static String fBase;
	/**
	 * Item id of the project area named Alpha, looked up once in start and shared by the tests.
	 */
	private static String fAlpha;

	@BeforeAll
	public static void start() throws Exception {
		fServer = new ServerLauncher();
		// The store resource is turned into a file system path through its URI, which works only
		// while the resource is a plain file on the classpath; Paths.get fails on a URI that
		// points into a jar.
		fServer.start(0, "alice", fRoles,
				Paths.get(ProcessServerJobsTest.class.getResource("/process-store.json").toURI()).toString());
		fBase = fServer.getRepositoryURL();
		// Index 1 of call's result is the body, here a JSON array of project areas; when several
		// share the name Alpha, the last one listed is kept.
		for (Object projectArea : JSONArray.parse(new StringReader(call("GET", REST + "allProjectAreas", null)[1]))) {
			if ("Alpha".equals(((JSONObject) projectArea).get("name"))) {
				fAlpha = (String) ((JSONObject) projectArea).get("itemId");
			}
		}
	}

	@AfterAll
	public static void stop() throws Exception {
		fServer.stop();
	}

	/** A started reader hears the bundle of the plugin that contributes to it stop and start. */
	@Test
	public void aReaderHearsItsContributingBundleStopAndStart() throws Exception {
		List<String> heard = new ArrayList<String>();
		// Reading the handlers before adding the listener starts the registry's reader, which the
		// claim in this test's name rests on.
		FinalizeApplicationMigrationHandlerRegistry.INSTANCE.getMigrationHandlers();
		FinalizeApplicationMigrationHandlerRegistry.INSTANCE.addListener(new ExtensionRegistryReaderListener<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>>() {
			public void handleBundleStarted(String id, List<IConfigurationElement> elements, List<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>> descriptors) {
				heard.add("started " + id + " " + descriptors.size());
			}
			public void handleBundleStopped(String id, List<IConfigurationElement> elements, List<ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler>> descriptors) {
				heard.add("stopped " + id + " " + descriptors.size());
			}
			public void handleExtensionAdded(IConfigurationElement element, ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler> descriptor) {
			}
			public void handleExtensionRemoved(IConfigurationElement element, ExtensionServiceElementDescriptor<IFinalizeApplicationMigrationHandler> descriptor) {
			}
		});
		// Stopping before starting fixes the expected order in the list; each event reports the
		// one handler descriptor the bundle contributes.
		Bundle bundle = FrameworkUtil.getBundle(ProcessServicePlugin.class);
		bundle.stop();
		bundle.start();
		assertEquals(Arrays.asList("stopped com.ibm.team.process.service 1", "started com.ibm.team.process.service 1"), heard);
	}

	/** Status, body and Location of a call (path relative to the repository URL; a body is sent as XML). */
	static String[] call(String method, String path, String xml) throws Exception {
		// A full URL, such as a Location header from an earlier call, is used unchanged; any other
		// path is joined to fBase. XML is asked for on every call, yet the REST service endpoints
		// still answer JSON.
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : fBase + path)).header("Accept", "application/xml");
		// Setting the verb through method() lets GET, PUT and DELETE share one builder; a null
		// body sends no body at all.
		request.method(method, xml == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(xml));
		// The content type is sent only with a body, so a body-less POST such as deploying the
		// predefined templates goes out without one.
		if (xml != null) {
			request.header("Content-Type", "application/xml");
		}
		// A new client serves each call and send blocks until the whole body has been read as a
		// string.
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		// The status becomes a string for assertEquals against literals such as "404"; index 2 is
		// null when the response has no Location header.
		return new String[] { String.valueOf(response.statusCode()), response.body(), response.headers().firstValue("Location").orElse(null) };
	}

	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		// Asserting the match first makes a miss fail with the pattern and the searched text,
		// instead of group throwing IllegalStateException; the pattern needs one capturing group,
		// whose first match is returned.
		assertTrue(matcher.find(), regex + " in " + text);
		return matcher.group(1);
	}

	/** A form POST of name, value pairs. */
	static String[] post(String path, String... parameters) throws Exception {
		StringBuilder form = new StringBuilder();
		// Parameters come in name, value pairs, so the count must be even. Repeated names are
		// kept, as with the two jsonIterations in the timeline test; ("itemId", "new", "name",
		// "Docs") gives "itemId=new&name=Docs".
		for (int i = 0; i < parameters.length; i += 2) {
			// Only values are URL-encoded, so names must already be safe in a form body.
			form.append(form.length() == 0 ? "" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
		}
		// Unlike call, no Accept header is sent, and the REST service's answer may be a quoted
		// JSON string, which callers strip of its quotes.
		HttpRequest request = HttpRequest.newBuilder(URI.create(fBase + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return new String[] { String.valueOf(response.statusCode()), response.body() };
	}

	static String teamArea(String name) throws Exception {
		// The name goes into the XML unescaped, so it must not contain markup characters.
		String[] created = call("POST", "process/project-areas/" + fAlpha + "/team-areas",
				"<teamArea><name>" + name + "</name><parentUrl>" + fBase + "process/project-areas/" + fAlpha + "</parentUrl></teamArea>");
		// The body is the failure message, so a refused creation shows the server's reason.
		assertEquals("201", created[0], created[1]);
		// The item id is the last path segment of the Location URL of the new team area.
		return created[2].substring(created[2].lastIndexOf('/') + 1);
	}

	@Test
	public void creatingAProjectAreaIsRefusedByTheLicence() throws Exception {
		String[] created = call("POST", "process/project-areas", "<projectArea><name>Gamma</name><templateId>scrum</templateId></projectArea>");
		// The licence refusal comes back as status 500 with the exception name somewhere in the
		// body.
		assertEquals("500", created[0]);
		assertTrue(created[1].contains("LicenseNotGrantedException"), created[1]);
		// An empty name is answered with 400 rather than the 500 of the licence refusal, so the
		// name check is reached before the licence check.
		assertEquals("400", call("POST", "process/project-areas", "<projectArea><name></name><templateId>scrum</templateId></projectArea>")[0]);

		// Behind the licence check: a stored project area is initialized.
		UUID betaId = UUID.valueOf((String) projectArea("Beta").get("itemId"));
		// Beta comes from the store uninitialized; it is fetched again after initializeProjectArea
		// so the assertion sees the stored state and not the copy passed in.
		IProjectArea beta = asAlice(() -> {
			IRepositoryItemService items = service(IRepositoryItemService.class);
			IProjectArea stored = (IProjectArea) items.fetchItem(IProjectArea.ITEM_TYPE.createItemHandle(betaId, null), IRepositoryItemService.COMPLETE);
			assertFalse(stored.isInitialized());
			service(IProcessService.class).initializeProjectArea(stored, null);
			return (IProjectArea) items.fetchItem(stored, IRepositoryItemService.COMPLETE);
		});
		assertTrue(beta.isInitialized());
	}

	@Test
	public void projectAreasAreReadAllByIdAndInTheirHierarchy() throws Exception {
		String[] all = call("GET", "process/project-areas", null);
		assertEquals("200", all[0]);
		assertTrue(all[1].contains("<name>Alpha</name>"), all[1]);
		assertTrue(call("GET", "process/project-areas/" + fAlpha, null)[1].contains("<name>Alpha</name>"));
		// The REST service answers JSON for the same item the XML resource returns.
		assertTrue(call("GET", REST + "projectAreaByUUID?uuid=" + fAlpha, null)[1].contains("\"name\":\"Alpha\""));
		assertTrue(call("GET", REST + "projectHierarchy?uuid=" + fAlpha, null)[1].startsWith("{\"children\":"));
		// A freshly generated UUID names no project area, so the resource answers 404.
		assertEquals("404", call("GET", "process/project-areas/" + UUID.generate().getUuidValue(), null)[0]);

		// The in-process lookup by name must resolve to the id the HTTP listing gave in start.
		assertEquals(fAlpha, asAlice(() -> service(IProcessService.class).findProcessArea("Alpha", IRepositoryItemService.COMPLETE)).getItemId().getUuidValue());
		String beta = (String) projectArea("Beta").get("itemId");
		// The second user starts with no process areas; adding them to Beta's members alone makes
		// Beta appear for them.
		assertEquals("[]", call("GET", REST + "processAreasForUser?userId=carol", null)[1]);
		call("POST", "process/project-areas/" + beta + "/members", "<members><members><userUrl>" + fBase + "users/carol</userUrl></members></members>");
		assertTrue(call("GET", REST + "processAreasForUser?userId=carol", null)[1].contains("\"name\":\"Beta\""));
		// The hasMember filter takes the full user URL and lists only areas with that member, so
		// Alpha must be absent.
		String withCarol = call("GET", "process/project-areas?hasMember=" + fBase + "users/carol", null)[1];
		assertTrue(withCarol.contains("<name>Beta</name>") && !withCarol.contains("<name>Alpha</name>"), withCarol);
	}

	@Test
	public void teamAreasAreCreatedRenamedMovedAndReadBack() throws Exception {
		String core = teamArea("Core");
		String web = teamArea("Web");
		assertEquals("200", call("PUT", "process/team-areas/" + core, "<teamArea><name>Core Team</name></teamArea>")[0]);
		// A team area is moved by giving another team area's URL as its parent.
		assertEquals("200", call("PUT", "process/team-areas/" + web, "<teamArea><parentUrl>" + fBase + "process/team-areas/" + core + "</parentUrl></teamArea>")[0]);

		String hierarchy = call("GET", REST + "hierarchyForTeamArea?uuid=" + web, null)[1];
		// The hierarchy is rooted at the moved area's parent, with the keys in the order children,
		// itemId, name; the match is on exact text, so a change of key order fails it.
		assertTrue(hierarchy.contains("{\"children\":[{\"children\":[],\"itemId\":\"" + web + "\",\"name\":\"Web\"}],\"itemId\":\"" + core + "\",\"name\":\"Core Team\"}"), hierarchy);
		assertTrue(call("GET", "process/team-areas/" + core, null)[1].contains("<name>Core Team</name>"));

		// The pause puts since in a later millisecond than the rename and move above, which the
		// feed must then leave out.
		Thread.sleep(2);
		String since = Instant.ofEpochMilli(System.currentTimeMillis()).toString();
		// The item id "new" makes the REST service create the team area; it answers with the new
		// id as a quoted string.
		String docs = post(REST + "teamArea", "itemId", "new", "name", "Docs", "jsonParentProcessArea", "{\"type\":\"projectArea\",\"itemId\":\"" + fAlpha + "\"}")[1].replace("\"", "");
		JSONObject created = (JSONObject) JSONObject.parse(new StringReader(call("GET", REST + "teamAreaByUUID?uuid=" + docs, null)[1]));
		// An update must carry the current stateId read just before; the name is the only field
		// changed.
		assertEquals("200", post(REST + "teamArea", "itemId", docs, "stateId", (String) created.get("stateId"), "name", "Documentation")[0]);
		JSONObject renamed = (JSONObject) JSONObject.parse(new StringReader(call("GET", REST + "teamAreaByUUID?uuid=" + docs, null)[1]));
		assertEquals("Documentation", renamed.get("name"));
		String feed = call("GET", SYNC + "feed?since=" + since, null)[1];
		// The rename shows in the feed as a non-recursive PUT whose eTag is the new stateId.
		assertTrue(feed.contains("<eTag>" + renamed.get("stateId") + "</eTag><method>PUT</method><recursively>false</recursively><url>" + fBase + SYNC + "team-area/" + docs + "</url>"), feed);
		assertFalse(feed.contains(core) || feed.contains(web), feed);

		String[] unnamed = call("PUT", "process/team-areas/" + core, "<teamArea><name></name></teamArea>");
		assertEquals("400", unnamed[0]);
		// The refusal body is the plain message, with no markup around it.
		assertEquals("The name of a team area must not be empty.", unnamed[1]);
		// The stored name is left as it was after the refused update.
		assertFalse(call("GET", "process/team-areas/" + core, null)[1].contains("<name></name>"));
	}

	@Test
	public void membersGetRolesAndAdministratorsAreAddedAndRemoved() throws Exception {
		String area = "process/project-areas/" + fAlpha;
		// One POST adds two members: the first with the dev role given by its role URL, the second
		// with no roles.
		String[] added = call("POST", area + "/members", "<members><members><userUrl>" + fBase + "users/bob</userUrl><roleAssignments><assignments><roleUrl>"
				+ fBase + area + "/roles/dev</roleUrl></assignments></roleAssignments></members><members><userUrl>" + fBase + "users/carol</userUrl></members></members>");
		assertEquals("201", added[0], added[1]);
		assertTrue(call("GET", area + "/members/bob/role-assignments", null)[1].contains("/roles/dev</roleUrl>"));
		// A PUT of role assignments replaces the earlier set, so dev must be gone once lead is
		// there.
		assertEquals("201", call("PUT", area + "/members/bob/role-assignments", "<roleAssignments><assignments><roleUrl>" + fBase + area + "/roles/lead</roleUrl></assignments></roleAssignments>")[0]);
		String roles = call("GET", area + "/members/bob/role-assignments", null)[1];
		assertTrue(roles.contains("/roles/lead</roleUrl>") && !roles.contains("/roles/dev</roleUrl>"), roles);
		assertEquals("200", call("DELETE", area + "/members/carol", null)[0]);
		String members = call("GET", area + "/members", null)[1];
		assertTrue(members.contains("users/bob") && !members.contains("users/carol"), members);

		assertEquals("201", call("POST", area + "/admins", "<admins><admins><userUrl>" + fBase + "users/carol</userUrl></admins></admins>")[0]);
		assertTrue(call("GET", area + "/admins", null)[1].contains("users/carol"));
		assertEquals("200", call("DELETE", area + "/admins/carol", null)[0]);
		assertFalse(call("GET", area + "/admins", null)[1].contains("users/carol"));

		// An unknown user id is refused with 404, naming the id in the body.
		String[] nobody = call("POST", area + "/members", "<members><members><userUrl>" + fBase + "users/nobody</userUrl></members></members>");
		assertEquals("404", nobody[0]);
		assertTrue(nobody[1].contains("There is no user with the id nobody."), nobody[1]);
	}

	@Test
	public void aTimelineAndItsIterationsAreCreatedWithTheCurrentOne() throws Exception {
		JSONObject alpha = (JSONObject) JSONObject.parse(new StringReader(call("GET", REST + "projectAreaByUUID?uuid=" + fAlpha, null)[1]));
		String none = "com.ibm.team.process.internal.iteration.type.none";
		// The iteration template fills itemId, id, name, start, end and current in that order.
		// new1 is the temporary id the same request gives the new timeline, used as both timeline
		// and parent, so each iteration sits directly under it.
		String iteration = "{\"itemId\":\"%s\",\"id\":\"%s\",\"name\":\"%s\",\"startDate\":\"%s\",\"endDate\":\"%s\",\"hasDeliverable\":false,"
				+ "\"iterationTypeItemId\":\"" + none + "\",\"timelineItemId\":\"new1\",\"parentItemId\":\"new1\",\"current\":%s}";
		// Saving a project area needs its current stateId and repeats its name, visibility and
		// owning application key with the timelines and iterations.
		String[] saved = post(REST + "projectArea", "itemId", fAlpha, "stateId", (String) alpha.get("stateId"), "name", "Alpha", "publicVisible", "true",
				"owningApplicationKey", "JTS-Sentinel-Id",
				"jsonTimelines", "{\"itemId\":\"new1\",\"id\":\"rel\",\"name\":\"Releases\",\"startDate\":\"2027-01-01T00:00:00Z\",\"endDate\":\"2027-12-31T00:00:00Z\",\"projectTimeline\":true}",
				"jsonIterations", String.format(iteration, "new2", "r1", "R1", "2027-01-01T00:00:00Z", "2027-06-30T00:00:00Z", "false"),
				"jsonIterations", String.format(iteration, "new3", "r2", "R2", "2027-07-01T00:00:00Z", "2027-12-31T00:00:00Z", "true"));
		assertEquals("200", saved[0], saved[1]);

		JSONArray timelines = JSONArray.parse(new StringReader(call("GET", REST + "projectDevelopmentLines?uuid=" + fAlpha, null)[1]));
		JSONObject releases = (JSONObject) timelines.get(0);
		assertEquals("Releases", releases.get("label"));
		assertEquals(Boolean.TRUE, releases.get("projectTimeline"));
		JSONArray iterations = JSONArray.parse(new StringReader(call("GET", REST + "iterations?uuid=" + releases.get("itemId"), null)[1]));
		// Iterations come back in the order posted, so R2 is at index 1 and is the only one marked
		// current.
		assertEquals(2, iterations.size());
		assertEquals("R2", ((JSONObject) iterations.get(1)).get("label"));
		assertEquals(Boolean.TRUE, ((JSONObject) iterations.get(1)).get("current"));
		assertEquals(Boolean.FALSE, ((JSONObject) iterations.get(0)).get("current"));
		assertTrue(call("GET", "process/project-areas/" + fAlpha + "/timelines/" + releases.get("itemId") + "/iterations", null)[1].contains("<label>R2</label>"));

		// An unknown stateId makes the save fail with status 500.
		assertEquals("500", post(REST + "projectArea", "itemId", fAlpha, "stateId", "not-a-state")[0]);
	}

	/** The project area of the given name, as the process REST service lists it. */
	static JSONObject projectArea(String name) throws Exception {
		for (Object projectArea : JSONArray.parse(new StringReader(call("GET", REST + "allProjectAreas", null)[1]))) {
			// The first project area with the name is returned; no match fails the calling test
			// with the name in the message.
			if (name.equals(((JSONObject) projectArea).get("name"))) {
				return (JSONObject) projectArea;
			}
		}
		throw new AssertionError("No project area " + name);
	}

	/** Runs the work through the registered services as the signed-in user. */
	static <T> T asAlice(ITransactionRunnable<T> work) throws Exception {
		// The context is set on the calling thread, where the work runs inline; clearing it in
		// finally keeps a failing piece of work from leaving it for later code on that thread.
		TeamServiceContext.setCurrent(new TeamServiceContext("alice", fRoles, null));
		try {
			return work.run();
		} finally {
			TeamServiceContext.setCurrent(null);
		}
	}

	static <T> T service(Class<T> serviceInterface) {
		return TeamServiceRegistry.INSTANCE.getService(serviceInterface);
	}

	@Test
	public void templatesAreListedReadAndDeletedAndDeployingThePredefinedOnesNeedsTheLicence() throws Exception {
		String templates = call("GET", "process/templates", null)[1];
		assertTrue(templates.contains("<name>Scrum</name>") && templates.contains("<name>Kanban</name>"), templates);
		// The capture is the last segment of the template's URL, which the template resources and
		// the delete call take as its id.
		String scrum = find(templates, "<id>scrum</id><name>Scrum</name><url>[^<]*/templates/([^<]+)</url>");
		String kanban = find(templates, "<id>kanban</id><name>Kanban</name><url>[^<]*/templates/([^<]+)</url>");
		assertTrue(call("GET", "process/templates/" + scrum, null)[1].contains("<name>Scrum</name>"));
		assertTrue(call("GET", "process/templates/" + scrum + "/spec", null)[1].contains("<role-definition id=\"lead\""));

		// Kanban is used by no project area, so it can be deleted and vanishes from the list.
		String[] deleted = post(REST + "deleteProcessDefinition", "uuid", kanban);
		assertEquals("200", deleted[0], deleted[1]);
		assertFalse(call("GET", "process/templates", null)[1].contains("<name>Kanban</name>"));
		// Scrum is Alpha's template, so its deletion is refused with 500 and a message naming
		// Alpha.
		String[] inUse = post(REST + "deleteProcessDefinition", "uuid", scrum);
		assertEquals("500", inUse[0]);
		assertTrue(inUse[1].contains("The process template is used by the project area Alpha and cannot be deleted."), inUse[1]);

		String[] deploy = call("POST", "process/templates/predefined", null);
		assertEquals("500", deploy[0]);
		assertTrue(deploy[1].contains("LicenseNotGrantedException"), deploy[1]);
	}

	@Test
	public void theProcessSpecificationAndATeamCustomizationAreChangedAndReadBack() throws Exception {
		String area = "process/project-areas/" + fAlpha;
		String specification = call("GET", area + "/spec", null)[1];
		assertTrue(specification.contains("<role-definition id=\"dev\""), specification);
		// The edit is a plain text replacement; if the role element is written differently,
		// nothing changes and the assertion on tester fails.
		String changed = specification.replace("<role-definition id=\"dev\" name=\"Developer\"/>",
				"<role-definition id=\"dev\" name=\"Developer\"/><role-definition id=\"tester\" name=\"Tester\"/>");
		assertEquals("201", call("POST", area + "/spec", changed)[0]);
		assertTrue(call("GET", area + "/spec", null)[1].contains("id=\"tester\""));
		assertTrue(call("GET", area + "/roles", null)[1].contains("<id>tester</id>"));

		String team = teamArea("Customized");
		String customization = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><team-customization xmlns=\"http://com.ibm.team.process\"><permissions>"
				+ "<role id=\"default\"><operation id=\"com.ibm.team.process.server.saveTeamArea\"/></role></permissions></team-customization>";
		// A team area without a customization answers with an empty body.
		assertEquals("", call("GET", area + "/team-areas/" + team + "/spec", null)[1]);
		assertEquals("201", call("POST", area + "/team-areas/" + team + "/spec", customization)[0]);
		// The customization is read back exactly as it was sent, XML declaration included.
		assertEquals(customization, call("GET", area + "/team-areas/" + team + "/spec", null)[1]);

		// An unclosed element is refused with 400 before anything is stored.
		String[] broken = call("POST", area + "/spec", "<process-specification");
		assertEquals("400", broken[0]);
		assertEquals("The process specification in the request body is not well-formed XML.", broken[1]);
	}

	@Test
	public void theRoleAndPermissionChangesOfATeamAreaAreAllStored() throws Exception {
		String roles = "{\"add\":[{\"id\":\"tester\",\"label\":\"Tester\",\"description\":\"\",\"cardinality\":1}]}";
		// Roles passed with jsonRoles when creating a team area land in that area's customization.
		String testers = post(REST + "teamArea", "itemId", "new", "name", "Testers", "jsonParentProcessArea",
				"{\"type\":\"projectArea\",\"itemId\":\"" + fAlpha + "\"}", "jsonRoles", roles)[1].replace("\"", "");
		String spec = call("GET", "process/project-areas/" + fAlpha + "/team-areas/" + testers + "/spec", null)[1];
		assertTrue(spec.contains("id=\"tester\""), spec);

		String team = teamArea("Reviewers");
		JSONObject state = (JSONObject) JSONObject.parse(new StringReader(call("GET", REST + "teamAreaByUUID?uuid=" + team, null)[1]));
		String operation = "\"com.ibm.team.process.server.saveTeamArea\":";
		// Permissions map each role to operations and each operation to a list of flag objects;
		// here lead clears overrides and dev marks the operation final.
		String permissions = "{\"granted\":{\"rolesToOperations\":{\"lead\":{" + operation + "[{\"overrideCleared\":true}]},\"dev\":{" + operation + "[{\"final\":true}]}}}}";
		assertEquals("200", post(REST + "teamArea", "itemId", team, "stateId", (String) state.get("stateId"), "jsonTeamConfigurationPermissions", permissions)[0]);
		String customization = call("GET", "process/project-areas/" + fAlpha + "/team-areas/" + team + "/spec", null)[1];
		// The final flag given to dev shows up as final="true" on the operation in the stored
		// customization.
		assertTrue(customization.contains("<operation id=\"com.ibm.team.process.server.saveTeamArea\" final=\"true\"/>"), customization);
	}

	@Test
	public void aTeamAreaIsArchivedRestoredAndDeletedAndAnIterationDeleted() throws Exception {
		String area = "process/project-areas/" + fAlpha;
		String team = teamArea("Old Team");
		// An archived team area drops out of the default list and shows only with
		// includeArchived=true.
		assertEquals("200", call("PUT", "process/team-areas/" + team, "<teamArea><archived>true</archived></teamArea>")[0]);
		assertFalse(call("GET", area + "/team-areas", null)[1].contains("<name>Old Team</name>"));
		assertTrue(call("GET", area + "/team-areas?includeArchived=true", null)[1].contains("<name>Old Team</name>"));
		assertEquals("200", call("PUT", "process/team-areas/" + team, "<teamArea><archived>false</archived></teamArea>")[0]);
		assertTrue(call("GET", area + "/team-areas", null)[1].contains("<name>Old Team</name>"));
		String[] unclear = call("PUT", "process/team-areas/" + team, "<teamArea><archived>maybe</archived></teamArea>");
		// Any value other than true or false is refused with this message.
		assertEquals("The value of archived must be true or false.", unclear[1]);

		// Deleting through the synchronization service removes the team area itself, archived or
		// not, so it then answers 404.
		assertEquals("200", call("DELETE", SYNC + "team-area/" + team + "?recursively=true", null)[0]);
		// A since far in the past makes the feed cover every recorded change, including this
		// recursive DELETE.
		assertTrue(call("GET", SYNC + "feed?since=2000-01-01T00:00:00Z", null)[1].contains("<method>DELETE</method><recursively>true</recursively><url>" + fBase + SYNC + "team-area/" + team + "</url>"));
		assertFalse(call("GET", area + "/team-areas?includeArchived=true", null)[1].contains("<name>Old Team</name>"));
		assertEquals("404", call("GET", "process/team-areas/" + team, null)[0]);

		JSONObject alpha = projectArea("Alpha");
		// The Maintenance timeline has no dates and is not the project timeline; its one iteration
		// hangs directly under it.
		String[] saved = post(REST + "projectArea", "itemId", fAlpha, "stateId", (String) alpha.get("stateId"), "name", "Alpha", "publicVisible", "true",
				"owningApplicationKey", "JTS-Sentinel-Id", "jsonTimelines", "{\"itemId\":\"new1\",\"id\":\"maint\",\"name\":\"Maintenance\",\"projectTimeline\":false}",
				"jsonIterations", "{\"itemId\":\"new2\",\"id\":\"m1\",\"name\":\"M1\",\"hasDeliverable\":false,\"iterationTypeItemId\":\"com.ibm.team.process.internal.iteration.type.none\","
						+ "\"timelineItemId\":\"new1\",\"parentItemId\":\"new1\",\"current\":false}");
		assertEquals("200", saved[0], saved[1]);
		// The regex relies on id coming just before itemId in the JSON text.
		String maintenance = find(call("GET", REST + "projectDevelopmentLines?uuid=" + fAlpha, null)[1], "\"id\":\"maint\",\"itemId\":\"([^\"]+)\"");
		String m1 = find(call("GET", REST + "iterations?uuid=" + maintenance, null)[1], "\"id\":\"m1\",\"itemId\":\"([^\"]+)\"");
		// The iteration is deleted in-process, after which its timeline lists no iterations.
		asAlice(() -> service(IProcessService.class).deleteProcessItem((IProcessItemHandle) IIteration.ITEM_TYPE.createItemHandle(UUID.valueOf(m1), null), true));
		assertEquals("[]", call("GET", REST + "iterations?uuid=" + maintenance, null)[1]);
	}

	@Test
	public void aRootTeamAreaTakenOutOfTheHierarchyIsRemovedWithTheSavedProjectArea() throws Exception {
		String team = teamArea("Leaving");
		asAlice(() -> {
			// The fetched item is read-only, so the hierarchy is changed on its working copy and
			// saved through the process service.
			IProjectArea alpha = (IProjectArea) service(IRepositoryItemService.class).fetchItem(
					IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(fAlpha), null), IRepositoryItemService.COMPLETE).getWorkingCopy();
			alpha.getTeamAreaHierarchy().remove((ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(team), null));
			return service(IProcessService.class).saveProcessItems(new IProcessItem[] { alpha });
		});
		// The saved hierarchy no longer holds the team area, so Alpha's list leaves it out.
		assertFalse(call("GET", "process/project-areas/" + fAlpha + "/team-areas", null)[1].contains("<name>Leaving</name>"));
	}

	@Test
	public void theReportOfAnOperationAdvisedInAProcessRunnableIsNestedOnce() throws Exception {
		IOperationReport report = asAlice(() -> {
			IProjectArea alpha = (IProjectArea) service(IRepositoryItemService.class).fetchItem(
					IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(fAlpha), null), IRepositoryItemService.COMPLETE);
			// The operation id has no configuration, and run returns null, so the operation adds
			// no report of its own.
			AdvisableOperation operation = new AdvisableOperation("com.ibm.team.process.tests.unconfigured", null, alpha) {
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) {
					return null;
				}
			};
			IProcessServerService server = service(IProcessServerService.class);
			// The runnable's result is the advise report, which is also nested while the runnable
			// runs; the assertion checks that it appears once and not twice.
			return server.execute(new ProcessRunnable() {
				public IOperationReport run(IProgressMonitor monitor) throws TeamRepositoryException {
					return server.getServerProcess(alpha).adviseAndExecute(operation);
				}
			}, "tests");
		});
		assertEquals(1, report.getNestedReports().length);
	}

	@Test
	public void aDuplicateNameAParentInAnotherProjectAreaAndAnIterationOutsideItsTimelineAreRefused() throws Exception {
		String[] duplicate = call("POST", "process/project-areas", "<projectArea><name>Alpha</name><templateId>scrum</templateId></projectArea>");
		// A duplicate name on creation comes back with the validation exception and its message in
		// the body.
		assertTrue(duplicate[1].contains("ProcessDataValidationException: A project area named Alpha already exists."), duplicate[1]);
		JSONObject beta = projectArea("Beta");
		String[] renamed = post(REST + "projectArea", "itemId", (String) beta.get("itemId"), "stateId", (String) beta.get("stateId"), "name", "Alpha",
				"owningApplicationKey", "JTS-Sentinel-Id", "publicVisible", "true");
		// Renaming Beta to Alpha through the REST service is refused with the same message, given
		// as JSON.
		assertTrue(renamed[1].contains("\"message\":\"A project area named Alpha already exists.\""), renamed[1]);

		String inAlpha = teamArea("A1");
		String[] inBeta = call("POST", "process/project-areas/" + beta.get("itemId") + "/team-areas",
				"<teamArea><name>B1</name><parentUrl>" + fBase + "process/project-areas/" + beta.get("itemId") + "</parentUrl></teamArea>");
		String betaTeam = inBeta[2].substring(inBeta[2].lastIndexOf('/') + 1);
		// A team area of Alpha cannot take a parent from Beta; the refusal is a 500 naming the
		// hierarchy exception.
		String[] moved = call("PUT", "process/team-areas/" + inAlpha, "<teamArea><parentUrl>" + fBase + "process/team-areas/" + betaTeam + "</parentUrl></teamArea>");
		assertEquals("500", moved[0]);
		assertTrue(moved[1].contains("TeamAreaHierarchyException"), moved[1]);

		// The new timeline is added to Alpha, and the iteration points to the timeline but is
		// never added to it, so saving all three is refused with a validation exception.
		ProcessDataValidationException outside = assertThrows(ProcessDataValidationException.class, () -> asAlice(() -> {
			IProjectArea alpha = (IProjectArea) service(IRepositoryItemService.class).fetchItem(
					IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(fAlpha), null), IRepositoryItemService.COMPLETE).getWorkingCopy();
			IDevelopmentLine line = (IDevelopmentLine) IDevelopmentLine.ITEM_TYPE.createItem();
			line.setId("ops");
			line.setName("Ops");
			line.setProjectArea(alpha);
			alpha.addDevelopmentLine(line);
			IIteration iteration = (IIteration) IIteration.ITEM_TYPE.createItem();
			iteration.setId("o1");
			iteration.setName("O1");
			iteration.setDevelopmentLine(line);
			return service(IProcessService.class).saveProcessItems(new IProcessItem[] { alpha, line, iteration });
		}));
		assertEquals("The iteration O1 is not listed by its timeline Ops.", outside.getMessage());
	}

	@Test
	public void theHistoryOfAProjectAreaTellsItsChanges() throws Exception {
		String team = teamArea("Historic");
		assertEquals("200", call("PUT", "process/team-areas/" + team, "<teamArea><name>Historic Team</name></teamArea>")[0]);
		String history = call("GET", "process/project-areas/" + fAlpha + "/history", null)[1];
		// The history records the new team area as an addition under Alpha, together with the user
		// who made it.
		assertTrue(history.contains("<additions><scope>Alpha</scope><value>Historic Team</value></additions>"), history);
		assertTrue(history.contains("<userName>alice</userName>"), history);
		assertTrue(call("GET", "process/project-areas/" + fAlpha + "/team-areas/" + team + "/history", null)[1].contains("<newValue>Historic Team</newValue>"));
		// A non-numeric page size is refused with 400.
		assertEquals("400", call("GET", "process/project-areas/" + fAlpha + "/history?pageSize=none", null)[0]);
	}
}
