package com.ibm.team.process.internal.common.service;

/** Whether a remote process provider's product and version suit a consumer. */
public interface IRemoteProcessProviderMatcherService {

	boolean productTypeMatches(String consumerProductId, String providerProductId);

	boolean versionMatches(String consumerVersion, String providerVersion);
}
