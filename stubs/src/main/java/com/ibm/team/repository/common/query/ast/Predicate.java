/*
 * Stand-in for the repository server's query predicates (host code that can't be had): a predicate
 * is a test on an item, evaluated by the in-memory query service.
 */
package com.ibm.team.repository.common.query.ast;

public abstract class Predicate implements IPredicate {

    /** True when the item (with the query's arguments) satisfies this predicate. */
    public abstract boolean test(QueryField.Row row);

    public IPredicate _and(IPredicate other) {
        final Predicate a = this, b = (Predicate) other;
        return new Predicate() {
            public boolean test(QueryField.Row row) {
                return a.test(row) && b.test(row);
            }
        };
    }

    public IPredicate _or(IPredicate other) {
        final Predicate a = this, b = (Predicate) other;
        return new Predicate() {
            public boolean test(QueryField.Row row) {
                return a.test(row) || b.test(row);
            }
        };
    }

    public IPredicate _not() {
        final Predicate a = this;
        return new Predicate() {
            public boolean test(QueryField.Row row) {
                return !a.test(row);
            }
        };
    }
}
