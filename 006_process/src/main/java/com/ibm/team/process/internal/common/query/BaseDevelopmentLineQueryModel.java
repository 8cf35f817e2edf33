/*
 * Defines no fields of its own, so a development line query can test only what the inherited
 * auditable model offers. ROOT starts such a query at the item type, and the parent constructor
 * nests the model under another query's path.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of development lines: the fields a query may test. */
public class BaseDevelopmentLineQueryModel extends BaseAuditableQueryModel {

	protected BaseDevelopmentLineQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseDevelopmentLineQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	/** The development lines themselves. */
	public static class DevelopmentLineQueryModel extends BaseDevelopmentLineQueryModel {

		public static final DevelopmentLineQueryModel ROOT = new DevelopmentLineQueryModel();

		private DevelopmentLineQueryModel() {
			super(IDevelopmentLine.class);
		}
	}
}
