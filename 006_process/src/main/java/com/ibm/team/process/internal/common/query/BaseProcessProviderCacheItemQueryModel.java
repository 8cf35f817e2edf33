package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.internal.common.IProcessProviderCacheItem;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of caches of remote process providers: the fields a query may test. */
public class BaseProcessProviderCacheItemQueryModel extends BaseAuditableQueryModel {

	protected BaseProcessProviderCacheItemQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseProcessProviderCacheItemQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	/**
	 * Method names carry an "internal" prefix the properties lack. The queried names are
	 * "lastUpdateAttempted" and "processProviderUrl".
	 */
	public QueryField internalLastUpdateAttempted() {
		return field("lastUpdateAttempted"); //$NON-NLS-1$
	}

	public QueryField internalProviderUrl() {
		return field("processProviderUrl"); //$NON-NLS-1$
	}

	/** The caches of remote process providers themselves. */
	public static class ProcessProviderCacheItemQueryModel extends BaseProcessProviderCacheItemQueryModel {

		/**
		 * A single root instance, and the private constructor prevents more.
		 */
		public static final ProcessProviderCacheItemQueryModel ROOT = new ProcessProviderCacheItemQueryModel();

		private ProcessProviderCacheItemQueryModel() {
			super(IProcessProviderCacheItem.class);
		}
	}
}
