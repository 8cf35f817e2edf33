/*
 * Stand-in for the repository server's HTTP response cache (host code that can't be had): keeps
 * bodies by URI and ETag in a common cache.
 */
package com.ibm.team.jfs.app.http.cache;

import com.ibm.team.jfs.app.cache.CommonCache;

public class HttpCache implements IHttpCacheService {

    private final CommonCache cache;

    public HttpCache(CommonCache cache) {
        this.cache = cache;
    }

    public byte[] get(String uri, String etag) {
        return (byte[]) cache.get(uri + "#" + etag);
    }

    public void put(String uri, String etag, byte[] body) {
        cache.put(uri + "#" + etag, body);
    }
}
