/*
 * Stand-in for the repository server's response of an outbound request (host code that can't be had).
 */
package com.ibm.team.repository.service.oauth;

import java.io.IOException;

import org.apache.http.HttpResponse;

public interface IClientResponse {

    HttpResponse getResponse();

    IAuthenticatingClientService.ProviderStatus getProviderStatus();

    void close() throws IOException;
}
