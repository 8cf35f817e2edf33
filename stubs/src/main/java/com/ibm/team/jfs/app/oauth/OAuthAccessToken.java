/*
 * Stand-in for the repository server's OAuth access token (host code that can't be had): a token
 * and the secret it is signed with.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthAccessToken {

    public final String token;
    public final String secret;

    public OAuthAccessToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
