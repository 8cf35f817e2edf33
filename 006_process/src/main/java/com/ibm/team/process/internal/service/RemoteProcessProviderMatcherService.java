/*
 * Decides whether a remote process provider fits a consumer by exact, case-sensitive string
 * equality of product ids and of versions.
 */
package com.ibm.team.process.internal.service;

import com.ibm.team.process.internal.common.service.IRemoteProcessProviderMatcherService;
import com.ibm.team.repository.service.AbstractService;

public class RemoteProcessProviderMatcherService extends AbstractService implements IRemoteProcessProviderMatcherService {

    @Override
    public boolean productTypeMatches(String consumerProductId, String providerProductId) {
        // A null provider id throws NullPointerException; a null consumer id gives false.
        return providerProductId.equals(consumerProductId);
    }
    
    public boolean versionMatches(String consumerVersion, String providerVersion) {
        return providerVersion.equals(consumerVersion);
    }
}
