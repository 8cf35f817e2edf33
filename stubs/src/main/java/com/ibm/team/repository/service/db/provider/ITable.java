/*
 * Stand-in for the repository server's database layer (host code that can't be had): a table of a schema.
 */
package com.ibm.team.repository.service.db.provider;

import java.util.List;

public interface ITable {

    String getName();

    List<IColumn> getColumns();

    IPrimaryKey getPrimaryKey();
}
