/*
 * Stand-in for the SCM server's RestServiceUtil (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.internal.rest.dto.ContributorDTO;

/** Builds the DTOs of the SCM REST services. */
public class RestServiceUtil {

    private RestServiceUtil() {
    }

    public static ContributorDTO createContributorDTO(IRepositoryItemService itemService, IContributorHandle contributor) throws TeamRepositoryException {
        IContributor c = (IContributor) itemService.fetchItem(contributor, IRepositoryItemService.COMPLETE);
        ContributorDTO dto = new ContributorDTO();
        dto.setItemId(c.getItemId().getUuidValue());
        dto.setUserId(c.getUserId());
        dto.setName(c.getName());
        return dto;
    }
}
