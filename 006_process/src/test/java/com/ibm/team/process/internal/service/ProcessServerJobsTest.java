package com.ibm.team.process.internal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

	static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(matcher.find(), regex + " in " + text);
		return matcher.group(1);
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
}
