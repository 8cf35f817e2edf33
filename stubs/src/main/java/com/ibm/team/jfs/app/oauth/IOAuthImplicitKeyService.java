/*
 * Stand-in for the repository server's implicit OAuth keys (host code that can't be had): the
 * server's own consumer key for a component, and an access token for a user under it.
 */
package com.ibm.team.jfs.app.oauth;

import net.oauth.OAuthException;

public interface IOAuthImplicitKeyService {

    class KeyAndSecret {
        public final String key;
        public final String secret;

        public KeyAndSecret(String key, String secret) {
            this.key = key;
            this.secret = secret;
        }
    }

    KeyAndSecret getKeyAndSecret(String consumerName, String userId) throws OAuthException;

    String getAccessToken(String consumerKey, String userId) throws OAuthException;
}
