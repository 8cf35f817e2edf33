/*
 * Starts one server for the whole class on the JSON item store and reads the ids of the project
 * area Alpha and its team area Core from the service's area hierarchy. It then calls the web UI
 * service by name over HTTP and checks status codes and the exact JSON text returned. The static
 * fields are filled once in start and read by both tests, so start must run first. get wraps call
 * with the 200 check.
 */
package com.ibm.team.process.internal.service;

import static com.ibm.team.process.internal.service.ProcessServerJobsTest.call;
import static com.ibm.team.process.internal.service.ProcessServerJobsTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.team.repository.service.internal.host.ServerLauncher;

/**
 * The calls of the web UI service over HTTP in the server stand-in, on the items of
 * process-store-web.json (project area Alpha, whose team area Core customizes the permissions of
 * the role dev; the role lead's are final in Alpha).
 */
public class ProcessWebUIServiceTest {

	/**
	 * The expected permission lists below hold only this operation, so any other operation in an
	 * answer fails the exact comparisons.
	 */
	private static final String SAVE_TEAM_AREA = "com.ibm.team.process.server.saveTeamArea";

	/**
	 * Shared by both tests; it is started before all of them and stopped after all of them.
	 */
	private static ServerLauncher fServer;
	/**
	 * Base URL of the web UI service; it ends in a slash so each method name and query can be
	 * appended directly.
	 */
	private static String fWeb;
	private static String fAlpha;
	/**
	 * Item ids of the two areas, taken from the hierarchy so the tests do not hard-code them.
	 */
	private static String fCore;

	@BeforeAll
	public static void start() throws Exception {
		fServer = new ServerLauncher();
		// The user id and the three group names are passed in a LinkedHashSet, which keeps the
		// listed order; the store file is found on the class path and turned into a file system
		// path.
		fServer.start(0, "alice", new LinkedHashSet<String>(Arrays.asList("JazzUsers", "JazzAdmins", "JazzProjectAdmins")),
				Paths.get(ProcessWebUIServiceTest.class.getResource("/process-store-web.json").toURI()).toString());
		fWeb = fServer.getRepositoryURL() + "service/com.ibm.team.process.internal.service.web.IProcessWebUIService/";
		// As call is used here, element 0 of its answer is the HTTP status and element 1 the body.
		String hierarchy = call("GET", fWeb + "processAreaHierarchiesWithApplicationContext", null)[1];
		// The patterns rely on itemId coming directly before name in each area's JSON; find
		// returns the captured group.
		fCore = find(hierarchy, "\"itemId\":\"([^\"]+)\",\"name\":\"Core\"");
		fAlpha = find(hierarchy, "\"itemId\":\"([^\"]+)\",\"name\":\"Alpha\"");
	}

	@AfterAll
	public static void stop() throws Exception {
		fServer.stop();
	}

	/** The body of a successful GET of the web UI service. */
	private static String get(String call) throws Exception {
		// When the status is not 200 the test fails with the call and body in the message, so
		// callers only ever get successful bodies.
		String[] answer = call("GET", fWeb + call, null);
		assertEquals("200", answer[0], call + ": " + answer[1]);
		return answer[1];
	}

	@Test
	public void theWebUICallsAnswerFromTheStoredProcessAndItems() throws Exception {
		// Expected answer with the enabled flag left as %s; both checks that follow compare the
		// whole body, field order included.
		String permission = "[{\"denialExplanation\":null,\"enabled\":%s,\"finalOp\":false,\"id\":\"" + SAVE_TEAM_AREA + "\"}]";
		// processAreaContext 1 addresses a project area and 2 a team area, as the 404 checks at
		// the end show. In Alpha the permission is not enabled for dev, while Core's own setting
		// for dev enables it.
		assertEquals(String.format(permission, "false"), get("permissions?processAreaContext=1&processAreaItemId=" + fAlpha + "&context=2&roleId=dev"));
		assertEquals(String.format(permission, "true"), get("permissions?processAreaContext=2&processAreaItemId=" + fCore + "&context=2&roleId=dev"));
		// For lead in Alpha the permission is marked final, which is what the second test relies
		// on when Core cannot override it.
		assertTrue(get("permissionsForAllRoles?processAreaContext=1&processAreaItemId=" + fAlpha + "&context=2").contains("\"finalOp\":true,\"id\":\"" + SAVE_TEAM_AREA + "\"}],\"roleId\":\"lead\""));
		// Core's configured scopes list only dev, with the team context 2 and no context id.
		assertEquals("[{\"permissionScopes\":[{\"context\":2,\"contextId\":null}],\"roleId\":\"dev\"}]", get("configuredPermissionsScopes?processAreaContext=2&processAreaItemId=" + fCore));
		assertTrue(get("operationBehavior?processAreaContext=1&processAreaItemId=" + fAlpha + "&context=1").contains("preconditions~#_~#com.example.reviewed\",\"name\":\"Reviewed\""));

		// Page 1 with size 1; the request token t must come back unchanged.
		String page = get("membersPaged?processAreaItemId=" + fAlpha + "&pageNum=1&pageSize=1&requestToken=t");
		// The page holds one member while totalSize still counts both, and the other member must
		// be absent.
		assertTrue(page.contains("\"userId\":\"carol\"}],\"requestToken\":\"t\",\"totalSize\":2}") && !page.contains("bob"), page);
		// Counts members by splitting on "userId": one occurrence splits the body into two pieces,
		// so 2 - 1 = 1 member, as maxMembers=1 asks.
		assertEquals(1, get("projectAreaByUUIDWithLimitedMembers?processAreaItemId=" + fAlpha + "&maxMembers=1").split("\"userId\"").length - 1);
		String groups = get("accessGroupsPaged?pageNum=1&pageSize=2");
		// The count is 3 though the page size is 2, so count is the total and not the page length,
		// and archived groups are listed too.
		assertTrue(groups.startsWith("{\"count\":3,") && groups.contains("\"archived\":true") && groups.contains("\"name\":\"Retired\""), groups);
		// The member id is the first itemId on the member page above. Only the body is checked: it
		// must carry a license error.
		String[] saved = call("POST", fWeb + "accessGroup?name=Testers&members=" + find(page, "\"itemId\":\"([^\"]+)\""), null);
		assertTrue(saved[1].contains("LicenseNotGrantedException"), saved[1]);

		// The stored invitation template still holds the unreplaced ${projectAreaName} variable.
		assertTrue(get("configurationData?projectAreaUUID=" + fAlpha + "&configurationDataIds=com.ibm.team.process.service.configurationData.teamInvitation")
				.contains("Join ${projectAreaName}"));
		// Asked for the team area Core, the generator fills that variable with the parent Alpha's
		// name and adds the server's own address.
		String invitation = get("teamInvitationFromGenerator?processAreaItemId=" + fCore + "&isTeamArea=true");
		assertTrue(invitation.contains("Join Alpha") && invitation.contains("Welcome to Core on http://127.0.0.1:"), invitation);
		assertTrue(get("teamInvitationPredefinedVariables").contains("\"key\":\"teamAreaName\""));
		assertEquals("false", get("isConfigurationManagementSupported"));
		// Unlike the bare boolean above, the mailer status is a JSON string, hence the quotes.
		assertEquals("\"false\"", get("mailerServiceStatus"));
		// An id that matches no area gives 404 rather than an empty list.
		assertEquals("404", call("GET", fWeb + "permissions?processAreaContext=2&processAreaItemId=_AAAAAAAAAAAAAAAAAAAAAA&context=2", null)[0]);
		// The id of an area of the other type is not found either.
		assertEquals("404", call("GET", fWeb + "permissions?processAreaContext=1&processAreaItemId=" + fCore + "&context=1", null)[0]);
		// Members are paged only for project areas, so a team area id gives 404.
		assertEquals("404", call("GET", fWeb + "membersPaged?processAreaItemId=" + fCore + "&pageNum=0&pageSize=1", null)[0]);
		// A team invitation asked for with a project area id and isTeamArea=true gives 404, the
		// same type check.
		assertEquals("404", call("GET", fWeb + "teamInvitationFromGenerator?processAreaItemId=" + fAlpha + "&isTeamArea=true", null)[0]);
	}

	/** The inherited permissions of the role in Core's team scope, whose definition state in the editor is given. */
	private static String inherited(String roleId, boolean defined) throws Exception {
		// Core's team scope is passed as the active scope with final set to false; only the
		// defined flag differs between the calls below.
		return get("inheritedPermissions?processAreaContext=2&processAreaItemId=" + fCore + "&roleId=" + roleId
				+ "&activeScopeContexts=2&activeScopeContextIds=team&activeScopePermissionDefined=" + defined + "&activeScopePermissionFinal=false");
	}

	@Test
	public void permissionsNotDefinedInATeamAreaComeFromItsProjectAreaWhereFinalOnesCannotBeOverridden() throws Exception {
		// When dev is not defined in Core, its permissions come from Alpha, which is named as the
		// source and is not final there.
		String fromAlpha = inherited("dev", false);
		assertTrue(fromAlpha.contains("\"finalInParent\":false,\"permissions\":[{") && fromAlpha.contains("\"processAreaId\":\"" + fAlpha + "\",\"processAreaName\":\"Alpha\""), fromAlpha);
		// When dev is defined in Core, the list is Core's own and is empty here.
		String own = inherited("dev", true);
		assertTrue(own.contains("\"permissions\":[]") && own.contains("\"processAreaName\":\"Core\""), own);
		// For lead, even a definition in Core yields nothing of its own: Alpha is reported as the
		// source with finalInParent true.
		String finalInAlpha = inherited("lead", true);
		assertTrue(finalInAlpha.contains("\"finalInParent\":true,\"permissions\":[]") && finalInAlpha.contains("\"processAreaName\":\"Alpha\""), finalInAlpha);
	}
}
