/*
 * Stand-in for the repository server's outbound HTTP client (host code that can't be had): sends
 * with Apache HttpClient as it is; 401 and 403 answers come back as provider statuses.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.oauth.IClientResponse;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class AuthenticatingClientService implements IAuthenticatingClientService {

    public IClientResponse sendWithResponse(HttpHost host, HttpRequest request, boolean followRedirects) throws TeamRepositoryException {
        return send(host, request, followRedirects);
    }

    public IClientResponse sendAsApplicationWithResponse(HttpHost host, HttpRequest request) throws TeamRepositoryException {
        return send(host, request, false);
    }

    private IClientResponse send(HttpHost host, HttpRequest request, boolean followRedirects) throws TeamRepositoryException {
        final CloseableHttpClient client = HttpClients.custom()
                .setDefaultRequestConfig(RequestConfig.custom().setRedirectsEnabled(followRedirects).build()).build();
        try {
            final HttpResponse response = client.execute(host, request);
            int status = response.getStatusLine().getStatusCode();
            final ProviderStatus providerStatus = status == 401 ? ProviderStatus.PROVIDER_REQUIRES_AUTH
                    : status == 403 ? ProviderStatus.PROVIDER_DENIED_AUTH : ProviderStatus.OK;
            return new IClientResponse() {
                public HttpResponse getResponse() {
                    return response;
                }

                public ProviderStatus getProviderStatus() {
                    return providerStatus;
                }

                public void close() throws IOException {
                    EntityUtils.consumeQuietly(response.getEntity());
                    client.close();
                }
            };
        } catch (IOException e) {
            throw new TeamRepositoryException(e);
        }
    }
}
