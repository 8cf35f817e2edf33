/*
 * Stand-in for the repository server's change event service (host code that can't be had):
 * events are items in the store.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IChangeEventService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ChangeEventService implements IChangeEventService {

    private final RepositoryItemService store;

    public ChangeEventService(RepositoryItemService store) {
        this.store = store;
    }

    public void save(IChangeEvent event) throws TeamRepositoryException {
        store.saveItem(event);
    }

    public List findByQuery(List<String> categories, IItemHandle item, IContributorHandle author, IAuditableHandle processArea,
            boolean ascending, Timestamp until, Timestamp since, int maxResults) {
        List<IChangeEvent> found = new ArrayList<IChangeEvent>();
        for (IItem i : store.currentItems()) {
            if (!(i instanceof IChangeEvent)) {
                continue;
            }
            IChangeEvent e = (IChangeEvent) i;
            if ((categories == null || categories.contains(e.getCategory()))
                    && (item == null || (e.getItem() != null && e.getItem().sameItemId(item)))
                    && (author == null || (e.getAuthor() != null && e.getAuthor().sameItemId(author)))
                    && (processArea == null || (e.getProcessArea() != null && e.getProcessArea().sameItemId(processArea)))
                    && (until == null || !e.getTime().after(until)) && (since == null || !e.getTime().before(since))) {
                found.add(e);
            }
        }
        Comparator<IChangeEvent> byTime = Comparator.comparing(IChangeEvent::getTime);
        found.sort(ascending ? byTime : byTime.reversed());
        return found.size() > maxResults ? new ArrayList<IChangeEvent>(found.subList(0, maxResults)) : found;
    }
}
