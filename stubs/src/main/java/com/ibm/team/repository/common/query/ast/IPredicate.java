/*
 * Stand-in for the repository server's query predicate (host code that can't be had).
 */
package com.ibm.team.repository.common.query.ast;

public interface IPredicate {

    IPredicate _and(IPredicate other);

    IPredicate _or(IPredicate other);

    IPredicate _not();
}
