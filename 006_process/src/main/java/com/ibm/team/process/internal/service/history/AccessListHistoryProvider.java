/*
 * Reports history for a project area's read access list under the single type "access-list".
 * getRelatedItems fetches the project area's access list in full and wraps it as one history item.
 * getChangesToState and getSpecificChangeToState then read the current and previous states of that
 * item and pass both contributor arrays to the inherited compareUsers, which builds the detail.
 * Input that is not a project area, or a state not holding an IReadAccessList, gives null or an
 * empty result instead of an error.
 */
package com.ibm.team.process.internal.service.history;

import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.process.service.history.AbstractHistoryProvider;
import com.ibm.team.process.service.history.AuditableHistoryItem;
import com.ibm.team.process.service.history.HistoryDetail;
import com.ibm.team.process.service.history.IHistoryItem;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Provides history information for project areas' read access lists.
 */
public class AccessListHistoryProvider extends AbstractHistoryProvider {
    
    public static final String  ACCESS_LIST_TYPE = "access-list"; //$NON-NLS-1$
    
    public Collection<String> supportedTypes() {
        return Arrays.asList(new String[] {ACCESS_LIST_TYPE});
    }

    public String getLabel(String type) {
        if (type.equals(ACCESS_LIST_TYPE))
            return Messages.getClientString("AccessListHistoryProvider.0"); //$NON-NLS-1$
        // Any type other than ACCESS_LIST_TYPE falls back to the generic unknown label.
        return Messages.getClientString("HistoryProvider.Unknown"); //$NON-NLS-1$
    }
    
    @Override
    public Collection<IHistoryItem> getRelatedItems(IProcessItem item) throws TeamRepositoryException {
        // A non-project-area item, or a project area with no read access list, has nothing to
        // track, so this returns null rather than an empty collection.
        if ((item instanceof IProjectArea) && (((IProjectArea) item).getReadAccessList() != null)) {
            IReadAccessList list = 
                (IReadAccessList) getItemService().fetchItem(((IProjectArea) item).getReadAccessList(), IRepositoryItemService.COMPLETE);
            return Collections.singleton(new AuditableHistoryItem(list, getItemService())); 
        }
        return null;
    }

    public Collection<HistoryDetail> getChangesToState(IHistoryItem currentState, IHistoryItem previousState) throws TeamRepositoryException {
        List<HistoryDetail> historyDetails = new ArrayList<HistoryDetail>();
        // Only states holding an IReadAccessList are compared; any other state gives an empty list
        // here, not null.
        if (!(currentState.getState() instanceof IReadAccessList)) 
            return historyDetails;
        IReadAccessList current = (IReadAccessList) getItem(currentState);
        IReadAccessList previous = (IReadAccessList) getItem(previousState);
        addDetail(computeAccessListChanges(current, previous), historyDetails);
        return historyDetails;
    }
    
    @Override
    public HistoryDetail getSpecificChangeToState(IHistoryItem currentState, IHistoryItem previousState, String type) throws TeamRepositoryException {
        if (!(currentState.getState() instanceof IReadAccessList)) 
            return null;
        IReadAccessList current = (IReadAccessList) getItem(currentState);
        IReadAccessList previous = (IReadAccessList) getItem(previousState);
        // Only ACCESS_LIST_TYPE is computed; any other requested type returns null.
        if (type.equals(ACCESS_LIST_TYPE))
            return computeAccessListChanges(current, previous);
        return null;
    }

    private HistoryDetail computeAccessListChanges(IReadAccessList current, IReadAccessList previous) {
        IContributorHandle[] currentUsers = current.getContributors();
        // previous is null when there is no earlier state, and compareUsers then receives null as
        // the previous users.
        IContributorHandle[] previousUsers = (previous == null) ? null : previous.getContributors();
        return compareUsers(currentUsers, previousUsers, ACCESS_LIST_TYPE, current.getProjectArea());    
    }
    
}
