/*
 * Stand-in for the repository server's query model of users (host code that can't be had).
 */
package com.ibm.team.repository.common.model.query;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.query.ast.QueryField;

public class BaseContributorQueryModel extends BaseAuditableQueryModel {

    protected BaseContributorQueryModel(Class<?> itemInterface) {
        super(itemInterface);
    }

    protected BaseContributorQueryModel(QueryField parent, String name) {
        super(parent, name);
    }

    public QueryField name() {
        return field("name");
    }

    public QueryField userId() {
        return field("userId");
    }

    public QueryField emailAddress() {
        return field("emailAddress");
    }

    public QueryField archived() {
        return field("archived");
    }

    /** The users themselves. */
    public static class ContributorQueryModel extends BaseContributorQueryModel {
        public static final ContributorQueryModel ROOT = new ContributorQueryModel();

        private ContributorQueryModel() {
            super(IContributor.class);
        }
    }

    /** The users an item refers to (one or many). */
    public static class ManyContributorQueryModel extends BaseContributorQueryModel {
        public ManyContributorQueryModel(QueryField parent, String name) {
            super(parent, name);
        }
    }
}
