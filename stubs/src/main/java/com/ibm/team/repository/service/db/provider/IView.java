/*
 * Stand-in for the repository server's database layer (host code that can't be had): a view of a schema.
 */
package com.ibm.team.repository.service.db.provider;

public interface IView {

    String getName();

    /** The SELECT the view stands for. */
    String getQuery();
}
