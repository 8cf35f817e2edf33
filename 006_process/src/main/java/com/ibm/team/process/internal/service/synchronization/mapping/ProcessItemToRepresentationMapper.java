/*
 * Supplies the URL hooks of the item-to-representation mapper. A contributor handle becomes its
 * URI through the peer contributor service. Item URL lookup always throws
 * UnsupportedOperationException with a localized client message, so any mapping path that reaches
 * it fails.
 */
package com.ibm.team.process.internal.service.synchronization.mapping;

import com.ibm.team.process.common.IProcessItemHandle;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;

public class ProcessItemToRepresentationMapper extends
                AbstractProcessItemToRepresentationMapper {

    protected String getItemURL(IProcessItemHandle processItemHandle,
                    IServiceContext context) throws TeamRepositoryException {
        throw new UnsupportedOperationException(Messages.getClientString("ProcessItemToRepresentationMapper.0"));
    }

    protected String getUserUrl(IContributorHandle contributorHandle,
                    IServiceContext context) throws TeamRepositoryException {
        // The contributor service is looked up from the context on every call, never cached.
        IContributorService contributorService = (IContributorService)context.getPeerService(IContributorService.class);
        return contributorService.getURIForContributor(contributorHandle);
    }
}
