/*
 * Stand-in for the SCM server's GenericRestSearchOperation (host code that can't be had).
 */
package com.ibm.team.scm.service.internal.rest.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.SearchCriteria;

/** A search of SCM items for the REST services: the items of one type that pass the criteria, newest first (oldest first when the criteria say so), at most the maximum (none: all), and the modification times of the first and last. */
public abstract class GenericRestSearchOperation {

    public static class SearchResults {
        public List<IItem> matchingItems = new ArrayList<>();
        public Long firstTimestamp;
        public Long lastTimestamp;
    }

    protected final AbstractService service;
    protected final Locale locale;
    protected final SearchCriteria criteria;
    private final int maxResults;

    protected GenericRestSearchOperation(AbstractService service, Locale locale, Object criteria, int maxResults) {
        this.service = service;
        this.locale = locale;
        this.criteria = (SearchCriteria) criteria;
        this.maxResults = maxResults;
    }

    protected abstract IItemType itemType();

    protected abstract boolean matches(IItem item) throws TeamRepositoryException;

    public SearchResults getMatches() throws TeamRepositoryException {
        List<IItemHandle> handles = service.getService(IScmQueryService.class).findItems(itemType());
        IItem[] items = service.getService(IRepositoryItemService.class).fetchItems(handles.toArray(new IItemHandle[handles.size()]),
                IRepositoryItemService.COMPLETE);
        List<IItem> found = new ArrayList<>();
        for (IItem item : items) {
            if (item != null && criteria.dateMatches(modified(item)) && matches(item)) {
                found.add(item);
            }
        }
        Comparator<IItem> newestFirst = Comparator.comparing(GenericRestSearchOperation::modified, Comparator.nullsLast(Comparator.reverseOrder()));
        found.sort(criteria.isOldestFirst() ? newestFirst.reversed() : newestFirst);
        SearchResults results = new SearchResults();
        results.matchingItems = maxResults > 0 && found.size() > maxResults ? new ArrayList<>(found.subList(0, maxResults)) : found;
        if (!results.matchingItems.isEmpty()) {
            results.firstTimestamp = time(results.matchingItems.get(0));
            results.lastTimestamp = time(results.matchingItems.get(results.matchingItems.size() - 1));
        }
        return results;
    }

    static Date modified(IItem item) {
        return item instanceof IAuditable ? ((IAuditable) item).modified() : null;
    }

    private static Long time(IItem item) {
        Date d = modified(item);
        return d == null ? null : d.getTime();
    }
}
