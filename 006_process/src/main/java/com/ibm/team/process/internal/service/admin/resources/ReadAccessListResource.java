/*
 * Answers GET requests for a project area's read access list with a representation that holds one
 * user URL per contributor on the list. isResource decides from the path segments whether a
 * request belongs here. doGet resolves the list handle, and then each contributor handle, through
 * the repository item service, and turns each contributor's user id into a URI through the
 * contributor service.
 */
package com.ibm.team.process.internal.service.admin.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.common.IReadAccessListHandle;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ReadAccessListRepresentation;
import com.ibm.team.process.internal.service.rest.IRestServiceContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Resource for getting the read access list
 *
 */
public class ReadAccessListResource extends AbstractProjectAreaResource {

    public static final String READ_ACCESS_LIST_SEGMENT = "read-access-list";          //$NON-NLS-1$
    
    /**
     * isResource requires exactly this many segments, which puts the resource name at index 2, the
     * last slot.
     */
    private final static int EXPECTED_SEGMENTS =
        3; // e.g: /admin-rest/com.ibm.team.process.internal.common.IProjectArea/projectAreaId/read-access-list

    @Override
    protected AbstractRepresentation doGet(String[] segments, IProjectArea projectArea,
            HttpServletRequest request, HttpServletResponse response,
            IRestServiceContext context) throws TeamRepositoryException {
        
        ReadAccessListRepresentation readAccessListRepresentation = new ReadAccessListRepresentation();
        
        // A project area with no read access list returns the representation with users never
        // assigned.
        IReadAccessListHandle readAccessListHandle = projectArea.getReadAccessList();        
        if (readAccessListHandle != null) {
            IReadAccessList readAccessList = (IReadAccessList) context.getPeerService(IRepositoryItemService.class).fetchItem(readAccessListHandle, IRepositoryItemService.COMPLETE);
            
            IContributorHandle[] contributorHandles = readAccessList.getContributors();
            // A null or empty contributor array likewise leaves users unassigned rather than set
            // to an empty array.
            if (contributorHandles != null && contributorHandles.length > 0) {
                ReadAccessListRepresentation.UserRepresentation[] readAccessListMembers = new ReadAccessListRepresentation.UserRepresentation[contributorHandles.length];
                // Slot i of the result holds the URL for contributorHandles[i], so list order is
                // kept; each member costs one complete fetch plus one URI lookup.
                for (int i=0; i < contributorHandles.length; i++) {
                    IContributor contributor = (IContributor) context.getPeerService(IRepositoryItemService.class).fetchItem(contributorHandles[i], IRepositoryItemService.COMPLETE);
                    
                    ReadAccessListRepresentation.UserRepresentation user = new ReadAccessListRepresentation.UserRepresentation();
                    user.url = context.getPeerService(IContributorService.class).getURIForUserId(contributor.getUserId());
                    readAccessListMembers[i] = user;
                }
                
                readAccessListRepresentation.users = readAccessListMembers;
            }
        }
        return readAccessListRepresentation;
    }

    /**
     * The count is checked before the name, so a short array never reaches index 2; for example
     * {type, id, read-access-list} matches, while a four-segment path ending in read-access-list
     * fails on the count.
     */
    public static boolean isResource(String[] uriSegments) {
        
        // Check count of segments
        if (uriSegments.length != EXPECTED_SEGMENTS) 
            return false;
       
        // Check last segment (which should be "read-access-list")
        if (!READ_ACCESS_LIST_SEGMENT.equals(uriSegments[2]))        
            return false;
        
        return true;
    }
}
