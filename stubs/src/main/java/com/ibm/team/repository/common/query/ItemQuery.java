/*
 * Stand-in for the repository server's query implementation (host code that can't be had): keeps
 * the filter, order, selection and limit, and runs them over the items an in-memory store hands in.
 */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.common.query.ast.InputArg;
import com.ibm.team.repository.common.query.ast.Predicate;
import com.ibm.team.repository.common.query.ast.QueryField;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

/**
 * Records the filter, orderings, selection, distinct flag and limit, and applies them only when
 * run is handed a collection of items, with no server query involved. run keeps the items of the
 * model's interface and expands each into one row per element of the selected fields' multi-valued
 * parent. It filters those rows, then sorts once per ordering from the last to the first, so the
 * stable sort leaves the first ordering dominant. Item queries always drop repeated handles,
 * because their results go through a LinkedHashSet; data rows are deduplicated only after
 * distinct. The limit is applied last, and the default of -1 means none. Each new argument takes
 * the next position in the args array.
 */
public class ItemQuery implements IDataQuery {

    private final IItemQueryModel model;
    private Predicate filter;
    private final List<Object[]> order = new ArrayList<Object[]>(); // {field, ascending, locale}
    private final List<QueryField> selected = new ArrayList<QueryField>();
    private boolean distinct;
    private int limit = -1;
    private int argCount;

    public ItemQuery(IItemQueryModel model) {
        this.model = model;
    }

    public IItemQuery filter(IPredicate predicate) {
        this.filter = (Predicate) predicate;
        return this;
    }

    public IItemQuery distinct() {
        distinct = true;
        return this;
    }

    public IItemQuery orderByAsc(QueryField field) {
        order.add(new Object[] { field, Boolean.TRUE, Boolean.FALSE });
        return this;
    }

    public IItemQuery orderByAscUsingLocale(QueryField field) {
        order.add(new Object[] { field, Boolean.TRUE, Boolean.TRUE });
        return this;
    }

    public IItemQuery orderByDsc(QueryField field) {
        order.add(new Object[] { field, Boolean.FALSE, Boolean.FALSE });
        return this;
    }

    public IItemQuery setResultLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public IDataQuery select(QueryField... fields) {
        selected.addAll(Arrays.asList(fields));
        return this;
    }

    public IStringInputArg newStringArg() {
        return new InputArg(argCount++);
    }

    public IUUID newUUIDArg() {
        return new InputArg(argCount++);
    }

    public IItemHandleInputArg newItemHandleArg() {
        return new InputArg(argCount++);
    }

    public IDateTimeInputArg newDateTimeArg() {
        return new InputArg(argCount++);
    }

    public boolean isDataQuery() {
        return !selected.isEmpty();
    }

    /**
     * Runs the query over the given items: the item handles that match (item queries), or one row
     * of the selected values per match (data queries; a selected field under a multi-valued
     * reference gives one row per referenced element).
     */
    public List<Object> run(Collection<? extends IItem> items, Object[] args, Function<IItemHandle, IItem> resolver) {
        Class<?> type = model.getItemClass();
        QueryField join = selected.isEmpty() ? null : selected.get(0).getParent();
        if (join != null && join.getParent() == null) {
            join = null;
        }
        List<QueryField.Row> rows = new ArrayList<QueryField.Row>();
        for (IItem item : items) {
            if (!type.isInstance(item)) {
                continue;
            }
            QueryField.Row itemRow = new QueryField.Row(item, args, resolver, null);
            List<QueryField.Row> candidates = new ArrayList<QueryField.Row>();
            if (join == null) {
                candidates.add(itemRow);
            } else {
                for (Object element : join.values(itemRow)) {
                    candidates.add(new QueryField.Row(item, args, resolver, Collections.singletonMap(join.getPath(), element)));
                }
            }
            for (QueryField.Row row : candidates) {
                if (filter == null || filter.test(row)) {
                    rows.add(row);
                }
            }
        }
        for (int i = order.size() - 1; i >= 0; i--) {
            final QueryField field = (QueryField) order.get(i)[0];
            final boolean locale = ((Boolean) order.get(i)[2]).booleanValue();
            Comparator<QueryField.Row> c = Comparator.comparing(row -> sortKey(field, row), (a, b) -> compare(a, b, locale));
            Collections.sort(rows, ((Boolean) order.get(i)[1]).booleanValue() ? c : c.reversed());
        }
        Collection<Object> result = distinct || selected.isEmpty() ? new LinkedHashSet<Object>() : new ArrayList<Object>();
        for (QueryField.Row row : rows) {
            if (selected.isEmpty()) {
                result.add(((IItem) row.item).getItemHandle());
            } else {
                Object[] values = new Object[selected.size()];
                for (int i = 0; i < values.length; i++) {
                    List<Object> v = selected.get(i).values(row);
                    values[i] = v.isEmpty() ? null : v.get(0);
                }
                result.add(new DataRow(values));
            }
        }
        List<Object> list = new ArrayList<Object>(result);
        return limit >= 0 && list.size() > limit ? list.subList(0, limit) : list;
    }

    private static Object sortKey(QueryField field, QueryField.Row row) {
        List<Object> v = field.values(row);
        return v.isEmpty() ? null : v.get(0);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b, boolean locale) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof IItemHandle) {
            return ((IItemHandle) a).getItemId().getUuidValue().compareTo(((IItemHandle) b).getItemId().getUuidValue());
        }
        if (a instanceof String && locale) {
            return Collator.getInstance().compare(a, b);
        }
        return ((Comparable) a).compareTo(b);
    }

    /** One row of a data query. */
    static class DataRow implements IDataRow {
        private final Object[] values;

        DataRow(Object[] values) {
            this.values = values;
        }

        public Object getValue(int column) {
            return values[column];
        }

        public String getString(int column) {
            return values[column] == null ? null : values[column].toString();
        }

        public UUID getUUID(int column) {
            Object v = values[column];
            return v instanceof IItemHandle ? ((IItemHandle) v).getItemId() : (UUID) v;
        }

        public boolean getBoolean(int column) {
            return Boolean.TRUE.equals(values[column]);
        }

        public boolean equals(Object o) {
            return o instanceof DataRow && Arrays.equals(values, ((DataRow) o).values);
        }

        public int hashCode() {
            return Arrays.hashCode(values);
        }
    }
}
