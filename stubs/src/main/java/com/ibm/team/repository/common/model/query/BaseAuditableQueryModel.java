/*
 * Stand-in for the repository server's query model of auditable items (host code that can't be
 * had): the fields every auditable item has.
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.query.ast.QueryField;

public class BaseAuditableQueryModel extends QueryField {

    protected BaseAuditableQueryModel(Class<?> itemInterface) {
        super(itemInterface);
    }

    protected BaseAuditableQueryModel(QueryField parent, String name) {
        super(parent, name);
    }

    public QueryField itemId() {
        return field("itemId");
    }

    public QueryField stateId() {
        return field("stateId");
    }

    public QueryField modified() {
        return field("modified");
    }
}
