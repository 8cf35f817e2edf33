/*
 * Names the fields a process attachment query can test: its path and the item that holds it,
 * reached through the "processContainer" property. ROOT, created once with the attachment
 * interface, starts such a query.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of process attachments: the fields a query may test. */
public class BaseProcessAttachmentQueryModel extends BaseAuditableQueryModel {

	protected BaseProcessAttachmentQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseProcessAttachmentQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	public QueryField path() {
		return field("path"); //$NON-NLS-1$
	}

	public BaseAuditableQueryModel internalOwningItem() {
		// The owning item is typed only as an auditable item, so a query can test on it only the
		// fields common to auditable items.
		return new BaseAuditableQueryModel(this, "processContainer") { //$NON-NLS-1$
		};
	}

	/** The process attachments themselves. */
	public static class ProcessAttachmentQueryModel extends BaseProcessAttachmentQueryModel {

		public static final ProcessAttachmentQueryModel ROOT = new ProcessAttachmentQueryModel();

		private ProcessAttachmentQueryModel() {
			super(IProcessAttachment.class);
		}
	}
}
