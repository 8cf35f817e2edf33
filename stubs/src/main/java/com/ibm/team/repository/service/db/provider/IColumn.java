/*
 * Stand-in for the repository server's database layer (host code that can't be had): a column of a table.
 */
package com.ibm.team.repository.service.db.provider;

public interface IColumn {

    String getName();

    /** The column's SQL type, as VARCHAR(32) or BIGINT. */
    String getDbType();
}
