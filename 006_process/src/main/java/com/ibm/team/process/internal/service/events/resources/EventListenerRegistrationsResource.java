/*
 * Handles the HTTP endpoint for event listener registrations by passing each call on to a JFS
 * storage area. POST parses the rdf/xml body into a registration representation. It then gets an
 * OAuth access token, builds an EventListenerJfsClient, finds the listener storage area URL and
 * creates the registration there. It copies the result back to the caller, pointing the Location
 * header at this server's front-side URL. GET asks the same client for registrations filtered by
 * event source and event type, honoring If-Modified-Since, and returns them as one rdf/xml list.
 * Both verbs send JFS HTTP errors and all other exceptions to ErrorUtils.
 */
package com.ibm.team.process.internal.service.events.resources;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.process.internal.common.rest.representations.event.EventListenerRegistrationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.event.EventListenerRegistrationsRepresentation;
import com.ibm.team.process.internal.service.jfs.BaseJfsResource;
import com.ibm.team.process.internal.service.jfs.EventListenerJfsClient;
import com.ibm.team.process.internal.service.jfs.utils.ErrorUtils;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public class EventListenerRegistrationsResource extends BaseJfsResource {

	public static final String QUERY_REQUEST_PARAMETER_EVENT_TYPE = "eventType"; //$NON-NLS-1$
	public static final String QUERY_REQUEST_PARAMETER_EVENT_SOURCE = "eventSource"; //$NON-NLS-1$

	/**
	 * Matches only a path of exactly one segment, "eventListenerRegistrations":
	 * ["eventListenerRegistrations"] gives true, while ["eventListenerRegistrations","x"] or an
	 * empty array gives false.
	 */
	public static boolean isResource(String[] segments) {
		if (segments.length == 1 && segments[0].equals("eventListenerRegistrations")) //$NON-NLS-1$
			return true;
		return false;
	}
	
	@Override
	public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response, IServiceContext context) throws TeamRepositoryException {
		
		// Proxy the registration to JFS
		EventListenerRegistrationRepresentation rep =  new EventListenerRegistrationRepresentation();
			// Read in the rdf/xml request body
		try {
			// Any failure while reading or parsing the body, I/O or malformed XML alike, ends in a
			// bad request response, and no call is made to JFS.
			rep.fromXml(getXmlDocument(request.getInputStream()).getDocumentElement());
		} catch (Exception e){ // catch anything extra here.
			ErrorUtils.badRequest(request, response, Messages.getClientString("EventListenerResource.0")); //$NON-NLS-1$
			return;
		}
		// Validate the rep
		if (!isValidRequest(rep,response)){
			ErrorUtils.badRequest(request,response, Messages.getClientString("EventListenerResource.1")); //$NON-NLS-1$
			return;
		}
	
		// Both variables are declared outside the try so that the finally block can release the
		// JFS response, but only once a client and a response both exist.
		EventListenerJfsClient jfsClient = null;
		HttpResponse jfsResponse = null;
		try {
			// Acquire an access token
			final OAuthAccessToken accessToken =  acquireAccessToken(request,context);
			// A new client is built for each request from the consumer, the access token and the
			// root services for this request.
			jfsClient = new EventListenerJfsClient(getConsumer(request,context),accessToken, getRootServices(request),context);
			
			// first we need to find the eventlisteners storage area via the JFS ROOT.
			String storageAreaURL = jfsClient.getEventListenerStorageAreaURL();			
			
			// The body sent to JFS is serialized again from the parsed representation and encoded
			// as UTF-8, not forwarded byte for byte.
			StringEntity entity = new StringEntity(rep.toXmlString(),"UTF-8");
			jfsResponse = jfsClient.createResource(storageAreaURL,null,"application/rdf+xml",null,entity,null); //$NON-NLS-1$
			processRegisterListenerResponse(response, jfsResponse,jfsClient);
					
		} catch	(JfsHttpException e) {
			ErrorUtils.handleJfsHttpException(request,response,e);
		} catch (Exception e){
			ErrorUtils.handleUnknownException(request,response,e);
		} finally{
			// If token acquisition or client setup fails, jfsResponse stays null and nothing is
			// finalized; an IOException while finalizing goes through the same unknown-exception
			// handler.
			if (jfsClient != null && jfsResponse != null){
				try {
					jfsClient.finalizeResponse(jfsResponse);
				} catch (IOException e) {	
					ErrorUtils.handleUnknownException(request,response,e);
				}
			}
		}
		
		
		
		
	}

	@Override
	public void get(String relativeUri, HttpServletRequest request,
			HttpServletResponse response, IRestServiceContext context)
			throws TeamRepositoryException {
		// Either parameter is null when absent and is passed unchanged to the query.
		String eventSource = request.getParameter(QUERY_REQUEST_PARAMETER_EVENT_SOURCE);
		String eventType = request.getParameter(QUERY_REQUEST_PARAMETER_EVENT_TYPE); 
		 
		try{
			final OAuthAccessToken accessToken =  acquireAccessToken(request,context);
			EventListenerJfsClient jfsClient = new EventListenerJfsClient(getConsumer(request,context),accessToken, getRootServices(request),context);
			// The caller's If-Modified-Since header is forwarded to the JFS query and is null when
			// the request has none.
			List<EventListenerRegistrationRepresentation> listenerRegistrations = jfsClient.queryEventListenerRegistrations(eventSource, eventType,request.getHeader("If-Modified-Since")); //$NON-NLS-1$
			EventListenerRegistrationsRepresentation representation = new EventListenerRegistrationsRepresentation();
			// An empty result list becomes an empty array, so the caller still gets a 200 with an
			// empty registrations list.
			EventListenerRegistrationRepresentation [] reps = listenerRegistrations.toArray(new EventListenerRegistrationRepresentation[0]);
			representation.eventListenerRegistrations = reps;
			response.setStatus(HttpServletResponse.SC_OK);
			this.writeXmlResponse(response, representation.toXmlString(),  "application/rdf+xml"); //$NON-NLS-1$
		} catch	(JfsHttpException e) {
			ErrorUtils.handleJfsHttpException(request,response,e);
		} catch (Exception e){
			ErrorUtils.handleUnknownException(request,response,e);
		}
		
		
	}


	private boolean isValidRequest(
			EventListenerRegistrationRepresentation listenerRegistration, final HttpServletResponse response) {
		return true;
	}

	/**
	 * Turns a JFS create response into the servlet response: only status 201 counts as success,
	 * and every other code, including other 2xx codes, goes to ErrorUtils.handleJfsErrorResponse.
	 */
	private void processRegisterListenerResponse(HttpServletResponse response, HttpResponse jfsResponse,
			EventListenerJfsClient jfsClient)
			throws JfsHttpException {
		int sc = jfsResponse.getStatusLine().getStatusCode();
		if (sc == 201 ){	
			response.setStatus(HttpServletResponse.SC_CREATED);
			// The Date header carries the current server time in RFC 822 format.
			response.setHeader("Date", DateUtil.formatTimeRFC822(new Date())); //$NON-NLS-1$
			// Keeps only the last path segment of the JFS Location, e.g.
			// ".../storage/listeners/abc" gives "abc", then joins it to the front-side URL as
			// "<frontSideURL>/abc".
			String[] resourceSegments = jfsResponse.getFirstHeader("Location").getValue().split("/"); //$NON-NLS-1$ //$NON-NLS-2$
			String resourceName = resourceSegments[resourceSegments.length -1];
			String resourceLocation = new StringBuilder(String.valueOf(jfsClient.getEventListenerFrontSideURL())).append("/").append(resourceName).toString(); //$NON-NLS-1$
			response.setHeader("Location",resourceLocation); //$NON-NLS-1$
			// Last-Modified is copied only when JFS sent one.
			final Header lastModified = jfsResponse.getFirstHeader("Last-Modified"); //$NON-NLS-1$
			if (lastModified != null){
				response.setHeader("Last-Modified", lastModified.getValue()); //$NON-NLS-1$
			}
			
		} else {
			// JFS returned an error response.
			ErrorUtils.handleJfsErrorResponse(jfsResponse);
		}
	}
}
