/*
 * Stand-in for the repository server's query model of one item type (host code that can't be had).
 */
package com.ibm.team.repository.common.query.ast;

public interface IItemQueryModel {

    /** The item interface that the query runs over, e.g. the project area interface. */
    Class<?> getItemClass();
}
