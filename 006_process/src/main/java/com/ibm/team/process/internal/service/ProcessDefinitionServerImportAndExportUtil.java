/*
 * Finds the identifier and process-template version of the fronting application registered under a
 * key. It reads the application's root services document and then its publisher about-services
 * document. The version comes from a dedicated version service fetched over an authenticated HTTP
 * GET when root services list one. Otherwise it is derived from the about-services version through
 * ProcessDefinitionUtil.computeApplicationVersion. The result is a raw map with keys "version" and
 * "identifier".
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.jfs.app.discovery.utils.AboutServicesUtil;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.process.internal.common.util.ProcessDefinitionUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.jts.auth.IApplicationContextService;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.eclipse.osgi.util.NLS;

public class ProcessDefinitionServerImportAndExportUtil {

	/**
	 * Acquires the the frontingAppIdentifier and processVersion of the currently configured Fronting Application.
	 *
	 * @return identifier and version for the currently configured Fronting Application.
	 * @throws TeamRepositoryException
	 */
	public static Map getFrontingAppIdentifierAndProcessVersion(String owningApplicationKey, IServiceContext serviceContext) throws TeamRepositoryException {
		// The sentinel key returns null with no lookup, and so does a missing publisher service
		// below; a null or unregistered key falls through to the exception at the end.
		if (owningApplicationKey != null && owningApplicationKey.equals("JTS-Sentinel-Id")) { //$NON-NLS-1$
			return null;
		} else if (owningApplicationKey != null && ((IApplicationContextService) serviceContext.getPeerService(IApplicationContextService.class)).isRegisteredApplication(owningApplicationKey)) {
				// Any failure in this block, including the TeamRepositoryExceptions thrown inside
				// it, is wrapped again in a new TeamRepositoryException by the catch below.
				try {
					IFriend f = FriendsConfig.getFriendsConfig().getFriendById(owningApplicationKey);
					RootServicesUtil rootServicesUtil = RootServicesUtil.instance(f.getRootServicesLocation().toString());
					String applicationAboutService = rootServicesUtil.getService("http://open-services.net/ns/core#", "publisher"); //$NON-NLS-1$ //$NON-NLS-2$
					if (applicationAboutService == null) {
						return null;
					}
					AboutServicesUtil aboutServicesUtil = AboutServicesUtil.instance(applicationAboutService);
					if (aboutServicesUtil == null) {
						throw new TeamRepositoryException(Messages.getClientString("ProcessDefinitionServerImportAndExportUtil.1")); //$NON-NLS-1$
					}
					String identifier = aboutServicesUtil.getIdentifier();
					if (identifier == null) {
						throw new TeamRepositoryException(Messages.getClientString("ProcessDefinitionServerImportAndExportUtil.2")); //$NON-NLS-1$
					}
					String frontingAppProcessVersion = null;
					String frontingAppProcessVersionService = rootServicesUtil.getService("http://galbenia.net/xmlns/prod/jazz/frontingapp/process/1.0/", //$NON-NLS-1$
															              "processTemplatesVersion"); //$NON-NLS-1$
					// When the dedicated service exists, its response body is taken as the version
					// with no further computation.
					if (frontingAppProcessVersionService != null) {
						frontingAppProcessVersion = getVersion(frontingAppProcessVersionService, serviceContext);
					} 
					else {
						// for fronting apps without a process version service, obtain the version from the AboutServices document
						String appVersion = aboutServicesUtil.getVersion();
						frontingAppProcessVersion = ProcessDefinitionUtil.computeApplicationVersion(appVersion);
					}
					Map map = new HashMap();
					map.put("version", frontingAppProcessVersion); //$NON-NLS-1$
					map.put("identifier", identifier); //$NON-NLS-1$
					return map;
				} catch (Exception e) {
					throw new TeamRepositoryException(e);
				}
		}
		throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionServerImportAndExportUtil.0"), owningApplicationKey)); //$NON-NLS-1$ 
	}
	
	/**
	 * Sends a GET through the authenticating client service to the host, port and scheme parsed
	 * from the service URL, and returns the body decoded as UTF-8. A null response and any status
	 * other than 200 both raise the same message, and every exception is wrapped in a
	 * TeamRepositoryException.
	 */
	private static String getVersion(String versionService, IServiceContext cxt) throws TeamRepositoryException {
		try {
			IAuthenticatingClientService clientService = (IAuthenticatingClientService) cxt.getPeerService(IAuthenticatingClientService.class);
			HttpGet request = new HttpGet(versionService);
			URI uri = request.getURI();
			// getPort returns -1 when the URL has no explicit port, and HttpHost then stands for
			// the scheme's default port.
			HttpHost host = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
			IClientResponse clientResponse = clientService.sendWithResponse(host, request, false);

			try {
				HttpResponse response = clientResponse.getResponse();
				if (response == null) {
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionServerImportAndExportUtil.3"), versionService)); //$NON-NLS-1$ 
				}
				
				int status = response.getStatusLine().getStatusCode();
				if (status != 200) {
					throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessDefinitionServerImportAndExportUtil.3"), versionService)); //$NON-NLS-1$ 
				}
				
				HttpEntity entity = response.getEntity();
				String version = EntityUtils.toString(entity, "UTF-8"); //$NON-NLS-1$
				return version;
				
			} finally {
				// The finally block closes the response on every path, whether the body was read
				// or one of the checks above threw.
				clientResponse.close();
			}

		} catch (Exception e) {
			throw new TeamRepositoryException(e);
		}
	}
	
}
