package com.ibm.team.process.internal.service.jfs.utils;

import com.ibm.team.jfs.app.cache.CommonCache;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.cache.HttpCache;
import com.ibm.team.jfs.app.http.cache.IHttpCacheService;
import com.ibm.team.jfs.app.http.client.JazzHttpClient;
import com.ibm.team.jfs.app.http.client.JazzHttpClientParams;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

/**
 *  OAuth-enabled HTTP client used to send HTTP requests.
 */
public class OAuthEnabledHttpClient {
	
    /**
     * The cache and client are static, so every instance shares one HTTP client and one cache,
     * whatever its OAuth credentials.
     */
    private static IHttpCacheService fgHttpCache = new HttpCache(new CommonCache());

    private static final JazzHttpClient JAZZ_HTTP_CLIENT = new JazzHttpClient();
    
    static {
    	// Enable HTTP caching
    	JazzHttpClientParams.setHttpCachingEnabled(JAZZ_HTTP_CLIENT.getParams(), true);
    }
    
    /**
     * Both fields stay null with the no-argument constructor, and then requests are sent unsigned.
     */
    private OAuthConsumerProperties fConsumer = null;
    private OAuthAccessToken fAccessToken = null;
    
    /**
     * Constructor.
     */
    public OAuthEnabledHttpClient() {
    	
    }
    
    /**
     * Constructor.
     * 
     * Takes a {@link OAuthConsumerProperties} consumer and {@link OAuthAccessToken} to 
     * generate an OAuth Authorization header to send with requests from {@link #send(HttpHost, HttpRequest, boolean)}.
     * 
     * @param consumer The OAuth consumer
     * @param token The OAuth access token
     */
    public OAuthEnabledHttpClient(OAuthConsumerProperties consumer, OAuthAccessToken token) {
    	fConsumer = consumer;
    	fAccessToken = token;
    }


	/**
	 * Executes the HttpRequest and returns the HttpResponse. If the consumer and access token
	 * are non-null, then it will set the Authorization header on the request, using the 
	 * OAuth information.
	 * 
	 * @param host HTTP host
	 * @param request HTTP request
	 * @param addSecretAsParam Whether to add the secret as a parameter
	 * @return HTTP response
	 * 
	 * @throws HttpException
	 * @throws IOException
	 * @throws URISyntaxException
	 * @throws JfsHttpException 
	 */
	public HttpResponse send(HttpHost host, HttpRequest request, boolean addSecretAsParam) throws HttpException, IOException, URISyntaxException, JfsHttpException {
		// The Authorization header is added only when the request, the consumer and the token are
		// all non-null. Otherwise the request goes out unchanged.
		if (request != null && fAccessToken != null && fConsumer != null) {
			OAuthHelper.addAuthorizationHeader(request, host, fConsumer, fAccessToken, addSecretAsParam);
		}
		HttpResponse response = getJazzHttpClient().execute(host, request);
		// Runs after execute, so OAuth failures in the response are raised to the caller instead
		// of the response being returned.
		OAuthHelper.checkResponseForOAuthErrors(response);
		return response;
	}
	
	
    /**
     * Finalizes the HTTP response.
     * 
     * @param response HTTP response
     * @throws IOException
     */
    public void finalizeResponse(HttpResponse response) throws IOException {
    	// Call this when finished with a response from send.
    	HttpResponseUtil.finalize(response);
    }
	
	/**
	 * Returns the HTTP Cache service.
	 * 
	 * @return HTTP cache service
	 */
	public IHttpCacheService getHttpCacheService() {
		return fgHttpCache;
	}
	
	/**
	 * Returns the JazzHttpClient
	 * @return {@link JazzHttpClient}
	 */
	private static JazzHttpClient getJazzHttpClient() {
		return JAZZ_HTTP_CLIENT;
	}
	
}
