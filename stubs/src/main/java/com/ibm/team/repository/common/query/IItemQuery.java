/*
 * Stand-in for the repository server's query API (host code that can't be had).
 */
package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IItemHandleInputArg;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.query.ast.IUUID;
import com.ibm.team.repository.common.query.ast.QueryField;

/**
 * FACTORY always returns this package's in-memory ItemQuery, whatever model it is given.
 */
public interface IItemQuery {

    interface IFactory {
        IItemQuery newInstance(IItemQueryModel model);
    }

    IFactory FACTORY = model -> new ItemQuery(model);

    IItemQuery filter(IPredicate predicate);

    IItemQuery distinct();

    IItemQuery orderByAsc(QueryField field);

    IItemQuery orderByAscUsingLocale(QueryField field);

    IItemQuery orderByDsc(QueryField field);

    IItemQuery setResultLimit(int limit);

    IStringInputArg newStringArg();

    IUUID newUUIDArg();

    IItemHandleInputArg newItemHandleArg();

    IDateTimeInputArg newDateTimeArg();
}
