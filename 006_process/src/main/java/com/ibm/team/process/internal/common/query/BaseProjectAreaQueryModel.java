/*
 * Describes what a project area query may test: plain fields such as name, archived and
 * initialized, and nested models for the process provider, the process definition, members and
 * administrators. Each nested getter returns a fresh model rooted at this one, so paths can be
 * chained, for example ProjectAreaQueryModel.ROOT.internalProcessProvider().name(). ROOT starts a
 * query at the project area type.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of project areas: the fields a query may test. */
public class BaseProjectAreaQueryModel extends BaseAuditableQueryModel {

	protected BaseProjectAreaQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	/**
	 * Public, unlike the class-based constructor, and called by the other query models to nest a
	 * project area under their "projectArea" property.
	 */
	public BaseProjectAreaQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	public QueryField archived() {
		return field("archived"); //$NON-NLS-1$
	}

	public BaseProjectAreaQueryModel internalProcessProvider() {
		// The provider is itself typed as a project area, so the returned model offers the same
		// fields under the "processProvider" path.
		return new BaseProjectAreaQueryModel(this, "processProvider"); //$NON-NLS-1$
	}

	public QueryField internalRemoteProcessProviderUrl() {
		return field("remoteProcessProviderUrl"); //$NON-NLS-1$
	}

	public BaseProcessDefinitionQueryModel processDefinition() {
		return new BaseProcessDefinitionQueryModel(this, "processDefinition") { //$NON-NLS-1$
		};
	}

	public BaseContributorQueryModel.ManyContributorQueryModel internalAdmins() {
		return new BaseContributorQueryModel.ManyContributorQueryModel(this, "administrators"); //$NON-NLS-1$
	}

	public QueryField isInitialized() {
		return field("initialized"); //$NON-NLS-1$
	}

	public QueryField name() {
		return field("name"); //$NON-NLS-1$
	}

	public QueryField owningApplicationKey() {
		return field("owningApplicationKey"); //$NON-NLS-1$
	}

	public BaseContributorQueryModel.ManyContributorQueryModel contributors() {
		return new BaseContributorQueryModel.ManyContributorQueryModel(this, "members"); //$NON-NLS-1$
	}

	/** The project areas themselves. */
	public static class ProjectAreaQueryModel extends BaseProjectAreaQueryModel {

		public static final ProjectAreaQueryModel ROOT = new ProjectAreaQueryModel();

		private ProjectAreaQueryModel() {
			super(IProjectArea.class);
		}
	}
}
