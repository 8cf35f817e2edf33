package com.ibm.team.process.internal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.host.ServerLauncher;

/** The process component's jobs, over HTTP in the server stand-in, on the items of process-store.json. */
public class ProcessServerJobsTest {

	private static final String REST = "service/com.ibm.team.process.internal.common.service.IProcessRestService/";

	private static final Set<String> fRoles = new LinkedHashSet<String>(Arrays.asList("JazzUsers", "JazzAdmins", "JazzProjectAdmins"));

	private static ServerLauncher fServer;
	private static String fBase;
	private static String fAlpha;

	@BeforeAll
	public static void start() throws Exception {
		fServer = new ServerLauncher();
		fServer.start(0, "alice", fRoles,
				Paths.get(ProcessServerJobsTest.class.getResource("/process-store.json").toURI()).toString());
		fBase = fServer.getRepositoryURL();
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

	/** Status, body and Location of a call (path relative to the repository URL; a body is sent as XML). */
	static String[] call(String method, String path, String xml) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(path.startsWith("http") ? path : fBase + path)).header("Accept", "application/xml");
		request.method(method, xml == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(xml));
		if (xml != null) {
			request.header("Content-Type", "application/xml");
		}
		HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
		return new String[] { String.valueOf(response.statusCode()), response.body(), response.headers().firstValue("Location").orElse(null) };
	}

	/** A form POST of name, value pairs. */
	static String[] post(String path, String... parameters) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < parameters.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(parameters[i]).append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
		}
		HttpRequest request = HttpRequest.newBuilder(URI.create(fBase + path)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.toString())).build();
		HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
		return new String[] { String.valueOf(response.statusCode()), response.body() };
	}

	static String teamArea(String name) throws Exception {
		String[] created = call("POST", "process/project-areas/" + fAlpha + "/team-areas",
				"<teamArea><name>" + name + "</name><parentUrl>" + fBase + "process/project-areas/" + fAlpha + "</parentUrl></teamArea>");
		assertEquals("201", created[0], created[1]);
		return created[2].substring(created[2].lastIndexOf('/') + 1);
	}

	@Test
	public void creatingAProjectAreaIsRefusedByTheLicence() throws Exception {
		String[] created = call("POST", "process/project-areas", "<projectArea><name>Gamma</name><templateId>scrum</templateId></projectArea>");
		assertEquals("500", created[0]);
		assertTrue(created[1].contains("LicenseNotGrantedException"), created[1]);
		assertEquals("400", call("POST", "process/project-areas", "<projectArea><name></name><templateId>scrum</templateId></projectArea>")[0]);
	}

	@Test
	public void projectAreasAreReadAllByIdAndInTheirHierarchy() throws Exception {
		String[] all = call("GET", "process/project-areas", null);
		assertEquals("200", all[0]);
		assertTrue(all[1].contains("<name>Alpha</name>"), all[1]);
		assertTrue(call("GET", "process/project-areas/" + fAlpha, null)[1].contains("<name>Alpha</name>"));
		assertTrue(call("GET", REST + "projectAreaByUUID?uuid=" + fAlpha, null)[1].contains("\"name\":\"Alpha\""));
		assertTrue(call("GET", REST + "projectHierarchy?uuid=" + fAlpha, null)[1].startsWith("{\"children\":"));
		assertEquals("404", call("GET", "process/project-areas/" + UUID.generate().getUuidValue(), null)[0]);
	}

	@Test
	public void teamAreasAreCreatedRenamedMovedAndReadBack() throws Exception {
		String core = teamArea("Core");
		String web = teamArea("Web");
		assertEquals("200", call("PUT", "process/team-areas/" + core, "<teamArea><name>Core Team</name></teamArea>")[0]);
		assertEquals("200", call("PUT", "process/team-areas/" + web, "<teamArea><parentUrl>" + fBase + "process/team-areas/" + core + "</parentUrl></teamArea>")[0]);

		String hierarchy = call("GET", REST + "hierarchyForTeamArea?uuid=" + web, null)[1];
		assertTrue(hierarchy.contains("{\"children\":[{\"children\":[],\"itemId\":\"" + web + "\",\"name\":\"Web\"}],\"itemId\":\"" + core + "\",\"name\":\"Core Team\"}"), hierarchy);
		assertTrue(call("GET", "process/team-areas/" + core, null)[1].contains("<name>Core Team</name>"));

		String[] unnamed = call("PUT", "process/team-areas/" + core, "<teamArea><name></name></teamArea>");
		assertEquals("400", unnamed[0]);
		assertEquals("!TeamAreaResource.emptyNameError!", unnamed[1]);
		assertFalse(call("GET", "process/team-areas/" + core, null)[1].contains("<name></name>"));
	}

	@Test
	public void membersGetRolesAndAdministratorsAreAddedAndRemoved() throws Exception {
		String area = "process/project-areas/" + fAlpha;
		String[] added = call("POST", area + "/members", "<members><members><userUrl>" + fBase + "users/bob</userUrl><roleAssignments><assignments><roleUrl>"
				+ fBase + area + "/roles/dev</roleUrl></assignments></roleAssignments></members><members><userUrl>" + fBase + "users/carol</userUrl></members></members>");
		assertEquals("201", added[0], added[1]);
		assertTrue(call("GET", area + "/members/bob/role-assignments", null)[1].contains("/roles/dev</roleUrl>"));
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

		assertEquals("404", call("POST", area + "/members", "<members><members><userUrl>" + fBase + "users/nobody</userUrl></members></members>")[0]);
	}

	@Test
	public void aTimelineAndItsIterationsAreCreatedWithTheCurrentOne() throws Exception {
		JSONObject alpha = (JSONObject) JSONObject.parse(new StringReader(call("GET", REST + "projectAreaByUUID?uuid=" + fAlpha, null)[1]));
		String none = "com.ibm.team.process.internal.iteration.type.none";
		String iteration = "{\"itemId\":\"%s\",\"id\":\"%s\",\"name\":\"%s\",\"startDate\":\"%s\",\"endDate\":\"%s\",\"hasDeliverable\":false,"
				+ "\"iterationTypeItemId\":\"" + none + "\",\"timelineItemId\":\"new1\",\"parentItemId\":\"new1\",\"current\":%s}";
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
		assertEquals(2, iterations.size());
		assertEquals("R2", ((JSONObject) iterations.get(1)).get("label"));
		assertEquals(Boolean.TRUE, ((JSONObject) iterations.get(1)).get("current"));
		assertEquals(Boolean.FALSE, ((JSONObject) iterations.get(0)).get("current"));
		assertTrue(call("GET", "process/project-areas/" + fAlpha + "/timelines/" + releases.get("itemId") + "/iterations", null)[1].contains("<label>R2</label>"));

		assertEquals("500", post(REST + "projectArea", "itemId", fAlpha, "stateId", "not-a-state")[0]);
	}
}
