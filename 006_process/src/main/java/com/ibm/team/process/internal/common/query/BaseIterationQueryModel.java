/*
 * Adds no fields to the inherited auditable model, so iteration queries can test only those. The
 * nested class's ROOT, built once with the iteration interface, is the starting point, while the
 * parent constructor nests the model under another path.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.IIteration;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of iterations: the fields a query may test. */
public class BaseIterationQueryModel extends BaseAuditableQueryModel {

	protected BaseIterationQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseIterationQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	/** The iterations themselves. */
	public static class IterationQueryModel extends BaseIterationQueryModel {

		public static final IterationQueryModel ROOT = new IterationQueryModel();

		private IterationQueryModel() {
			super(IIteration.class);
		}
	}
}
