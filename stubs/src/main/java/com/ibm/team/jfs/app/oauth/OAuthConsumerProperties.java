/*
 * Stand-in for the repository server's OAuth consumer (host code that can't be had): a consumer
 * key and its secret.
 */
package com.ibm.team.jfs.app.oauth;

public class OAuthConsumerProperties {

    public final String consumerKey;
    public final String consumerSecret;

    public OAuthConsumerProperties(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
