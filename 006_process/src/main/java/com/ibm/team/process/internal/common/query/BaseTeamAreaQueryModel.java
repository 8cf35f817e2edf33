/*
 * Lets team area queries test members, through a many-valued contributor model on the "members"
 * property, and the owning project area, through a nested project area model; ROOT starts a query
 * at the team area type.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of team areas: the fields a query may test. */
public class BaseTeamAreaQueryModel extends BaseAuditableQueryModel {

	protected BaseTeamAreaQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseTeamAreaQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	public BaseContributorQueryModel.ManyContributorQueryModel contributors() {
		// The Java name contributors maps to the stored "members" property, and each call builds a
		// new nested model.
		return new BaseContributorQueryModel.ManyContributorQueryModel(this, "members"); //$NON-NLS-1$
	}

	public BaseProjectAreaQueryModel projectArea() {
		return new BaseProjectAreaQueryModel(this, "projectArea"); //$NON-NLS-1$
	}

	/** The team areas themselves. */
	public static class TeamAreaQueryModel extends BaseTeamAreaQueryModel {

		public static final TeamAreaQueryModel ROOT = new TeamAreaQueryModel();

		private TeamAreaQueryModel() {
			super(ITeamArea.class);
		}
	}
}
