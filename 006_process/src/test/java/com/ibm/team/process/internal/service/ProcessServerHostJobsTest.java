/*
 * Starts one server on process-store-host.json with a local mail sink, short delays for several
 * scheduled tasks and a URL rename rule, then tests mail, links, configuration management, cleanup
 * tasks, host handlers and rename migration through REST calls and service calls made as alice.
 * start stores this server's URL in ProcessServerJobsTest.fBase and reads Delta's item id for the
 * tests. Some tests start other JVMs on the same class path, either a second server that consumes
 * this one's process or the repository tools on the store file. System properties are shared by
 * the whole JVM, so tests that change one restore it in finally.
 */
package com.ibm.team.process.internal.service;

import static com.ibm.team.process.internal.service.ProcessServerJobsTest.asAlice;
import static com.ibm.team.process.internal.service.ProcessServerJobsTest.call;
import static com.ibm.team.process.internal.service.ProcessServerJobsTest.post;
import static com.ibm.team.process.internal.service.ProcessServerJobsTest.projectArea;
import static com.ibm.team.process.internal.service.ProcessServerJobsTest.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.osgi.util.NLS;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.jfs.app.util.renameurlprovider.VerificationURL;
import com.ibm.team.jfs.sdk.common.JfsException;
import com.ibm.team.jfs.sdk.storage.IStorageService;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.internal.common.service.AccessGroupValidationException;
import com.ibm.team.process.internal.common.service.IAccessGroupService;
import com.ibm.team.process.internal.common.service.IProcessMigrationService;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.service.web.ProcessDefinitionFileService;
import com.ibm.team.process.internal.service.web.ProcessDefinitionFileServiceJFSClient;
import com.ibm.team.process.service.command.ListInvalidApplicationKeysCommand;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.BasicServices;
import com.ibm.team.repository.service.internal.MailerService;
import com.ibm.team.repository.service.internal.host.MailSink;
import com.ibm.team.repository.service.internal.host.ServerLauncher;
import com.ibm.team.repository.service.mapping.AbstractServerRenameHandler;
import com.ibm.team.repository.service.rename.verification.IRenameVerificationURLHandler;

/**
 * Mail, links, configuration management, scheduled tasks, a remote consumer, host handlers and
 * rename migration through the server stand-in, on the items of process-store-host.json.
 */
public class ProcessServerHostJobsTest {

	/**
	 * Service path prefixes; the operation name follows the trailing slash.
	 */
	private static final String REST = "service/com.ibm.team.process.internal.common.service.IProcessRestService/";
	private static final String CM = "service/com.ibm.team.process.internal.service.configurationmanagement.IProcessConfigurationManagementRestService/";

	/**
	 * Property names of task fixed delays; all three are set to 1 in start, and the updates and
	 * listener delays are also passed to the consumer JVM.
	 */
	private static final String UPDATES_DELAY = "com.ibm.team.process.internal.service.enterprise.RequestRemoteEnterpriseProcessUpdatesTask.fixedDelay";

	private static final String LICENCE_DELAY = CheckLicenseExpirationTask.class.getName() + ".fixedDelay";
	/**
	 * Names the friends file; set in the consumer JVM and, during the consumer test only, in this
	 * one.
	 */
	private static final String FRIENDS = "com.ibm.team.repository.friends.file";
	private static final String LISTENER_DELAY = ProjectAreaChangeListenerRunningOnAllNodesTask.class.getName() + ".fixedDelay";

	private static ServerLauncher fServer;
	private static MailSink fMail;
	private static Path fMailFolder;
	private static String fDelta;

	@BeforeAll
	public static void start() throws Exception {
		// Mail lands as files in this temporary folder; friends files and the consumer's store and
		// log are written there too.
		fMailFolder = Files.createTempDirectory("mail");
		fMail = new MailSink(0, fMailFolder);
		// SMTP host and port are set before the server starts and point at the port the sink
		// chose.
		System.setProperty(MailerService.SMTP_HOST, "127.0.0.1");
		System.setProperty(MailerService.SMTP_PORT, String.valueOf(fMail.getPort()));
		// A delay of 1 makes the cleanup, update, licence and listener tasks run soon after start,
		// which the polling loops below wait on.
		System.setProperty("com.ibm.team.process.processdefinitioncleanuptask.delay", "1");
		System.setProperty(UPDATES_DELAY, "1");
		System.setProperty(LICENCE_DELAY, "1");
		System.setProperty(LISTENER_DELAY, "1");
		// Maps the old wiki prefix to the new one; the Spoke links read in
		// theHostCallsTheDeclaredHandlers show the new prefix.
		System.setProperty(BasicServices.JPIMappingService.RENAME, "http://wiki.old.example/jazz/=http://wiki.new.example/jazz/");
		fServer = new ServerLauncher();
		fServer.start(0, "alice", new LinkedHashSet<String>(Arrays.asList("JazzUsers", "JazzAdmins", "JazzProjectAdmins")), store());
		// Later calls pass paths without a host; this stores this server's repository URL in the
		// shared base field.
		ProcessServerJobsTest.fBase = fServer.getRepositoryURL();
		fDelta = (String) projectArea("Delta").get("itemId");
	}

	@AfterAll
	public static void stop() throws Exception {
		fServer.stop();
		fMail.close();
		// Clears every property start set, so nothing of this class's setup stays in the JVM.
		for (String setting : new String[] { MailerService.SMTP_HOST, MailerService.SMTP_PORT, "com.ibm.team.process.processdefinitioncleanuptask.delay", UPDATES_DELAY, LICENCE_DELAY, LISTENER_DELAY, BasicServices.JPIMappingService.RENAME }) {
			System.clearProperty(setting);
		}
	}

	/**
	 * The same store path is handed to the repository tools run in other JVMs.
	 */
	private static String store() throws Exception {
		return Paths.get(ProcessServerHostJobsTest.class.getResource("/process-store-host.json").toURI()).toString();
	}

	/**
	 * Searches contributors by name, one page of at most 5, and returns the itemId of the first
	 * element of the JSON result.
	 */
	private static String contributor(String name) throws Exception {
		JSONObject found = (JSONObject) JSONObject.parse(new StringReader(call("GET", REST + "contributors?pageSize=5&pageNum=0&searchField=name&searchTerm=" + name, null)[1]));
		return (String) ((JSONObject) ((JSONArray) found.get("elements")).get(0)).get("itemId");
	}

	@Test
	public void aTeamInvitationIsMailedAndAccepted() throws Exception {
		// Creates Builders under Delta; call's third element is the new team area's URL, whose
		// last segment is its id.
		String[] created = call("POST", "process/project-areas/" + fDelta + "/team-areas",
				"<teamArea><name>Builders</name><parentUrl>" + fServer.getRepositoryURL() + "process/project-areas/" + fDelta + "</parentUrl></teamArea>");
		assertEquals("201", created[0], created[1]);
		String builders = created[2].substring(created[2].lastIndexOf('/') + 1);

		// post takes field name and value pairs; jsonInvitees is a JSON array holding Dave's
		// contributor id.
		String[] sent = post(REST + "generateTeamInvitations", "jsonInvitees", "[\"" + contributor("Dave") + "\"]", "teamAreaUuid", builders,
				"subject", "Welcome", "message", "Join the builders");
		assertEquals("200", sent[0], sent[1]);
		// Reads 1.eml from the sink folder, which the test expects to be the invitation, as the
		// first mail written in this run.
		String mail = new String(Files.readAllBytes(fMailFolder.resolve("1.eml")), "UTF-8");
		assertTrue(mail.contains("To: dave@galbenia.example") && mail.contains("From: Alice <alice@galbenia.example>") && mail.contains("Join the builders"), mail);
		assertTrue(mail.contains("Builders") && mail.contains("Delta"), mail);

		// Accepting as alice must give a report below ERROR severity, so OK, info or warning all
		// pass.
		assertTrue(IStatus.ERROR > asAlice(() -> {
			ITeamArea team = (ITeamArea) service(IRepositoryItemService.class).fetchItem(
					ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(builders), null), IRepositoryItemService.COMPLETE);
			return ((ProcessService) service(IProcessService.class)).acceptTeamInvitation(team).getOperationReport().getSeverity();
		}));

		// Without jsonInvitees the service answers 500 with the missing-parameter message.
		String[] unaddressed = post(REST + "generateTeamInvitations", "teamAreaUuid", builders);
		assertEquals("500", unaddressed[0]);
		assertTrue(unaddressed[1].contains("The required parameter jsonInvitees is missing."), unaddressed[1]);
	}

	@Test
	public void linksAndTheReadAccessListAreReadAndAnAccessGroupSaveNeedsTheLicence() throws Exception {
		String links = "process/project-areas/" + fDelta + "/links";
		String link = "<serviceProviderLink><type>http://open-services.example/ns/cm#related</type><serviceProvider><title>Tracker</title>"
				+ "<details><resource>http://tracker.example/projects/1</resource></details>"
				+ "<services><resource>http://tracker.example/projects/1/services.xml</resource></services></serviceProvider></serviceProviderLink>";
		String[] created = call("POST", links, link);
		assertEquals("201", created[0], created[1]);
		// Posting the same link again answers 200 with the same location, so a link of equal type
		// and resource is stored once, and the item then holds exactly one project link.
		String[] again = call("POST", links, link);
		assertEquals("200", again[0]);
		assertEquals(created[2], again[2]);
		String listed = call("GET", links, null)[1];
		assertTrue(listed.contains("<title>Tracker</title>") && listed.contains("<url>" + created[2] + "</url>"), listed);
		assertTrue(asAlice(() -> ((IProjectArea) service(IRepositoryItemService.class).fetchItem(
				IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(fDelta), null), IRepositoryItemService.COMPLETE)).getProjectLinks().length == 1));
		// A link without a service provider is rejected with 400.
		assertEquals("400", call("POST", links, "<serviceProviderLink><type>t</type></serviceProviderLink>")[0]);
		// The # in the type is sent as %23; left raw it would start a fragment and the type would
		// be cut before related.
		assertEquals("200", call("DELETE", links + "?type=http://open-services.example/ns/cm%23related&resource=http://tracker.example/projects/1", null)[0]);
		assertFalse(call("GET", links, null)[1].contains("Tracker"));

		assertTrue(call("GET", "process/project-areas/" + fDelta + "/read-access-list", null)[1].contains("<users><url>" + fServer.getRepositoryURL() + "users/dave</url></users>"));

		IAccessGroup group = (IAccessGroup) IAccessGroup.ITEM_TYPE.createItem();
		group.setName("Auditors");
		group.setDescription("read everything");
		group.add(IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contributor("Dave")), null));
		// A named group with a member still fails on the licence.
		assertThrows(LicenseNotGrantedException.class, () -> asAlice(() -> service(IAccessGroupService.class).save(group)));
		IAccessGroup unnamed = (IAccessGroup) IAccessGroup.ITEM_TYPE.createItem();
		unnamed.add(IContributor.ITEM_TYPE.createItemHandle(UUID.valueOf(contributor("Dave")), null));
		// An unnamed group fails validation rather than on the licence, so the name check is met
		// first.
		assertEquals("An access group needs a name.", assertThrows(AccessGroupValidationException.class,
				() -> asAlice(() -> service(IAccessGroupService.class).save(unnamed))).getMessage());
	}

	@Test
	public void configurationManagementIsCheckedAndEnabledOnlyWhenActivated() throws Exception {
		// Status 3 before activation, 0 once the activated property is set, 2 after enable; the
		// property is set only inside try and cleared in finally.
		String check = CM + "checkEnabled?projectAreaItemId=" + fDelta;
		assertEquals("{\"message\":\"\",\"status\":3}", call("GET", check, null)[1]);
		// Enable fails with 500 while configuration management is not activated, and the status
		// stays 3.
		String[] inactive = call("POST", CM + "enable", "{\"projectAreaItemId\":\"" + fDelta + "\"}");
		assertEquals("500", inactive[0], inactive[1]);
		assertEquals("{\"message\":\"\",\"status\":3}", call("GET", check, null)[1]);
		System.setProperty("com.ibm.team.repository.vvc.activated", "true");
		try {
			assertEquals("{\"message\":\"\",\"status\":0}", call("GET", check, null)[1]);
			String[] enabled = call("POST", CM + "enable", "{\"projectAreaItemId\":\"" + fDelta + "\"}");
			assertEquals("200", enabled[0], enabled[1]);
			assertEquals("{\"message\":\"\",\"status\":2}", call("GET", check, null)[1]);
		} finally {
			System.clearProperty("com.ibm.team.repository.vvc.activated");
		}
		// An id of no project area gives 400; without the parameter the body names the id as null,
		// and copyOf keeps only status and body to join them.
		assertEquals("400", call("GET", CM + "checkEnabled?projectAreaItemId=" + UUID.generate().getUuidValue(), null)[0]);
		assertEquals("400 Invalid project area item id null", String.join(" ", Arrays.copyOf(call("GET", CM + "checkEnabled", null), 2)));
		assertEquals("400", call("POST", CM + "enable", "{}")[0]);
	}

	@Test
	public void theSchedulerRunsTheCleanupTasks() throws Throwable {
		// Upload temp directories under java.io.tmpdir, ending in upload-old and upload-new,
		// matched to the keys old and new registered next.
		Path old = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "com.ibm.team.process.upload-old"));
		Path recent = Files.createDirectories(Paths.get(System.getProperty("java.io.tmpdir"), "com.ibm.team.process.upload-new"));
		// Time 0 lies in the past and now plus 60000 ms a minute ahead; the loop waits up to about
		// 5 s and only the old directory is expected to go.
		ProcessDefinitionImportTempFilesCleanupTask.put("old", 0);
		ProcessDefinitionImportTempFilesCleanupTask.put("new", System.currentTimeMillis() + 60000);
		for (int i = 0; i < 50 && Files.exists(old); i++) {
			Thread.sleep(100);
		}
		assertFalse(Files.exists(old));
		assertTrue(Files.exists(recent));
		// Drops the key and directory of new so neither outlasts this test.
		ProcessDefinitionImportTempFilesCleanupTask.remove("new");
		Files.delete(recent);

		IStorageService storage = service(IStorageService.class);
		// A one-byte resource stored under key old and marked with time 0; the loop reads a
		// JfsException from fetch as its removal, trying up to 50 times.
		new ProcessDefinitionFileServiceJFSClient(storage).createResource("old", new ByteArrayInputStream(new byte[] { 1 }), 1);
		ProcessDefinitionImportStorageAreaCleanupTask.put("old", 0);
		boolean stored = true;
		for (int i = 0; i < 50 && stored; i++) {
			Thread.sleep(100);
			try {
				storage.fetch(ProcessDefinitionFileService.class.getName(), "old");
			} catch (JfsException gone) {
				stored = false;
			}
		}
		assertFalse(stored);

		// The licence expiry warning of the team server: the licence stand-in refuses, so the refusal is
		// logged as the process service's error and no administrator is mailed.
		List<IStatus> logged = Collections.synchronizedList(new ArrayList<IStatus>());
		// Collects every status the process service plugin logs while the listener is attached.
		ILogListener listener = (status, plugin) -> logged.add(status);
		ProcessServicePlugin.getDefault().getLog().addLogListener(listener);
		// IS_JTS true for 2.5 s lets the licence task, with its delay of 1, run as on the team
		// server; finally removes both the property and the listener even if the sleep is
		// interrupted.
		System.setProperty(BasicServices.IS_JTS, "true");
		try {
			Thread.sleep(2500);
		} finally {
			System.clearProperty(BasicServices.IS_JTS);
			ProcessServicePlugin.getDefault().getLog().removeLogListener(listener);
		}
		// Expects an ERROR from this plugin carrying LicenseNotGrantedException, and no mail with
		// the expiry subject in the sink folder.
		assertTrue(logged.stream().anyMatch(status -> status.getSeverity() == IStatus.ERROR && ProcessServicePlugin.PLUGIN_ID.equals(status.getPlugin())
				&& status.getException() instanceof LicenseNotGrantedException));
		// try-with-resources closes the directory stream that Files.list opens.
		try (Stream<Path> mails = Files.list(fMailFolder)) {
			assertFalse(mails.anyMatch(mail -> mail.toString().endsWith(".eml") && read(mail).contains("Server license expiration")));
		}
	}

	/**
	 * Wraps IOException in UncheckedIOException so it can be called inside lambdas such as the
	 * anyMatch above.
	 */
	private static String read(Path file) {
		try {
			return new String(Files.readAllBytes(file), "UTF-8");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The command that runs a class's main in a new JVM on this class path. */
	private static List<String> jvm(String... arguments) {
		// java from java.home and this JVM's class path, followed by the arguments: options first,
		// then the main class and its own arguments.
		List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(arguments));
		return command;
	}

	/** Exit code and output of a class's main run in a new JVM. */
	static String[] java(String... arguments) throws Exception {
		// stderr is merged into stdout and read to the end before waitFor, so the child cannot
		// block on a full pipe; the exit code comes first in the result.
		Process process = new ProcessBuilder(jvm(arguments)).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		return new String[] { String.valueOf(process.waitFor()), output };
	}

	/** A friends file naming one server by its OAuth domain. */
	private static Path friends(String id, String url) throws Exception {
		// One friend at index 0, whose id and title are id, with url as OAuth domain and url plus
		// rootservices as root services, written to a temp file in the mail folder.
		return Files.write(Files.createTempFile(fMailFolder, id, ".properties"),
				("friend.0.id=" + id + "\nfriend.0.title=" + id + "\nfriend.0.oauthDomain=" + url + "\nfriend.0.rootServices=" + url + "rootservices\n").getBytes("UTF-8"));
	}

	@Test
	public void aConsumerReadsTheProcessOfAProviderOnAnotherServer() throws Exception {
		// Hub's resource URL on this server replaces the placeholder URL in the consumer store,
		// which is written to the mail folder.
		String hub = fServer.getRepositoryURL() + "process/project-areas/" + projectArea("Hub").get("itemId");
		Path store = Files.write(fMailFolder.resolve("consumer.json"), read(Paths.get(ProcessServerHostJobsTest.class.getResource("/process-store-consumer.json").toURI()))
				.replace("http://127.0.0.1:9443/jazz/process/project-areas/HUB", hub).getBytes("UTF-8"));
		Path log = fMailFolder.resolve("consumer.log");
		// The consumer JVM runs ServerLauncher with a friends file naming this server as provider
		// and the same short delays; its output goes to consumer.log.
		List<String> command = jvm("-D" + FRIENDS + "=" + friends("provider", fServer.getRepositoryURL()), "-D" + UPDATES_DELAY + "=1", "-D" + LISTENER_DELAY + "=1", ServerLauncher.class.getName(),
				"--user", "alice", "--roles", "JazzUsers,JazzAdmins,JazzProjectAdmins", "--store", store.toString());
		Process consumer = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		try {
			String consumerUrl = null;
			// Polls the log up to 300 times, 100 ms apart, for the Serving line that gives the
			// consumer's URL.
			for (int i = 0; i < 300 && consumerUrl == null; i++) {
				Thread.sleep(100);
				Matcher serving = Pattern.compile("Serving (\\S+) as").matcher(read(log));
				consumerUrl = serving.find() ? serving.group(1) : null;
			}
			// Names the consumer as this server's friend for the rest of the test; finally clears
			// it.
			System.setProperty(FRIENDS, friends("consumer", consumerUrl).toString());
			// [^{}]* keeps the match inside one JSON object, so the itemId found is Spoke's.
			String spoke = consumerUrl + "process/project-areas/" + ProcessServerJobsTest.find(call("GET", consumerUrl + REST + "allProjectAreas", null)[1], "\"itemId\":\"([^\"]+)\",[^{}]*\"name\":\"Spoke\"");
			String roles = "";
			// Waits up to about 30 s for Spoke's roles to include reviewer, which Spoke gets from
			// the provider.
			for (int i = 0; i < 300 && !roles.contains("reviewer"); i++) {
				Thread.sleep(100);
				roles = call("GET", spoke + "/roles", null)[1];
			}
			assertTrue(roles.contains("reviewer"), roles);
			// The update tells the listener of every node of the project area that uses the provider, and of no other.
			String projectAreas = call("GET", consumerUrl + REST + "allProjectAreas", null)[1];
			String spokeId = spoke.substring(spoke.lastIndexOf('/') + 1);
			// Waits up to 5 s for the listener's log line for Spoke; Solo's id must not show up in
			// such a line.
			for (int i = 0; i < 50 && !read(log).contains("Project area changed: " + spokeId); i++) {
				Thread.sleep(100);
			}
			assertTrue(read(log).contains("Project area changed: " + spokeId), read(log));
			assertFalse(read(log).contains("Project area changed: " + ProcessServerJobsTest.find(projectAreas, "\"itemId\":\"([^\"]+)\",[^{}]*\"name\":\"Solo\"")), read(log));
		} finally {
			System.clearProperty(FRIENDS);
			// destroy ends the consumer JVM even when an assertion failed.
			consumer.destroy();
		}
	}

	/** Body of a GET with one header. */
	private static String get(String path, String header, String value) throws Exception {
		// Returns the body only; the status is not checked.
		HttpRequest request = HttpRequest.newBuilder(URI.create(fServer.getRepositoryURL() + path)).header(header, value).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	public void theHostCallsTheDeclaredHandlers() throws Exception {
		String base = fServer.getRepositoryURL();
		// The projectArea entry expected for Delta in the initialization data.
		String delta = "{\"projectAreas\":[{\"itemId\":\"" + fDelta + "\",\"name\":\"Delta\",\"archived\":false,\"uri\":\"" + base + "process/project-areas/" + fDelta + "\"}]}";
		// X-Referer names the Delta project page; replace drops the common package prefix of the
		// keys before comparing.
		assertEquals("{\"hideAccessGroupManagementPage\":null,\"hideNewPermissionsTab\":{\"value\":false},\"hideOperationBehaviorTab\":null,\"hidePages\":null,\"projectArea\":"
				+ delta + ",\"hideEventManagementPage\":{\"value\":true}}", get("web/initialization-data", "X-Referer", base + "web/projects/Delta").replace("com.ibm.team.process.web.", ""));
		// With these four properties true, the handlers answer other values and projectArea
		// becomes null; finally clears all four.
		String[] settings = { BasicServices.IS_JTS, "com.ibm.team.process.showEvents", "com.ibm.team.process.web.hideNewPermissions", "com.ibm.team.process.web.showBehavior" };
		for (String setting : settings) {
			System.setProperty(setting, "true");
		}
		try {
			assertEquals("{\"hideAccessGroupManagementPage\":null,\"hideNewPermissionsTab\":null,\"hideOperationBehaviorTab\":{\"value\":false},\"hidePages\":{\"value\":true},\"projectArea\":null,"
					+ "\"hideEventManagementPage\":null}", get("web/initialization-data", "X-Referer", base + "web/projects/Delta").replace("com.ibm.team.process.web.", ""));
		} finally {
			for (String setting : settings) {
				System.clearProperty(setting);
			}
		}

		String[] created = call("POST", "process/project-areas/" + fDelta + "/team-areas",
				"<teamArea><name>Readers</name><parentUrl>" + base + "process/project-areas/" + fDelta + "</parentUrl></teamArea>");
		String readers = created[2].substring(created[2].lastIndexOf('/') + 1);
		String projectArea = "resource/itemOid/com.ibm.team.process.ProjectArea/" + fDelta;
		String teamArea = "resource/itemOid/com.ibm.team.process.TeamArea/" + readers;
		// resource/itemOid/<type>/<id> with Accept application/json gives a label and an icon; the
		// project area label is the localized pattern bound to Delta.
		JSONObject deltaLabel = JSONObject.parse(new StringReader(get(projectArea, "Accept", "application/json")));
		assertEquals(NLS.bind(Messages.getClientString("ProcessItemServerLabelProvider.1"), "Delta"), deltaLabel.get("label"));
		assertTrue(((String) deltaLabel.get("icon")).endsWith("/icons/obj16/projectarea_obj.gif"), deltaLabel.toString());
		assertEquals("Readers", JSONObject.parse(new StringReader(get(teamArea, "Accept", "application/json"))).get("label"));
		// Archiving the team area switches its icon to the archived one.
		assertEquals("200", call("PUT", "process/team-areas/" + readers, "<teamArea><archived>true</archived></teamArea>")[0]);
		JSONObject archived = JSONObject.parse(new StringReader(get(teamArea, "Accept", "application/json")));
		assertTrue(((String) archived.get("icon")).endsWith("/icons/obj16/teamarea_archived_obj.gif"), archived.toString());
		// A project area's id is no team area's.
		HttpRequest wrongType = HttpRequest.newBuilder(URI.create(base + "resource/itemOid/com.ibm.team.process.TeamArea/" + fDelta)).header("Accept", "application/json").build();
		assertEquals(404, HttpClient.newHttpClient().send(wrongType, HttpResponse.BodyHandlers.ofString()).statusCode());
		// Without a JSON Accept the resource answers with a location into the admin page, read as
		// call's third element.
		assertEquals(base + "admin#action=com.ibm.team.process.editProjectArea&itemId=" + fDelta, call("GET", projectArea, null)[2]);
		assertEquals(base + "admin#action=com.ibm.team.process.editTeamArea&itemId=" + readers + "&projectAreaItemId=" + fDelta, call("GET", teamArea, null)[2]);
		// The feed links the team area resource and gives its REST URL.
		String feed = call("GET", "feed", null)[1];
		assertTrue(feed.contains("<link href=\"" + base + teamArea + "\"/>") && feed.contains("<process:resourceURL>" + created[2] + "</process:resourceURL>"), feed);

		// With the rename rule from start, Spoke's link shows the new wiki prefix.
		String links = call("GET", "process/project-areas/" + projectArea("Spoke").get("itemId") + "/links", null)[1];
		assertTrue(links.contains("<services><resource>http://wiki.new.example/jazz/services.xml</resource></services>"), links);

		// RecordingChangeListener keeps ids in a static field, so it is cleared first; the test
		// then polls up to 3 s for Delta's id.
		RecordingChangeListener.fChanged.clear();
		asAlice(() -> {
			service(IProcessInternalServerService.class).notifyProjectAreaChangeListeners(Collections.singleton(IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(fDelta), null)));
			return null;
		});
		for (int i = 0; i < 30 && !RecordingChangeListener.fChanged.contains(fDelta); i++) {
			Thread.sleep(100);
		}
		assertTrue(RecordingChangeListener.fChanged.contains(fDelta));
	}

	@Test
	public void renameMigrationInvalidKeysAndAboutRunOnTheRepository() throws Exception {
		// The about document carries the process version and the component of the test bundle.
		String about = call("GET", "process-about", null)[1];
		assertTrue(about.contains("<processVersion>2</processVersion>"), about);
		assertTrue(about.contains("&lt;component uri=\"com.ibm.team.process.service.tests\" version=\"1.0\"/&gt;"), about);

		// A friends file whose only friend is the id JTS-Sentinel-Id.
		Path friends = Files.write(fMailFolder.resolve("friends.properties"), "friend.0.id=JTS-Sentinel-Id\n".getBytes("UTF-8"));
		String store = store();
		// The tools run in another JVM on the store file with a webapp URL other than this
		// server's; with the real URL, as in the next run, the command exits with
		// RC_SERVER_IS_RUNNING.
		String[] listed = java("-Dcom.ibm.team.repository.friends.file=" + friends, "-Dcom.ibm.team.repository.server.webapp.url=http://127.0.0.1:1/jazz/",
				"com.ibm.team.repository.service.internal.host.RepositoryTools", "--store", store, "--command", ListInvalidApplicationKeysCommand.class.getName());
		assertEquals("0", listed[0], listed[1]);
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts the message,
		// e.g. 3 pieces for 2 invalid keys.
		assertEquals(2, listed[1].split("does not name this server or a friend of it", -1).length - 1, listed[1]);
		String[] whileRunning = java("-Dcom.ibm.team.repository.server.webapp.url=" + fServer.getRepositoryURL(),
				"com.ibm.team.repository.service.internal.host.RepositoryTools", "--store", store, "--command", ListInvalidApplicationKeysCommand.class.getName());
		assertEquals(String.valueOf(ListInvalidApplicationKeysCommand.RC_SERVER_IS_RUNNING), whileRunning[0], whileRunning[1]);
		// The repository tools' rename step lists the URLs to check; after the migration of RQM-App no key is invalid.
		String[] migrated = java("-Dcom.ibm.team.repository.friends.file=" + friends, "-Dcom.ibm.team.repository.server.webapp.url=http://127.0.0.1:1/jazz/",
				"com.ibm.team.repository.service.internal.host.RepositoryTools", "--store", store, "--rename", "http://process.example/old=http://process.example/new",
				"--finalizeMigration", "RQM-App", "--command", ListInvalidApplicationKeysCommand.class.getName());
		assertEquals("0", migrated[0], migrated[1]);
		assertTrue(migrated[1].contains("Verify http://process.example/old/wiki (") && migrated[1].contains(": Spoke)"), migrated[1]);
		assertTrue(migrated[1].contains(com.ibm.team.process.service.command.Messages.getString("ListInvalidApplicationKeysCommandMessages.1")), migrated[1]);

		// In this JVM's server the first verification URL is still Spoke's old wiki, and Epsilon
		// is not listed until the rename and the migration run as alice.
		VerificationURL wiki = asAlice(() -> service(IRenameVerificationURLHandler.class).gatherVerificationURLs()).get(0);
		assertEquals("http://process.example/old/wiki Spoke", wiki.getUrl() + " " + wiki.getLabel());
		assertFalse(call("GET", REST + "allProjectAreas", null)[1].contains("Epsilon"));
		asAlice(() -> {
			service(AbstractServerRenameHandler.class).handleRenameEvent(Collections.singletonMap("http://process.example/old", "http://process.example/new"));
			service(IProcessMigrationService.class).finalizeApplicationMigration("RQM-App");
			return null;
		});
		// After them Zeta is gone and Epsilon's spec names only the new prefix.
		String projectAreas = call("GET", REST + "allProjectAreas", null)[1];
		assertFalse(projectAreas.contains("Zeta"), projectAreas);
		String spec = call("GET", "process/project-areas/" + projectArea("Epsilon").get("itemId") + "/spec", null)[1];
		assertTrue(spec.contains("http://process.example/new/tracker") && !spec.contains("/old/"), spec);
	}
}
