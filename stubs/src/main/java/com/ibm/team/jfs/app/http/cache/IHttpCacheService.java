/*
 * Stand-in for the repository server's cache of HTTP responses (host code that can't be had).
 */
package com.ibm.team.jfs.app.http.cache;

public interface IHttpCacheService {

    /** The cached body of a GET of the URI with the ETag, or null. */
    byte[] get(String uri, String etag);

    void put(String uri, String etag, byte[] body);
}
