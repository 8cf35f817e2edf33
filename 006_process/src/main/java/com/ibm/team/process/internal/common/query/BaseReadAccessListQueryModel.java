/*
 * Lets queries over read access lists test their contributors, through a many-valued contributor
 * model on "internalContributors", and their project area, through a nested project area model. It
 * declares no plain fields, and ROOT starts the query at the read access list type.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.IReadAccessList;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of read access lists: the fields a query may test. */
public class BaseReadAccessListQueryModel extends BaseAuditableQueryModel {

	protected BaseReadAccessListQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseReadAccessListQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	public BaseContributorQueryModel.ManyContributorQueryModel internalContributors() {
		return new BaseContributorQueryModel.ManyContributorQueryModel(this, "internalContributors"); //$NON-NLS-1$
	}

	public BaseProjectAreaQueryModel projectArea() {
		// A new nested model is built on each call, rooted at this one, so a project area field
		// can be tested through it.
		return new BaseProjectAreaQueryModel(this, "projectArea"); //$NON-NLS-1$
	}

	/** The read access lists themselves. */
	public static class ReadAccessListQueryModel extends BaseReadAccessListQueryModel {

		public static final ReadAccessListQueryModel ROOT = new ReadAccessListQueryModel();

		private ReadAccessListQueryModel() {
			super(IReadAccessList.class);
		}
	}
}
