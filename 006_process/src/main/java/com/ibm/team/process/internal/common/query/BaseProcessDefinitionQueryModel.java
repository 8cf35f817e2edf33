/*
 * Names the process definition properties a query may test: owning application key, process id and
 * name, each through the inherited field lookup. ROOT starts a query at the definition type, and
 * the parent constructor lets other models, such as the project area model, nest it under one of
 * their properties.
 */
package com.ibm.team.process.internal.common.query;

import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.repository.common.model.query.BaseAuditableQueryModel;
import com.ibm.team.repository.common.query.ast.QueryField;

/** The query model of process definitions: the fields a query may test. */
public class BaseProcessDefinitionQueryModel extends BaseAuditableQueryModel {

	protected BaseProcessDefinitionQueryModel(Class<?> itemInterface) {
		super(itemInterface);
	}

	protected BaseProcessDefinitionQueryModel(QueryField parent, String name) {
		super(parent, name);
	}

	public QueryField owningApplicationKey() {
		return field("owningApplicationKey"); //$NON-NLS-1$
	}

	public QueryField processId() {
		return field("processId"); //$NON-NLS-1$
	}

	public QueryField name() {
		return field("name"); //$NON-NLS-1$
	}

	/** The process definitions themselves. */
	public static class ProcessDefinitionQueryModel extends BaseProcessDefinitionQueryModel {

		public static final ProcessDefinitionQueryModel ROOT = new ProcessDefinitionQueryModel();

		private ProcessDefinitionQueryModel() {
			super(IProcessDefinition.class);
		}
	}
}
