/*
 * Lets queries over project and team areas reach into related items: the getters return nested
 * query models rooted at this one, for members, administrators and the owning project area. ROOT,
 * created once with the process area interface, starts such a query.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of project and team areas: the fields a query may test. */
public class BaseProcessAreaQueryModel extends BaseAuditableQueryModel {

	protected BaseProcessAreaQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseProcessAreaQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	public BaseContributorQueryModel.ManyContributorQueryModel contributors() {
		// The method name differs from the stored property, since contributors maps to "members",
		// and each call builds a new nested model.
		return new BaseContributorQueryModel.ManyContributorQueryModel(this, "members"); //$NON-NLS-1$
	}

	public BaseContributorQueryModel.ManyContributorQueryModel internalAdmins() {
		return new BaseContributorQueryModel.ManyContributorQueryModel(this, "administrators"); //$NON-NLS-1$
	}

	public BaseProjectAreaQueryModel projectArea() {
		return new BaseProjectAreaQueryModel(this, "projectArea"); //$NON-NLS-1$
	}

	/** The project and team areas themselves. */
	public static class ProcessAreaQueryModel extends BaseProcessAreaQueryModel {

		public static final ProcessAreaQueryModel ROOT = new ProcessAreaQueryModel();

		private ProcessAreaQueryModel() {
			super(IProcessArea.class);
		}
	}
}
