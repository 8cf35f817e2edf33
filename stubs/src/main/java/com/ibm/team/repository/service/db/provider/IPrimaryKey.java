/*
 * Stand-in for the repository server's database layer (host code that can't be had): the primary key of a table.
 */
package com.ibm.team.repository.service.db.provider;

import java.util.List;

public interface IPrimaryKey {

    String getName();

    ITable getTable();

    List<String> getColumnNames();
}
