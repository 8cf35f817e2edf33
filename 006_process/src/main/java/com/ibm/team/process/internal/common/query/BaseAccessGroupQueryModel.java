/*
 * Names the access group properties a query may test, with each getter returning the inherited
 * field for one property name. The class-based constructor starts a query at the item type, the
 * parent-based one places the model under a path of another query, and the nested class holds the
 * single top-level instance.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.IAccessGroup;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of access groups: the fields a query may test. */
public class BaseAccessGroupQueryModel extends BaseAuditableQueryModel {

	protected BaseAccessGroupQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseAccessGroupQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	public QueryField archived() {
		return field("archived"); //$NON-NLS-1$
	}

	public QueryField groupContextId() {
		return field("groupContextId"); //$NON-NLS-1$
	}

	public QueryField name() {
		return field("name"); //$NON-NLS-1$
	}

	public QueryField owningApplicationKey() {
		return field("owningApplicationKey"); //$NON-NLS-1$
	}

	public QueryField privateGroup() {
		return field("privateGroup"); //$NON-NLS-1$
	}

	/** The access groups themselves. */
	public static class AccessGroupQueryModel extends BaseAccessGroupQueryModel {

		/**
		 * Built once at class initialization; the private constructor keeps it the only instance.
		 */
		public static final AccessGroupQueryModel ROOT = new AccessGroupQueryModel();

		private AccessGroupQueryModel() {
			super(IAccessGroup.class);
		}
	}
}
