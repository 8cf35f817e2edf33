/*
 * Stand-in for the repository server's query services (host code that can't be had): runs the
 * queries over the current states in the item store and keeps each result for paging.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.QueryExpiredException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQueryPage;
import com.ibm.team.repository.common.query.ItemQuery;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class QueryService implements IQueryService, IServerQueryService {

    private static final int KEPT_RESULTS = 100;

    private final RepositoryItemService store;
    private final Map<UUID, Object[]> results = Collections.synchronizedMap(new LinkedHashMap<UUID, Object[]>() {
        private static final long serialVersionUID = 1L;

        protected boolean removeEldestEntry(Map.Entry<UUID, Object[]> eldest) {
            return size() > KEPT_RESULTS;
        }
    });

    public QueryService(RepositoryItemService store) {
        this.store = store;
    }

    private List<Object> run(IItemQuery query, Object[] parameters) {
        return ((ItemQuery) query).run(store.currentItems(), parameters, handle -> {
            try {
                return store.fetchItem(handle, null);
            } catch (TeamRepositoryException e) {
                return null;
            }
        });
    }

    private IQueryPage page(UUID token, List<Object> all, boolean data, int position, int pageSize) {
        int end = Math.min(all.size(), position + pageSize);
        final List<Object> rows = position < end ? all.subList(position, end) : Collections.emptyList();
        return data ? new DataPage(token, all.size(), rows, end) : new ItemPage(token, all.size(), rows, end);
    }

    private IQueryPage first(List<Object> all, boolean data, int pageSize) {
        UUID token = UUID.generate();
        results.put(token, new Object[] { all, Boolean.valueOf(data) });
        return page(token, all, data, 0, pageSize);
    }

    public IItemQueryPage queryItems(IItemQuery query, Object[] parameters, int pageSize) {
        return (IItemQueryPage) first(run(query, parameters), false, pageSize);
    }

    public IItemQueryPage queryItems(IItemQuery query, Object[] parameters, Integer pageSize) {
        return queryItems(query, parameters, pageSize.intValue());
    }

    public IItemQueryPage uncommittedQueryItems(IItemQuery query, Object[] parameters, int pageSize) {
        return queryItems(query, parameters, pageSize);
    }

    public IDataQueryPage queryData(IDataQuery query, Object[] parameters, int pageSize) {
        return (IDataQueryPage) first(run(query, parameters), true, pageSize);
    }

    @SuppressWarnings("unchecked")
    public IQueryPage fetchPage(UUID token, int position, int pageSize) throws TeamRepositoryException {
        Object[] result = results.get(token);
        if (result == null) {
            throw new QueryExpiredException("Query results expired: " + token);
        }
        return page(token, (List<Object>) result[0], ((Boolean) result[1]).booleanValue(), position, pageSize);
    }

    public IItemQueryResult queryItems(IItemQuery query, Object[] parameters) {
        final Iterator<Object> it = new ArrayList<Object>(run(query, parameters)).iterator();
        return new IItemQueryResult() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public IItemHandle nextHandle() {
                return (IItemHandle) it.next();
            }

            public IItemHandle[] toHandleArray() {
                List<IItemHandle> rest = new ArrayList<IItemHandle>();
                while (it.hasNext()) {
                    rest.add((IItemHandle) it.next());
                }
                return rest.toArray(new IItemHandle[rest.size()]);
            }

            public void close() {
            }
        };
    }

    public IDataQueryResult queryData(IDataQuery query, Object[] parameters) {
        final Iterator<Object> it = run(query, parameters).iterator();
        return new IDataQueryResult() {
            public boolean hasNext() {
                return it.hasNext();
            }

            public IDataRow nextDataRow() {
                return (IDataRow) it.next();
            }

            public void close() {
            }
        };
    }

    private abstract static class Page implements IQueryPage {
        final UUID token;
        final int resultSize;
        final List<Object> rows;
        final int next;

        Page(UUID token, int resultSize, List<Object> rows, int next) {
            this.token = token;
            this.resultSize = resultSize;
            this.rows = rows;
            this.next = next;
        }

        public int getResultSize() {
            return resultSize;
        }

        public int getSize() {
            return rows.size();
        }

        public boolean hasNext() {
            return next < resultSize;
        }

        public UUID getToken() {
            return token;
        }

        public int getNextStartPosition() {
            return next;
        }
    }

    private static class ItemPage extends Page implements IItemQueryPage {
        ItemPage(UUID token, int resultSize, List<Object> rows, int next) {
            super(token, resultSize, rows, next);
        }

        public List getItemHandles() {
            return rows;
        }

        public IItemHandle[] handlesAsArray() {
            return rows.toArray(new IItemHandle[rows.size()]);
        }
    }

    private static class DataPage extends Page implements IDataQueryPage {
        DataPage(UUID token, int resultSize, List<Object> rows, int next) {
            super(token, resultSize, rows, next);
        }

        public IDataRow getRow(int index) {
            return (IDataRow) rows.get(index);
        }
    }
}
