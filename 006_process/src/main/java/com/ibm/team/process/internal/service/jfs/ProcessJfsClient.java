package com.ibm.team.process.internal.service.jfs;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.process.internal.service.jfs.utils.ServiceLogger;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import java.net.URLEncoder;

/**
 * Clustering Client
 * 
 *
 */
public class ProcessJfsClient {

    // the logger
    protected static final ServiceLogger logger = new ServiceLogger(LogFactory.getLog(ProcessJfsClient.class));

    // an OAuth-enabled HttpClient - used to send http jfs requests
    private OAuthEnabledHttpClient fHttpClient = null;

    protected IServiceContext fServiceContext;

    // the RootServices utility
    protected RootServicesUtil fRootServicesUtil = null;

    
    /**
     * Constructor.  
     * 
     * @param consumerProps - the oAuth consumer properties
     * @param accessToken - the oAuth access token
     * @param servicesUtil - the RootServicesUtil
     * @param serviceContext - the service context
     */
    public ProcessJfsClient(OAuthConsumerProperties consumerProps, OAuthAccessToken accessToken, 
            RootServicesUtil servicesUtil, IServiceContext serviceContext) throws TeamRepositoryException {
        
        // All requests from this client share one OAuth-enabled HTTP client and one access token.
        fHttpClient = new OAuthEnabledHttpClient(consumerProps, accessToken);
        fRootServicesUtil = servicesUtil;
        fServiceContext = serviceContext;
    }
    
    /**
     * Creates a resource with the given location, name, contentType, secirity context, and content. 
     * 
     * @param location - the location in which to create the resource.
     * @param name - name of the resource to be created. Can be null if location itself includes the name. 
     * @param contentType - the content type of the resource.
     * @param securityContext - the jfs security context in which the resource will be created
     * @param entity - the http entity (e.g., an InputStreamEntity or a StringEntity)
     * @param headers - the http headers to add to the request
     * @return HttpResponse
     */
    public HttpResponse createResource(String location, String name, String contentType, String securityContext, HttpEntity entity, List<Header> headers) throws URISyntaxException, HttpException, IOException, JfsHttpException {
        
        // location, contentType and entity are required. name, securityContext and headers may be
        // null or empty, and are then skipped.
        if (location == null) {
            throw new IllegalArgumentException("Argument location must not be null");
        }
        
        if (contentType == null) {
            throw new IllegalArgumentException("Argument contentType must not be null");
        }
        
        if (entity == null) {
            throw new IllegalArgumentException("Argument entity must not be null");
        }
    
        
        // The location is parsed before any header is built, so a malformed URL fails with
        // URISyntaxException and nothing is sent.
        URI uri = new URI(location);
        
        HttpPost httpPost = new HttpPost(location);

        // An empty name is treated like null, so no Name header is sent. This fits a location that
        // already includes the name.
        if ( (name != null) && (name.length() > 0)) {
        	// A CR or LF inside a header value would end the header line and start a new one, so
        	// such names are rejected.
        	if (name.contains("\r") || name.contains("\n")) {
        		throw new IllegalArgumentException("Argument name cannot contain new lines or carriage returns.");
        	}
            httpPost.addHeader("Name", name); //$NON-NLS-1$
        }
    
        httpPost.addHeader("Content-Type", contentType); //$NON-NLS-1$

        // The same rule as for name: an empty context sends no header, and CR or LF is rejected.
        if (securityContext != null && securityContext.length() > 0) {
        	if (securityContext.contains("\r") || securityContext.contains("\n")) {
        		throw new IllegalArgumentException("Argument securityContext cannot contain new lines or carriage returns.");
        	}
            httpPost.addHeader("X-Jazz-Owning-Context", securityContext); //$NON-NLS-1$
        }
                
        // add any client-specified headers
        if (headers != null) {
            // Caller headers are added after the fixed ones. addHeader appends, so a repeated name
            // such as Content-Type is sent twice rather than replaced.
            for (Header header: headers) {
                httpPost.addHeader(header);
            }
        }
    
        // The entity is sent as given. A stream entity can be consumed only once, so this request
        // cannot be replayed with it.
        httpPost.setEntity(entity);
        
        // the host of the request
        HttpHost httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

        // execute and return the POST request
        return fHttpClient.send(httpHost, httpPost, false);
    }
       
    
    /** 
     * Gets or heads (gets without content) the given resource at the given location
     * 
     * @param location - the location of the resource
     * @param acceptHeaderValue - the "accept" http header value
     * @param headers - a list of client-specified headers to add to the GET or HEAD request, or null 
     * @param resultType - the desired type of result, either GET, or HEAD
     * @return HttpResponse
     * @throws URISyntaxException 
     * @throws IOException 
     * @throws HttpException 
     * @throws JfsHttpException 
     */
    public HttpResponse getOrHeadResource(String location, String acceptHeaderValue, List<Header> headers, HttpConstants.HttpMethod resultType) throws URISyntaxException, HttpException, IOException, JfsHttpException {
        
        URI uri = null;
        HttpRequest request = null;
        
        if (location == null) {
            throw new IllegalArgumentException("Argument location must not be null");
        }
            
        uri = new URI(location);
        
        // Only GET and HEAD are accepted. Any other method, including null, throws before a
        // request is built.
        if (resultType == HttpConstants.HttpMethod.GET) {
            request = new HttpGet(uri);
        } else if (resultType == HttpConstants.HttpMethod.HEAD) {
            request = new HttpHead(uri);
        } else {
            throw new IllegalArgumentException("Argument method must be either GET or HEAD");
        }
        
        // A null Accept value leaves the header out.
        if (acceptHeaderValue != null) {
            request.addHeader("Accept", acceptHeaderValue); //$NON-NLS-1$
        }
        
        // add any client-specified headers
        if (headers != null) {
            // Client headers are appended after Accept and do not replace it.
            for (Header header: headers) {
                request.addHeader(header);
            }
        }

        // the host of the request
        HttpHost httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());
        
        // The caller owns the returned response and must pass it to finalizeResponse.
        return fHttpClient.send(httpHost, request, false);
    }
    
    /**
     * Runs a SPARQL query at the storage server's query service (the root services' jfs:query
     * entry): the query, a result limit when maxResults is not negative, and the DESCRIBE depth go
     * as URL parameters; a null accept value asks for RDF/XML.
     */
    public HttpResponse runSparqlQuery(String query, int maxResults, String acceptHeaderValue, List<Header> headers, HttpConstants.HttpMethod resultType, int describeDepth) throws URISyntaxException, HttpException, IOException, JfsHttpException {
        String queryService = fRootServicesUtil.getService("http://jazz.net/xmlns/prod/jazz/jfs/1.0/", "query"); //$NON-NLS-1$ //$NON-NLS-2$
        if (queryService == null) {
            throw new IllegalArgumentException("The root services name no query service"); //$NON-NLS-1$
        }
        StringBuilder location = new StringBuilder(queryService);
        location.append(queryService.indexOf('?') < 0 ? '?' : '&').append("query=").append(URLEncoder.encode(query, "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
        if (maxResults >= 0) {
            location.append("&limit=").append(maxResults); //$NON-NLS-1$
        }
        location.append("&describeDepth=").append(describeDepth); //$NON-NLS-1$
        return getOrHeadResource(location.toString(), acceptHeaderValue != null ? acceptHeaderValue : "application/rdf+xml", headers, resultType); //$NON-NLS-1$
    }

    /**
     * Finish handling this response and ensure resources are not leaked.
     * 
     * Each response should have this method called explicitly, to ensure health is maintained during this process
     * 
     * @param response - the response to be finalized
     */
    public void finalizeResponse(HttpResponse response)  throws IOException {
        fHttpClient.finalizeResponse(response);
    }
    
    
    /**
     * Deletes the given resource
     * 
     * @param url - the url of the resource to be deleted
     * @return HttpResponse
     */
    public HttpResponse deleteResource(String url) throws HttpException, IOException, URISyntaxException, JfsHttpException {
        
        // construct an http delete request
        HttpDelete deleteRequest = new HttpDelete(url);
        // If-Match "*" requires only that the resource exists, not any particular version.
        deleteRequest.addHeader("If-Match", "*"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // the host of the request
        URI uri = new URI(url);
        HttpHost httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

        // execute and return the DELETE request
        return fHttpClient.send(httpHost, deleteRequest, false);
    }
    
    /**
     * Determines if the given resource exists
     * 
     * @param url - the url of the resource
     * @return boolean
     * @throws URISyntaxException
     * @throws IOException
     * @throws HttpException 
     * @throws JfsHttpException 
     * @throws TeamRepositoryException 
     */
    public boolean exists(String url) throws HttpException, IOException, URISyntaxException, JfsHttpException, TeamRepositoryException {
        HttpResponse response = getOrHeadResource(url, "*/*", null, HttpConstants.HttpMethod.HEAD); //$NON-NLS-1$

        // The status is read before the try block. An exception thrown while sending therefore
        // leaves no response to finalize.
        int status = response.getStatusLine().getStatusCode();
        
        // 200 means the resource exists, and 404 or 410 means it does not. Any other status, such
        // as 401 or 500, is reported as an error and is not treated as absent.
        try {
            if (status == HttpStatus.SC_OK) {
                return true;
            } else if (status == HttpStatus.SC_NOT_FOUND || status == HttpStatus.SC_GONE) {
                return false;
            } else {
               // this is a possibly-valid response code, but we don't know what it means in this case
               throw new TeamRepositoryException(response.getStatusLine().getReasonPhrase());
            }
        } finally {
            // The response is finalized on every path, including the thrown exception.
            finalizeResponse(response);
        }
    }
    
    
}
