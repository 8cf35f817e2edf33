/*
 * Stand-in for the repository server's query API (host code that can't be had).
 */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** A query whose results are rows of the selected fields rather than item handles. */
public interface IDataQuery extends IItemQuery {

    interface IFactory {
        IDataQuery newInstance(IItemQueryModel model);
    }

    IFactory FACTORY = model -> new ItemQuery(model);

    IDataQuery select(QueryField... fields);
}
