/*
 * Stand-in for the repository server's query model fields (host code that can't be had). A field
 * names a property path from the queried item (e.g. projectArea().name()); the in-memory query
 * service reads it through the items' getters, fetching referenced items through handles.
 * Query models extend this class and make their fields with field(name).
 */
package com.ibm.team.repository.common.query.ast;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Names a property path and evaluates it in memory by reflection instead of building a server
 * query. values reads each level through a no-argument getX, isX or plain x method found up the
 * class chain, dropping an internal prefix when no getter matches. It resolves handles without
 * full state through the row's resolver, except for itemId and stateId, then skips nulls and
 * flattens collections and arrays. A predicate is true when any value matches after normalize
 * turns input arguments into their args entries, handles into item ids and dates into
 * milliseconds. So _notEq, the negation of that test, also passes items with no value. _like turns
 * % and _ into a DOTALL regular expression: for example, a%_ matches abc.
 */
public class QueryField implements IItemQueryModel {

    /** What a predicate is tested on: the item, the query's arguments, the joined elements. */
    public static class Row {
        public final Object item;
        public final Object[] args;
        public final Function<IItemHandle, IItem> resolver;
        public final Map<String, Object> bound;

        public Row(Object item, Object[] args, Function<IItemHandle, IItem> resolver, Map<String, Object> bound) {
            this.item = item;
            this.args = args;
            this.resolver = resolver;
            this.bound = bound;
        }
    }

    private final QueryField parent;
    private final String name;
    private final Class<?> itemClass;

    /** A root model over the items of the given interface. */
    protected QueryField(Class<?> itemClass) {
        this.parent = null;
        this.name = null;
        this.itemClass = itemClass;
    }

    protected QueryField(QueryField parent, String name) {
        this.parent = parent;
        this.name = name;
        this.itemClass = null;
    }

    protected QueryField field(String fieldName) {
        return new QueryField(this, fieldName);
    }

    public Class<?> getItemClass() {
        return parent == null ? itemClass : parent.getItemClass();
    }

    public QueryField getParent() {
        return parent;
    }

    public String getPath() {
        return parent == null ? "" : parent.getPath() + "/" + name;
    }

    public boolean equals(Object o) {
        return o instanceof QueryField && ((QueryField) o).getPath().equals(getPath());
    }

    public int hashCode() {
        return getPath().hashCode();
    }

    /** Every value this field has on the row's item; collections are flattened. */
    public List<Object> values(Row row) {
        if (parent == null) {
            return Collections.singletonList(row.item);
        }
        if (row.bound != null && row.bound.containsKey(getPath())) {
            return Collections.singletonList(row.bound.get(getPath()));
        }
        List<Object> result = new ArrayList<Object>();
        for (Object owner : parent.values(row)) {
            if (owner instanceof IItemHandle && !((IItemHandle) owner).hasFullState()
                    && !"itemId".equals(name) && !"stateId".equals(name)) {
                owner = row.resolver.apply((IItemHandle) owner);
            }
            if (owner == null) {
                continue;
            }
            add(result, read(owner, name));
        }
        return result;
    }

    private static void add(List<Object> result, Object value) {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            for (Object v : (Collection<?>) value) {
                add(result, v);
            }
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                add(result, Array.get(value, i));
            }
        } else {
            result.add(value);
        }
    }

    private static Object read(Object owner, String property) {
        Method m = getter(owner.getClass(), property);
        if (m == null && property.startsWith("internal") && property.length() > 8) {
            m = getter(owner.getClass(), Character.toLowerCase(property.charAt(8)) + property.substring(9));
        }
        if (m == null) {
            throw new IllegalArgumentException("No property " + property + " on " + owner.getClass().getName());
        }
        try {
            m.setAccessible(true);
            return m.invoke(owner);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method getter(Class<?> type, String property) {
        String cap = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (String candidate : new String[] { "get" + cap, "is" + cap, property }) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Method m = c.getDeclaredMethod(candidate);
                    if (m.getReturnType() != void.class) {
                        return m;
                    }
                } catch (NoSuchMethodException e) {
                    // look further up
                }
            }
        }
        return null;
    }

    /** Compares by item id for handles, by time for dates; an input argument stands for its value. */
    static Object normalize(Object value, Object[] args) {
        if (value instanceof InputArg) {
            value = ((InputArg) value).valueIn(args);
        }
        if (value instanceof IItemHandle) {
            return ((IItemHandle) value).getItemId();
        }
        if (value instanceof Date) {
            return Long.valueOf(((Date) value).getTime());
        }
        return value;
    }

    private interface Test {
        boolean test(Object fieldValue, Row row);
    }

    private IPredicate anyValue(final Test test) {
        return new Predicate() {
            public boolean test(Row row) {
                for (Object v : values(row)) {
                    if (test.test(normalize(v, row.args), row)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        return ((Comparable) a).compareTo(b);
    }

    public IPredicate _eq(final Object value) {
        return anyValue((v, row) -> v.equals(normalize(value, row.args)));
    }

    /** For a many-valued field: true when one of its values is the value. */
    public IPredicate _contains(Object value) {
        return _eq(value);
    }

    public IPredicate _notEq(Object value) {
        return _eq(value)._not();
    }

    public IPredicate _gt(final Object value) {
        return anyValue((v, row) -> compare(v, normalize(value, row.args)) > 0);
    }

    public IPredicate _gtOrEq(final Object value) {
        return anyValue((v, row) -> compare(v, normalize(value, row.args)) >= 0);
    }

    public IPredicate _lt(final Object value) {
        return anyValue((v, row) -> compare(v, normalize(value, row.args)) < 0);
    }

    public IPredicate _ltOrEq(final Object value) {
        return anyValue((v, row) -> compare(v, normalize(value, row.args)) <= 0);
    }

    public IPredicate _isTrue() {
        return _eq(Boolean.TRUE);
    }

    public IPredicate _isFalse() {
        return _eq(Boolean.FALSE);
    }

    public IPredicate _in(final Object[] values) {
        return anyValue((v, row) -> {
            for (Object value : values) {
                if (v.equals(normalize(value, row.args))) {
                    return true;
                }
            }
            return false;
        });
    }

    /** SQL LIKE: % matches any run, _ one character, the escape character quotes the next one. */
    public IPredicate _like(final Object pattern, final char escape) {
        return anyValue((v, row) -> like(String.valueOf(normalize(pattern, row.args)), escape, false).matcher(String.valueOf(v)).matches());
    }

    public IPredicate _like(Object pattern) {
        return _like(pattern, (char) 0);
    }

    public IPredicate _ignoreCaseLike(final Object pattern) {
        return anyValue((v, row) -> like(String.valueOf(normalize(pattern, row.args)), (char) 0, true).matcher(String.valueOf(v)).matches());
    }

    /** For a map-valued field: true when the map holds the value under the key. */
    public IPredicate _eqKeyValue(final String key, final Object value) {
        return anyValue((v, row) -> v instanceof Map && normalize(value, row.args) != null
                && normalize(value, row.args).equals(normalize(((Map<?, ?>) v).get(key), row.args)));
    }

    private static Pattern like(String pattern, char escape, boolean ignoreCase) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (escape != 0 && c == escape && i + 1 < pattern.length()) {
                regex.append(Pattern.quote(String.valueOf(pattern.charAt(++i))));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL);
    }

    /** The item id of the item this model stands for; used by models of referenced items. */
    public QueryField itemId() {
        return field("itemId");
    }
}
