/*
 * Decides which application key owns process data and builds the names that carry that key. Every
 * key resolver first asks the server description service whether this server is in JTS mode. If it
 * is not, the resolver returns the fixed "JTS-Sentinel-Id" string with no further checks. In JTS
 * mode a key is accepted only when the application context service reports it as registered: the
 * request and populate paths throw otherwise, while the service path returns null. The construct
 * methods resolve a key this way and hand it to the compose methods, which only assemble strings.
 */
package com.ibm.team.process.internal.service.util;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class ApplicationVisibilityUtil {

	/**
	 * Fetches the server description service from the context's peer services and delegates to the
	 * overload that takes it.
	 */
	public static boolean isJTSModeEnabled(IServiceContext aContext)
			throws TeamRepositoryException {
		IServerDescriptionService serverDescService = (IServerDescriptionService) aContext
				.getPeerService(IServerDescriptionService.class);
		return isJTSModeEnabled(serverDescService);
	}

	public static boolean isJTSModeEnabled(
			IServerDescriptionService aServerDescriptionService)
			throws TeamRepositoryException {
		return aServerDescriptionService.isThisJazzTeamServer();
	}

	/**
	 * Resolves the key in up to three steps: the sentinel when not in JTS mode, then a matching
	 * internal friend's id, then this server's own registered application id, and finally null.
	 */
	public static String getOwningApplicationKey(String aRepositoryAppId,
			AbstractService aService) throws TeamRepositoryException {
		IServerDescriptionService serverDescService = (IServerDescriptionService) aService
				.getService(IServerDescriptionService.class);
		boolean jtsModeEnabled = isJTSModeEnabled(serverDescService);
		if (!jtsModeEnabled) {
			return "JTS-Sentinel-Id";
		} 
		List<IFriend> friends = null;
		FriendsConfig friendsConfig = FriendsConfig.getFriendsConfig();
		// A missing friends config leaves friends null, so the search is skipped and resolution
		// moves straight to the application context fallback.
		if (friendsConfig!=null) {
			friends = friendsConfig.getFriends(true);
		}
		if (friends != null && friends.size() > 0) {
			for (int i = 0; i < friends.size(); i++) {
				IFriend f = (IFriend) friends.get(i);
				// A friend matches when it is internal and the string form of its root services
				// location equals aRepositoryAppId exactly; the first match in list order wins.
				if (f.isInternal()
						&& f.getRootServicesLocation().toString().equals(
								aRepositoryAppId)) {
					return f.getId();
				}
			}
		}
		IApplicationContextService appContextService = (IApplicationContextService) aService
				.getService(IApplicationContextService.class);
		String owningApplicationKey = appContextService.getApplicationId();
		// The fallback id is kept only if it is non-null and registered; otherwise this overload
		// returns null instead of throwing.
		if (owningApplicationKey != null
				&& appContextService.isRegisteredApplication(owningApplicationKey)) {
			return owningApplicationKey;
		}
		return null;
	}

	public static String getOwningApplicationKey(HttpServletRequest aRequest,
			IServiceContext aContext) throws TeamRepositoryException {
		IApplicationContextService appContextService = (IApplicationContextService) aContext
				.getPeerService(IApplicationContextService.class);
		IServerDescriptionService serverDescService = (IServerDescriptionService) aContext
				.getPeerService(IServerDescriptionService.class);
		return getOwningApplicationKey(aRequest, appContextService,
				serverDescService);
	}

	public static String getOwningApplicationKey(HttpServletRequest aRequest,
			IApplicationContextService aAppContextService,
			IServerDescriptionService aServerDescService)
			throws TeamRepositoryException {
		boolean jtsModeEnabled = isJTSModeEnabled(aServerDescService);
		if (!jtsModeEnabled) {
			return "JTS-Sentinel-Id";
		} 
		// A non-blank request parameter takes priority; a missing, empty or whitespace-only value
		// such as "  " falls back to the application id from the context service.
		String owningApplicationKey = aRequest.getParameter("owningApplicationKey");
		if (owningApplicationKey == null
				|| owningApplicationKey.trim().length() <= 0) {
			owningApplicationKey = aAppContextService.getApplicationId();
		}
		if (aAppContextService.isRegisteredApplication(owningApplicationKey)) {
			return owningApplicationKey;
		}
		try {
			// The key is URL-encoded before it goes into the error message, so "a b" appears as
			// "a+b"; a null key is passed to the message unchanged.
			if (owningApplicationKey != null) {
				owningApplicationKey = URLEncoder.encode(owningApplicationKey,
						"UTF-8");
			}
			throw new TeamRepositoryException(NLS.bind(
					Messages.getClientString("ApplicationVisibilityUtil_0"),
					owningApplicationKey));
		} catch (UnsupportedEncodingException e) {
			throw new TeamRepositoryException(e);
		}
	}

	public static String populateApplicationKey(String aApplicationKey,
			AbstractService aService) throws TeamRepositoryException {
		IApplicationContextService applicationContextService = (IApplicationContextService) aService
				.getService(IApplicationContextService.class);
		IServerDescriptionService serverDescriptionService = (IServerDescriptionService) aService
				.getService(IServerDescriptionService.class);
		return populateApplicationKey(aApplicationKey,
				applicationContextService, serverDescriptionService);
	}

	/**
	 * Unlike the request overload, this one puts an unregistered key into the error message
	 * without URL-encoding it.
	 */
	private static String populateApplicationKey(String aApplicationKey,
			IApplicationContextService aApplicationContextService,
			IServerDescriptionService aServerDescriptionService)
			throws TeamRepositoryException {
		boolean jtsModeEnabled = isJTSModeEnabled(aServerDescriptionService);
		if (!jtsModeEnabled) {
			return "JTS-Sentinel-Id";
		}
		if (aApplicationContextService
				.isRegisteredApplication(aApplicationKey)) {
			return aApplicationKey;
		}
		throw new TeamRepositoryException(
				NLS.bind(
						Messages.getClientString("ApplicationVisibilityUtil_0"),
						aApplicationKey));
	}

	/**
	 * The key is resolved first, so an unregistered key throws before any id is built, and in
	 * non-JTS mode the sentinel replaces whatever key was passed in.
	 */
	public static String constructUniqueProcessId(String baseProcessId,
			String aApplicationKey, AbstractService aService)
			throws TeamRepositoryException {
		aApplicationKey = populateApplicationKey(aApplicationKey, aService);
		return composeUniqueProcessId(baseProcessId, aApplicationKey);
	}

	/**
	 * Concatenation only, with no check: "proc" and "app1" give "proc(app1)", and a null key gives
	 * "proc(null)".
	 */
	public static String composeUniqueProcessId(String baseProcessId,
			String aApplicationKey) {
		return baseProcessId + "(" + aApplicationKey + ")";
	}

	/**
	 * Same resolution as constructUniqueProcessId, so the project name gets the same "(key)"
	 * suffix format.
	 */
	public static String constructUniqueProjectName(String baseProjectName,
			String aApplicationKey, AbstractService aService)
			throws TeamRepositoryException {
		aApplicationKey = populateApplicationKey(aApplicationKey, aService);
		return composeUniqueProjectName(baseProjectName, aApplicationKey);
	}

	public static String composeUniqueProjectName(String baseProjectName,
			String aApplicationKey) {
		return baseProjectName + "(" + aApplicationKey + ")";
	}
}
