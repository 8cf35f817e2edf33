/*
 * Stand-in for the repository server's outbound HTTP client (host code that can't be had). The
 * stand-in sends the request as it is: no sign-in service is rebuilt, so the provider's refusals
 * (401, 403) come back as provider statuses.
 */
package com.ibm.team.repository.service.oauth;

import com.ibm.team.repository.common.TeamRepositoryException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;

public interface IAuthenticatingClientService {

    enum ProviderStatus {
        OK, PROVIDER_REQUIRES_AUTH, PROVIDER_DENIED_AUTH
    }

    /** Sends as the current user. */
    IClientResponse sendWithResponse(HttpHost host, HttpRequest request, boolean followRedirects) throws TeamRepositoryException;

    /** Sends as this server. */
    IClientResponse sendAsApplicationWithResponse(HttpHost host, HttpRequest request) throws TeamRepositoryException;
}
