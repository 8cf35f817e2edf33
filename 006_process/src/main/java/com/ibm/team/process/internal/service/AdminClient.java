package com.ibm.team.process.internal.service;

import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.process.internal.service.jfs.utils.OAuthEnabledHttpClient;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.web.ProcessDefinitionFileService;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;

/**
 * Clustering Client
 * 
 *
 */
class AdminClient {

    // an OAuth-enabled HttpClient - used to send http jfs requests
    private OAuthEnabledHttpClient fHttpClient = null;

    protected IServiceContext fServiceContext;

    // the RootServices utility
    protected RootServicesUtil fRootServicesUtil = null;

    // the name of this application's StorageArea
    private static final String STORAGE_AREA_NAME = ProcessDefinitionFileService.class.getName();
    
    
    /**
     * Constructor.  
     * 
     * @param consumerProps - the oAuth consumer properties
     * @param accessToken - the oAuth access token
     * @param servicesUtil - the RootServicesUtil
     */
    public AdminClient(OAuthConsumerProperties consumerProps, OAuthAccessToken accessToken, 
            RootServicesUtil servicesUtil) throws TeamRepositoryException {
        
        // One HTTP client per instance, so every request from this object is signed with the same
        // consumer properties and access token.
        fHttpClient = new OAuthEnabledHttpClient(consumerProps, accessToken);
        fRootServicesUtil = servicesUtil;
    }
    
    /**
     * Deletes the given resource
     * 
     * @param resourceId - the id/name of the resource to be deleted
     * @return HttpResponse
     */
    public HttpResponse deleteResource(String resourceId) throws HttpException, IOException, URISyntaxException, JfsHttpException {
    	
        // The URL is the storage service root, then the storage area name, then the resource id.
        // For example,
        // "<storage>/com.ibm.team.process.internal.service.web.ProcessDefinitionFileService/abc"
        // for the id "abc". The id is appended as given, so a slash in it adds another path
        // segment.
        String storageAreaUrl = new StringBuilder()
                .append(fRootServicesUtil.getStorageService())
                .append("/").append(STORAGE_AREA_NAME).append("/").append(resourceId).toString();
        
        // construct an http delete request
        HttpDelete deleteRequest = new HttpDelete(storageAreaUrl);
        // If-Match "*" makes the delete conditional only on the resource existing, so the caller
        // needs no entity tag for a particular version.
        deleteRequest.addHeader("If-Match", "*"); //$NON-NLS-1$ //$NON-NLS-2$
        
        // the host of the request
        URI uri = new URI(storageAreaUrl);
        // The target host is taken from the same URL string. A URL without an explicit port yields
        // -1, and HttpHost then uses the scheme's default port.
        HttpHost httpHost = new HttpHost(uri.getHost(), uri.getPort(), uri.getScheme());

        // execute and return the DELETE request
        return fHttpClient.send(httpHost, deleteRequest, false);
    }
    
    /**
     * Finish handling this response and ensure resources are not leaked.
     * 
     * Each response should have this method called explicitly, to ensure health is maintained during this process
     * 
     * @param response - the response to be finalized
     */
    public void finalizeResponse(HttpResponse response)  throws IOException {
        // Every response returned by deleteResource has to pass through here, even when the body
        // is not read.
        fHttpClient.finalizeResponse(response);
    }
    
}
