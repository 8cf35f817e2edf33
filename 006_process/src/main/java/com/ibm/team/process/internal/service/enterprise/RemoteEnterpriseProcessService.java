/*
 * REST service for remote enterprise process requests: the URI is split on slashes and handed to
 * ProviderCacheResource.isResource; a match gets a fresh ProviderCacheResource and any other URI
 * gets null.
 */
package com.ibm.team.process.internal.service.enterprise;

import com.ibm.team.process.internal.service.enterprise.resources.ProviderCacheResource;
import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;

public class RemoteEnterpriseProcessService extends AbstractProcessRestService {
	public static final String REMOTE_ENTERPRISE_PROCESS_SERVICE_ALIAS = "remote-enterprise-process"; //$NON-NLS-1$

    @Override
	protected AbstractResource mapUriToResource(String uri) {
		String[] uriParts = uri.split("/"); //$NON-NLS-1$
		if (ProviderCacheResource.isResource(uriParts)) {
			return new ProviderCacheResource();
		}
		return null;
    }
}
