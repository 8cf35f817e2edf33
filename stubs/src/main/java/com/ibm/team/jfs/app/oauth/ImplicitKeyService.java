/*
 * Stand-in for the repository server's implicit OAuth key store (host code that can't be had):
 * makes a random key and secret per consumer name and a random token per consumer and user, and
 * keeps them for the server's life.
 */
package com.ibm.team.jfs.app.oauth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.oauth.OAuth;
import net.oauth.OAuthException;
import net.oauth.OAuthProblemException;

public class ImplicitKeyService implements IOAuthImplicitKeyService {

    private final Map<String, KeyAndSecret> consumers = new ConcurrentHashMap<String, KeyAndSecret>();
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

    public KeyAndSecret getKeyAndSecret(String consumerName, String userId) {
        return consumers.computeIfAbsent(consumerName,
                n -> new KeyAndSecret(java.util.UUID.randomUUID().toString(), java.util.UUID.randomUUID().toString()));
    }

    public String getAccessToken(String consumerKey, String userId) throws OAuthException {
        if (!consumers.values().stream().anyMatch(c -> c.key.equals(consumerKey))) {
            throw new OAuthProblemException(OAuth.Problems.CONSUMER_KEY_UNKNOWN);
        }
        return tokens.computeIfAbsent(consumerKey + "/" + userId, k -> java.util.UUID.randomUUID().toString());
    }
}
