/*
 * Serves one event listener registration at "eventListenerRegistrations/<name>" by forwarding GET
 * and DELETE to a storage area through a JFS client authorized with an OAuth access token. Each
 * handler gets a token, builds the client, and maps the request's last path segment onto the
 * client's storage area URL. It then makes the storage call and rewrites storage-side addresses
 * into front-side ones before answering. Storage errors and exceptions go to ErrorUtils, and the
 * storage HTTP response is finalized in finally once both the client and the response exist.
 */
package com.ibm.team.process.internal.service.events.resources;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.process.internal.common.rest.representations.event.EventListenerRegistrationRepresentation;
import com.ibm.team.process.internal.service.events.ProcessEventService;
import com.ibm.team.process.internal.service.jfs.BaseJfsResource;
import com.ibm.team.process.internal.service.jfs.EventListenerJfsClient;
import com.ibm.team.process.internal.service.jfs.utils.ErrorUtils;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.util.EntityUtils;

public class EventListenerRegistrationResource extends BaseJfsResource {

	public static final String QUERY_REQUEST_PARAMETER_LISTENER_NAME = "name";

	public static boolean isResource(String[] segments) {
		// Requires exactly two segments and compares the first case-sensitively, unlike the gadget
		// specification tests.
		if (segments.length == 2 && segments[0].equals(ProcessEventService.SEGMENT_EVENT_LISTENER_REGISTRATIONS)) {
			return true;
		}

		return false;
	}
	
	@Override
	public void get(String relativeUri, HttpServletRequest request, HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {
		EventListenerJfsClient jfsClient = null;
		HttpResponse jfsResponse = null;

		try {
			// get an access token from jfs for making the call to jazz file system
			OAuthAccessToken accessToken = acquireAccessToken(request, context);
			// create a JFS client
			jfsClient = new EventListenerJfsClient(getConsumer(request, context), accessToken, getRootServices(request), context);

			// construct url of resource to get/head
			String resourceURI = getStorageUrl(jfsClient, relativeUri);
			
			// do get on resource
			jfsResponse = jfsClient.getOrHeadResource(resourceURI, "application/rdf+xml", null,
					HttpConstants.HttpMethod.GET);

			// A non-200 storage status is passed to ErrorUtils.handleJfsErrorResponse before the
			// 200 status below is set.
			if (jfsResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
				ErrorUtils.handleJfsErrorResponse(jfsResponse);
			}
			
			// set status code
			response.setStatus(HttpServletResponse.SC_OK);

			// The front-side request URL, not the storage URL, is passed on so the returned
			// document names the resource the way clients address it.
			processGetResponse(response, jfsResponse, request.getRequestURL().toString());

		} catch (JfsHttpException e) {
			ErrorUtils.handleJfsHttpException(request, response, e);
		} catch (Exception e) {
			ErrorUtils.handleUnknownException(request, response, e);
		} finally {
			// make sure we clean up all the http resources
			if (jfsClient != null && jfsResponse != null) {
				// This runs only when both the client and a response exist, so a failure before
				// the storage call skips cleanup. An IOException here is reported through
				// handleUnknownException.
				try {
					jfsClient.finalizeResponse(jfsResponse);
				} catch (IOException e) {
					ErrorUtils.handleUnknownException(request, response, e);
				}
			}
		}
	}

	private void processGetResponse(HttpServletResponse response, HttpResponse jfsResponse, String frontURI)
			throws ParseException, TeamRepositoryException, IOException {

		EventListenerRegistrationRepresentation rep = new EventListenerRegistrationRepresentation();

		// Parses the storage body, then replaces its uri with the front-side URL before writing it
		// back out as RDF/XML.
		rep.fromXml(EntityUtils.toString(jfsResponse.getEntity()));
		rep.uri = frontURI;
				
		writeXmlResponse(response, rep.toXmlString(), "application/rdf+xml");
	}
	
	@Override
	public void delete(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context)
			throws TeamRepositoryException {

		HttpResponse jfsResponse = null;
		EventListenerJfsClient jfsClient = null;

		try {
			// get an access token from jfs for making the call to jazz file
			// system
			OAuthAccessToken accessToken = acquireAccessToken(request, context);
			// create a JFS client
			jfsClient = new EventListenerJfsClient(getConsumer(request, context), accessToken, getRootServices(request), context);

			// get URI of resource to be deleted
			String resourceUrl = getStorageUrl(jfsClient, relativeUri);
			
			// delete the resource
			jfsResponse = jfsClient.deleteResource(resourceUrl);
			
			// process response
			processDeleteResponse(response, jfsResponse, jfsClient);

		} catch (JfsHttpException e) {
			ErrorUtils.handleJfsHttpException(request, response, e);
		} catch (Exception e) {
			ErrorUtils.handleUnknownException(request, response, e);
		} finally {
			// make sure we clean up all the http resources
			if (jfsResponse != null && jfsClient != null) {
				try {
					// Unlike get, an IOException while finalizing the delete response is dropped.
					jfsClient.finalizeResponse(jfsResponse);
				} catch (IOException ignoredException) {

				}
			}
		}
	}

	private void processDeleteResponse(HttpServletResponse response, HttpResponse jfsResponse,
			EventListenerJfsClient jfsClient) throws JfsHttpException {
		// check for error code from jfs
		if (jfsResponse.getStatusLine().getStatusCode() != HttpServletResponse.SC_OK) {
			ErrorUtils.handleJfsErrorResponse(jfsResponse);
		}

		// set status code
		response.setStatus(HttpServletResponse.SC_OK);

		// add http response header for Last-modified
		Header lastModified = jfsResponse.getFirstHeader("Last-Modified");
		// Last-Modified is copied only when the storage response has one.
		if (lastModified != null) {
			response.setHeader("Last-Modified", lastModified.getValue());
		}
		// add http response header for location
		String[] resourceSegments = jfsResponse.getFirstHeader("Location").getValue().split("/");
		String resourceName = resourceSegments[resourceSegments.length - 1];
		String resourceLocation = jfsClient.getEventListenerFrontSideURL() + "/" + resourceName;
		response.setHeader("Location", resourceLocation);
		
		// add http response header for date
		response.setHeader("Date", DateUtil.formatTimeRFC822(new Date()));
	}
	
	private String getStorageUrl(EventListenerJfsClient jfsClient, String relativeRequestUri) {
		// Example: relative URI "eventListenerRegistrations/abc" gives the storage area URL +
		// "/abc". Only the final segment is used, so earlier segments have no effect.
		String[] segments = relativeRequestUri.split("/");
		return jfsClient.getEventListenerStorageAreaURL() + "/" + segments[segments.length - 1];
	}
}
