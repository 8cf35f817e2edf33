/*
 * Builds, for REST resources, the address of the server's root services document and the OAuth
 * credentials used to make calls as the logged-in user. getRootServices reaches the root services
 * through the request's local address and port, while the host the client used is kept as the
 * logical host. acquireAccessToken requires a user principal and gets the consumer key and secret
 * from getConsumer, which stores them in a class-wide static field after the first lookup. It then
 * asks the implicit key service for a token for that user and pairs the token with the consumer
 * secret. An OAuthException from the key service is rethrown as TeamRepositoryException.
 */
package com.ibm.team.process.internal.service.jfs;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.oauth.IOAuthImplicitKeyService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.security.Principal;

import javax.servlet.http.HttpServletRequest;

import net.oauth.OAuthException;

import org.apache.http.HttpHost;

/** 
 * This class is the base for web resource services components.
 */
public abstract class BaseJfsResource extends AbstractResource {

	private static final String SCHEME_POSTFIX = "://"; //$NON-NLS-1$

	private static final String PATH_ROOT_SERVICES = "/rootservices"; //$NON-NLS-1$
	
	/**
	 * Shared by every instance and thread, and set by the first successful getConsumer call; later
	 * calls return it without any lookup.
	 */
	private static OAuthConsumerProperties fgConsumer = null;

	protected RootServicesUtil getRootServices(HttpServletRequest request) {
		String scheme = request.getScheme();
		String logicalServer = request.getServerName();
		int logicalPort = request.getServerPort();

		String localServer = request.getLocalAddr();
		int localPort = request.getLocalPort();
		String contextPath = request.getContextPath();

		String localRootServices = scheme + SCHEME_POSTFIX + localServer;
		if (localPort != -1) {
			localRootServices += ":" + localPort; //$NON-NLS-1$
		}
		localRootServices += contextPath + PATH_ROOT_SERVICES;
		// A port of -1 becomes 80 for "http" in any letter case, and 443 for any other scheme.
		if (logicalPort == -1) {
			logicalPort = scheme.equalsIgnoreCase("http") ? 80 : 443; //$NON-NLS-1$
		}
		HttpHost logicalHost = new HttpHost(logicalServer, logicalPort, scheme);
		return RootServicesUtil.instance(localRootServices, logicalHost);
	}

	private String getUserId(HttpServletRequest request) {
		Principal userPrincipal = request.getUserPrincipal(); 
		if (userPrincipal == null) {
			return null;
		}
		return userPrincipal.getName();
	}

	protected OAuthConsumerProperties getConsumer(HttpServletRequest request,
			IServiceContext context) throws TeamRepositoryException {
		// The login check and key lookup run only while nothing is stored yet.
		if (fgConsumer == null) {
			String userId = getUserId(request);
			if (userId == null) {
				throw new TeamRepositoryException("Login required"); //$NON-NLS-1$
			}
			IOAuthImplicitKeyService oauthImplicitKeyService = (IOAuthImplicitKeyService) context
					.getPeerService(IOAuthImplicitKeyService.class);
			IOAuthImplicitKeyService.KeyAndSecret keyAndSecret = null;
			// The previous flag value is saved so the finally block can restore it, even when the
			// lookup throws.
			Boolean oldValue = SecurityHelper.setCouldBeSCRFAttack(false);
			try {
				keyAndSecret = oauthImplicitKeyService.getKeyAndSecret(
						"com.ibm.team.process", userId); //$NON-NLS-1$
				fgConsumer = new OAuthConsumerProperties(keyAndSecret.key,
						keyAndSecret.secret);
			} catch (OAuthException e) {
				throw new TeamRepositoryException(e.getMessage(), e);
			} finally {
				SecurityHelper.setCouldBeSCRFAttack(oldValue);
			}
		}
		return fgConsumer;
	}

	protected OAuthAccessToken acquireAccessToken(HttpServletRequest request,
			IServiceContext context) throws TeamRepositoryException {
		String accessTokenStr;
		// The user is checked here because getConsumer skips its own check once a consumer is
		// stored.
		String userId = getUserId(request);
		if (userId == null) {
			throw new TeamRepositoryException("Login required"); //$NON-NLS-1$
		}
		OAuthConsumerProperties consumerProps = getConsumer(request, context);
		IOAuthImplicitKeyService oauthImplicitKeyService = (IOAuthImplicitKeyService) context
				.getPeerService(IOAuthImplicitKeyService.class);
		accessTokenStr = null;
		try {
			accessTokenStr = oauthImplicitKeyService.getAccessToken(
					consumerProps.consumerKey, userId);
		} catch (OAuthException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
		return new OAuthAccessToken(accessTokenStr, consumerProps.consumerSecret);
	}

}
