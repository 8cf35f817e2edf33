/*
 * Stand-in for the repository server's database layer (host code that can't be had): a database schema to create.
 */
package com.ibm.team.repository.service.db.provider;

import java.util.List;

public interface ISchema {

    String getName();

    List<ITable> getTables();

    List<IView> getViews();
}
