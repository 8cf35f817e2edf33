package com.ibm.team.process.internal.common.simplefile.query;

import com.ibm.team.process.common.ISimpleFile;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of the files kept by path: the fields a query may test. */
public class BaseSimpleFileQueryModel extends BaseAuditableQueryModel {

	/**
	 * For the root model, made from the item interface.
	 */
	protected BaseSimpleFileQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	/**
	 * For a model nested under a parent field.
	 */
	protected BaseSimpleFileQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	/**
	 * The name must match the item's path property.
	 */
	public QueryField path() {
		return field("path"); //$NON-NLS-1$
	}

	/** The files themselves. */
	public static class SimpleFileQueryModel extends BaseSimpleFileQueryModel {

		/**
		 * The one root that queries start from. The private constructor keeps it single.
		 */
		public static final SimpleFileQueryModel ROOT = new SimpleFileQueryModel();

		private SimpleFileQueryModel() {
			super(ISimpleFile.class);
		}
	}
}
