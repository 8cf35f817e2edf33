/*
 * Stand-in for the repository server's query model of change events (host code that can't be had).
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.query.ast.QueryField;

public class BaseChangeEventQueryModel extends BaseAuditableQueryModel {

    protected BaseChangeEventQueryModel(Class<?> itemInterface) {
        super(itemInterface);
    }

    public QueryField eventCategory() {
        return field("category");
    }

    public static class ChangeEventQueryModel extends BaseChangeEventQueryModel {
        public static final ChangeEventQueryModel ROOT = new ChangeEventQueryModel();

        private ChangeEventQueryModel() {
            super(IChangeEvent.class);
        }
    }
}
