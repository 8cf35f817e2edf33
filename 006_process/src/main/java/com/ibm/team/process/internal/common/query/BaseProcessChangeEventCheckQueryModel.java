package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of change event checkpoints: the fields a query may test. */
public class BaseProcessChangeEventCheckQueryModel extends BaseAuditableQueryModel {

	/**
	 * Adds no fields beyond the inherited auditable ones.
	 */
	protected BaseProcessChangeEventCheckQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseProcessChangeEventCheckQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	/** The change event checkpoints themselves. */
	public static class ProcessChangeEventCheckQueryModel extends BaseProcessChangeEventCheckQueryModel {

		/**
		 * The shared root instance, and no other can be created.
		 */
		public static final ProcessChangeEventCheckQueryModel ROOT = new ProcessChangeEventCheckQueryModel();

		private ProcessChangeEventCheckQueryModel() {
			super(ProcessChangeEventCheck.class);
		}
	}
}
