/*
 * Stand-in for the repository server's HTTP client (host code that can't be had): Apache
 * HttpClient with the client's settings.
 */
package com.ibm.team.jfs.app.http.client;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class JazzHttpClient {

    private final JazzHttpClientParams params = new JazzHttpClientParams();
    private final CloseableHttpClient client = HttpClients.createSystem();

    public JazzHttpClientParams getParams() {
        return params;
    }

    public HttpResponse execute(HttpHost host, HttpRequest request) throws IOException {
        return client.execute(host, request);
    }
}
