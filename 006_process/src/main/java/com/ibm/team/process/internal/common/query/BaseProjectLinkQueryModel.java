/*
 * Names what a project link query may test: string extensions, link type, target URL, and the
 * linked project area through a nested project area model, so that area's own fields, such as
 * name, can be tested too. ROOT starts the query at the link type.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.IProjectLink;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of project links: the fields a query may test. */
public class BaseProjectLinkQueryModel extends BaseAuditableQueryModel {

	protected BaseProjectLinkQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseProjectLinkQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	public QueryField stringExtensions() {
		return field("stringExtensions"); //$NON-NLS-1$
	}

	public QueryField linkType() {
		return field("linkType"); //$NON-NLS-1$
	}

	public QueryField targetUrl() {
		return field("targetUrl"); //$NON-NLS-1$
	}

	public BaseProjectAreaQueryModel projectArea() {
		// Each call returns a new nested model on the "projectArea" path, rooted at this one.
		return new BaseProjectAreaQueryModel(this, "projectArea"); //$NON-NLS-1$
	}

	/** The project links themselves. */
	public static class ProjectLinkQueryModel extends BaseProjectLinkQueryModel {

		public static final ProjectLinkQueryModel ROOT = new ProjectLinkQueryModel();

		private ProjectLinkQueryModel() {
			super(IProjectLink.class);
		}
	}
}
