/*
 * Serves one configuration data instance of a project area for URIs of the form
 * {configDataId}/instances. get takes the data id from the URI and the project area UUID from the
 * last segment of the context request parameter. It then fetches the project area and looks the
 * data up in the area's server process. Inline data is returned as XML, while data with an
 * instance URL is fetched from that URL with an OAuth-signed GET and its bytes are copied into the
 * response. Bad input produces a 400 plain-text reply, a missing area or missing data produces
 * 404, and other failures are wrapped in TeamRepositoryException.
 */
package com.ibm.team.process.internal.service.configdata.resources;

import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.service.jfs.BaseJfsResource;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.net.URI;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class ConfigurationDataInstanceResource extends BaseJfsResource {
	private static final String PROCESS_CONFIGURATION_DATA_INSTANCE_SEGMENT = "instances"; //$NON-NLS-1$

	private static final int EXPECTED_SEGMENTS = 2;

	private static final String REQUEST_PARAMETER_CONTEXT = "context";

	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, IRestServiceContext serviceContext)
			throws TeamRepositoryException {
		// Segment 0 of the relative URI is used as the configuration data id; the second segment
		// is the literal instances.
		String[] uriSegments = relativeUri.split("/"); //$NON-NLS-1$

		String configDataId = uriSegments[0];
		String contextURL = request.getParameter(REQUEST_PARAMETER_CONTEXT);
		if ((contextURL == null) || (contextURL.trim().length() == 0)) {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind(
					Messages.getClientString("ConfigurationDataInstanceResource.4"),
					REQUEST_PARAMETER_CONTEXT));
			return;
		}

		String projectAreaUUID = null;
		// The UUID is the last path segment of the context URL. String.split drops trailing empty
		// strings, so a trailing slash never produces an empty last segment. The check below
		// handles a last segment that is only whitespace: "a/X/ " splits into a, X and a blank,
		// and X is used. A context with no slash gives one segment and is rejected with 400.
		uriSegments = contextURL.split("/"); //$NON-NLS-1$
		if ((uriSegments != null) && (uriSegments.length > 1)) {
			if (uriSegments[uriSegments.length - 1].trim().length() == 0) {
				projectAreaUUID = uriSegments[uriSegments.length - 2].trim();
			} else {
				projectAreaUUID = uriSegments[uriSegments.length - 1].trim();
			}
		} else {
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			writePlainTextResponse(response, NLS.bind(
					Messages.getClientString("ConfigurationDataInstanceResource.10"),
					REQUEST_PARAMETER_CONTEXT, contextURL));
			return;
		}
		try {
			IProjectArea projectArea = getProjectArea(response,
					serviceContext, projectAreaUUID);
			// getProjectArea has already written a 404 reply when it returns null, so nothing more
			// is sent.
			if (projectArea == null) {
				return;
			}

			String configurationDataContent = null;
			String configurationDataUrl = null;
			ConfigurationDataElement configData = getConfigurationData(
					configDataId, projectArea, serviceContext);
			if (configData != null) {
				configurationDataUrl = configData.getInstanceUrl();
				// Inline content is serialized only when no instance URL is set. When both exist,
				// the URL takes precedence and the data is fetched remotely.
				if (configurationDataUrl == null) {
					configurationDataContent = configData.toXML(null, null);
				}
			}
			// Reached when no element exists for the id or when its XML serialization is null.
			if ((configurationDataUrl == null)
					&& (configurationDataContent == null)) {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				writePlainTextResponse(response, NLS.bind(
						Messages.getClientString("ConfigurationDataInstanceResource.8"),
						configDataId, contextURL));
				return;
			} else if (configurationDataContent != null) {
				response.setStatus(HttpServletResponse.SC_OK);
				writeXmlResponse(response, configurationDataContent);
			} else {
				OAuthAccessToken oAuthAccessToken = acquireAccessToken(
						request, serviceContext);
				OAuthConsumerProperties oAuthConsumerProperties = getConsumer(
						request, serviceContext);
				OAuthEnabledHttpClient client = new OAuthEnabledHttpClient(
						oAuthConsumerProperties, oAuthAccessToken);
				// The remote request is signed with the caller's OAuth token and consumer. Only a
				// 200 reply is copied back; any other status is passed on without a body.
				URI targetURI = new URI(configurationDataUrl);
				HttpRequest httpRequest = new HttpGet(targetURI);
				httpRequest.addHeader("Accept", "application/octet-stream");
				HttpHost httpHost = new HttpHost(targetURI.getHost(),
						targetURI.getPort(), targetURI.getScheme());
				HttpResponse httpResponse = client.send(httpHost,
						httpRequest, true);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				if (statusCode == HttpServletResponse.SC_OK) {
					writeByteDataResponse(response,
							EntityUtils.toByteArray(httpResponse.getEntity()));
				} else {
					response.setStatus(statusCode);
				}
			}

		} catch (Exception ex) {
			// Any failure in this block is rethrown wrapped, including a malformed instance URL or
			// an exception from the HTTP client.
			throw new TeamRepositoryException(ex);
		}
	}

	private static ConfigurationDataElement getConfigurationData(
			String configDataId, 
			IProjectArea projectArea,
			IRestServiceContext serviceContext) throws TeamRepositoryException {
		IProcessServerService processService = (IProcessServerService) serviceContext
				.getPeerService(IProcessServerService.class);

		IServerProcess serverProcess = processService
				.getServerProcess(projectArea);
		// get treats a null result as not found.
		ConfigurationDataElement config = (ConfigurationDataElement) serverProcess
				.getProjectConfigurationData(configDataId);
		return config;
	}

	public static boolean isResource(String[] uriSegments) {
		// Matches exactly two segments whose second one is instances. For example,
		// myData/instances matches, but instances alone or myData/instances/x does not.
		if ((uriSegments.length == EXPECTED_SEGMENTS)
				&& (uriSegments[1]
						.equals(PROCESS_CONFIGURATION_DATA_INSTANCE_SEGMENT))) {
			return true;
		}
		return false;
	}

	private IProjectArea getProjectArea(HttpServletResponse response,
			IServiceContext serviceContext, String projectAreaUUID)
			throws TeamRepositoryException {
		IProjectArea projectArea = null;
		try {
			// Any failure in building the handle or fetching the item is reported as 404 with the
			// same message, and null is returned.
			IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
					.createItemHandle(UUID.valueOf(projectAreaUUID), null);

			IRepositoryItemService itemSvc = (IRepositoryItemService) 
					serviceContext.getPeerService( IRepositoryItemService.class );
			projectArea = (IProjectArea) itemSvc.fetchItem( 
					projectAreaHandle, IRepositoryItemService.COMPLETE );
		} catch (ItemNotFoundException ex) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			writePlainTextResponse(response, NLS.bind(
					Messages.getClientString("ConfigurationDataInstanceResource.7"),
					projectAreaUUID));
		} catch (Exception ex) {
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			writePlainTextResponse(response, NLS.bind(
					Messages.getClientString("ConfigurationDataInstanceResource.7"),
					projectAreaUUID));
		}
		return projectArea;
	}

	private static void writeByteDataResponse(HttpServletResponse response,
			byte[] data) throws TeamRepositoryException {
		ServletOutputStream out = null;
		try {
			try {
				out = response.getOutputStream();
				// The raw bytes are written and the stream is closed. I/O errors become
				// TeamRepositoryException.
				out.write(data);
			} finally {
				if (out != null) {
					out.close();
				}
			}
		} catch (IOException ex) {
			throw new TeamRepositoryException(ex);
		}
	}

}
