/*
 * Supplies the lookup hooks of the representation-to-item mapper. A contributor URL is resolved
 * back to a contributor handle through the peer contributor service. Resolving an item handle from
 * a URL and recording a URL-to-item mapping both throw UnsupportedOperationException with a
 * localized client message.
 */
package com.ibm.team.process.internal.service.synchronization.mapping;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;

public class RepresentationToProcessItemMapper extends
                AbstractRepresentationToProcessItemMapper {

    protected IContributorHandle getContributorHandle(String contributorURL,
                    IServiceContext context) throws TeamRepositoryException {
        IContributorService contributorService = (IContributorService)context.getPeerService(IContributorService.class);
        // Mirrors getURIForContributor in the item-to-representation mapper, turning a contributor
        // URI back into its handle.
        return contributorService.getContributorForURI(contributorURL);
    }

    protected IItemHandle getItemHandleForURL(String url,
                    IServiceContext context) throws TeamRepositoryException {
        throw new UnsupportedOperationException(Messages.getClientString("RepresentationToProcessItemMapper.0"));
    }

    /**
     * Any caller that reaches this hook, for any URL, item or ETag, fails with an unchecked
     * exception.
     */
    protected void registerOrUpdateMapping(String url, IProcessItem mappedItem,
                    String eTag, IServiceContext context)
                    throws TeamRepositoryException {
        throw new UnsupportedOperationException(Messages.getClientString("RepresentationToProcessItemMapper.1"));
    }
}
