/*
 * Stand-in for the repository server's OAuth 1.0a helpers (host code that can't be had): signs
 * requests with HMAC-SHA1 through the net.oauth library and reads the OAuth problems of answers.
 */
package com.ibm.team.jfs.app.oauth;

import com.ibm.team.jfs.app.http.JfsHttpException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.oauth.OAuth;
import net.oauth.OAuthAccessor;
import net.oauth.OAuthConsumer;
import net.oauth.OAuthException;
import net.oauth.OAuthMessage;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class OAuthHelper {

    /**
     * Adds the signed OAuth Authorization header; with addSecretAsParam the token secret travels
     * in the header too, for servers that check it themselves.
     */
    public static void addAuthorizationHeader(HttpRequest request, HttpHost host, OAuthConsumerProperties consumer,
            OAuthAccessToken token, boolean addSecretAsParam) throws IOException, URISyntaxException {
        OAuthAccessor accessor = new OAuthAccessor(new OAuthConsumer(null, consumer.consumerKey, consumer.consumerSecret, null));
        accessor.accessToken = token.token;
        accessor.tokenSecret = token.secret;
        String uri = request.getRequestLine().getUri();
        String url = uri.startsWith("http") ? uri : host.toURI() + uri;
        List<Map.Entry<String, String>> parameters = new ArrayList<Map.Entry<String, String>>();
        if (addSecretAsParam) {
            parameters.add(new OAuth.Parameter("oauth_token_secret", token.secret));
        }
        try {
            OAuthMessage message = accessor.newRequestMessage(request.getRequestLine().getMethod(), url, parameters);
            request.setHeader("Authorization", message.getAuthorizationHeader(null));
        } catch (OAuthException e) {
            throw new IOException(e);
        }
    }

    /** Raises the OAuth problem a 401 answer reports in its WWW-Authenticate header. */
    public static void checkResponseForOAuthErrors(HttpResponse response) throws JfsHttpException {
        if (response.getStatusLine().getStatusCode() != 401) {
            return;
        }
        for (Header header : response.getHeaders("WWW-Authenticate")) {
            String value = header.getValue();
            if (value.contains(OAuth.Problems.TOKEN_EXPIRED) || value.contains(OAuth.Problems.TOKEN_REJECTED)) {
                throw new OAuthInvalidOrExpiredTokenException(value);
            }
            if (value.contains(OAuth.Problems.CONSUMER_KEY_UNKNOWN) || value.contains(OAuth.Problems.CONSUMER_KEY_REJECTED)) {
                throw new OAuthInvalidConsumerKeyException(value);
            }
            if (value.contains(OAuth.Problems.SIGNATURE_INVALID)) {
                throw new OAuthInvalidSignatureException(value);
            }
        }
    }
}
