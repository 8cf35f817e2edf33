/*
 * Stand-in for the repository server's HTTP constants (host code that can't be had).
 */
package com.ibm.team.jfs.app.http.util;

public class HttpConstants {

    public enum HttpMethod {
        GET, HEAD, POST, PUT, DELETE
    }
}
