/*
 * Accepts POSTed event notifications and fans them out to registered listeners. post parses the
 * XML body and answers 400 when parsing fails or when sourceUrl or url is blank. It then uses an
 * OAuth access token to ask the event listener service for registrations that match both values.
 * Each registration gets the notification, carrying that registration's custom data, as UTF-8 XML
 * posted to its eventHandler through a client from getHttpClient. A failure for one listener is
 * logged and the others still run. Errors while getting the token or querying go to ErrorUtils.
 */
package com.ibm.team.process.internal.service.events.resources;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.process.internal.common.rest.representations.event.EventListenerRegistrationRepresentation;
import com.ibm.team.process.internal.common.rest.representations.event.EventNotificationRepresentation;
import com.ibm.team.process.internal.service.jfs.BaseJfsResource;
import com.ibm.team.process.internal.service.jfs.EventListenerJfsClient;
import com.ibm.team.process.internal.service.jfs.utils.ErrorUtils;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.transport.client.InterruptableSocketFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Element;

public class EventsResource extends BaseJfsResource {

    /**
     * Only the single-segment path "events" maps to this resource.
     */
    public static final int EXPECTED_SEGMENT_LENGTH_EVENTS = 1;

    @Override
    public void post(String relativeUri, HttpServletRequest request, HttpServletResponse response,
            IServiceContext context) throws TeamRepositoryException {

        EventNotificationRepresentation eventNotificationRepresentation = new EventNotificationRepresentation();
        try {
            // Any failure reading or parsing the body ends the request with 400 and a localized
            // client message before any other work.
            Element element = getXmlDocument(request.getInputStream()).getDocumentElement();
            eventNotificationRepresentation.fromXml(element);
        } catch (Exception e) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("EventsResource.0"));
            return;
        }

        // A whitespace-only value counts as missing; the warning goes to the server log, and a
        // message under the same key from the client bundle goes into the response.
        if (eventNotificationRepresentation.sourceUrl == null ||  eventNotificationRepresentation.sourceUrl.trim().length() == 0) {
            context.getLog().warn(Messages.getServerString("EventsResource.1"));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("EventsResource.1"));
            return;
        }

        if (eventNotificationRepresentation.url == null ||  eventNotificationRepresentation.url.trim().length() == 0) {
            context.getLog().warn(Messages.getServerString("EventsResource.2"));
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            writePlainTextResponse(response, Messages.getClientString("EventsResource.2"));
            return;
        }

        try {
            OAuthAccessToken accessToken = acquireAccessToken(request, context);


            EventListenerJfsClient eventListenerServiceClient = new EventListenerJfsClient(getConsumer(request, context), accessToken, getRootServices(request), context);

            List<EventListenerRegistrationRepresentation> eventListenerRegistrations =
                    eventListenerServiceClient.queryEventListenerRegistrations(eventNotificationRepresentation.sourceUrl, eventNotificationRepresentation.url, null);
            EventListenerRegistrationRepresentation listenerRegistration = null;
            Iterator <EventListenerRegistrationRepresentation> eventListenerRegistrationsItr = eventListenerRegistrations.iterator();
            while (eventListenerRegistrationsItr.hasNext()) {
                listenerRegistration = eventListenerRegistrationsItr.next();
                // One notification object is reused for all listeners, so custom is overwritten
                // before each serialisation and each listener receives its own registration's
                // value.
                eventNotificationRepresentation.custom = listenerRegistration.custom;

                try {
                    //  post the notification to the event listener

                    byte[] rep = eventNotificationRepresentation.toXmlString().getBytes(HttpUtil.CharsetEncoding.UTF8.toString());

                    RequestEntity requestEntity = new ByteArrayRequestEntity(rep, HttpUtil.MediaType.XML.toString());
                    // A malformed eventHandler throws here and is caught below, so only that
                    // listener is skipped. Only the URL's path goes into PostMethod; scheme, host
                    // and port come from the client's host configuration.
                    URL url = new URL(listenerRegistration.eventHandler);
                    HttpClient client = getHttpClient(url);
                    PostMethod postMethod = new PostMethod(url.getPath());
                    postMethod.addRequestHeader("Content-Type", HttpUtil.contentTypeHeader(HttpUtil.MediaType.XML.toString(), HttpUtil.CharsetEncoding.UTF8.toString()));
                    postMethod.setRequestEntity(requestEntity);
                    try {
                        // The listener's response status is not examined; only an exception counts
                        // as a failure.
                        client.executeMethod(postMethod);
                    } finally {
                        // A new client is built per listener, so its connection is released and
                        // all idle connections are closed here, whether or not the post succeeded.
                        postMethod.releaseConnection();
                        client.getHttpConnectionManager().closeIdleConnections(0);
                    }
                } catch (Exception e) {
                    // record the error but continue processing the other listeners
                    context.getLog().error(NLS.bind(Messages.getServerString("EventsResource.3"), listenerRegistration.eventHandler), e);
                }
            }

            // 200 is returned even when some listeners failed, since those failures were only
            // logged; no body is written.
            response.setStatus(HttpServletResponse.SC_OK);

        } catch (JfsHttpException e) {
            ErrorUtils.handleJfsHttpException(request, response, e);
        } catch (Exception e) {
            ErrorUtils.handleUnknownException(request, response, e);
        }
    }

    public static boolean isResource(String[] segments) {
        if (segments.length == EXPECTED_SEGMENT_LENGTH_EVENTS && "events".equals(segments[0])) {
            return true;
        } else {
            return false;
        }
    }

    private HttpClient getHttpClient(URL url) throws MalformedURLException{
        HttpClient client = new HttpClient();
        Protocol protocol = null;
        int defaultPort = url.getDefaultPort();
        if ("https".equals(url.getProtocol())) {
            ProtocolSocketFactory socketFactory = new SSLProtocolSocketFactory();
            protocol = new Protocol("https", socketFactory, defaultPort);
        }  else {
            // Any scheme other than https is treated as plain http.
            protocol = new Protocol("http", new InterruptableSocketFactory(), defaultPort);
        }
         client.getHostConfiguration().setHost(url.getHost(),  url.getPort() == -1 ?  defaultPort : url.getPort() , protocol);
        return client;
    }
}
