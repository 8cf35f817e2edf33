/*
 * Reads an iteration type definition of the process state, returning its type-id, type-name and
 * description attributes as stored strings; it keeps no state beyond the inherited element.
 */
package com.ibm.team.process.internal.common.model.state;

import com.ibm.team.process.internal.common.model.AbstractElement;

/** An iteration type the process state defines ("iteration-type-definition"). */
public class IterationTypeDefinition extends AbstractElement {

	public IterationTypeDefinition(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public String getTypeId() {
		return getAttribute("type-id"); //$NON-NLS-1$
	}

	public String getTypeName() {
		return getAttribute("type-name"); //$NON-NLS-1$
	}

	public String getDescription() {
		return getAttribute("description"); //$NON-NLS-1$
	}
}
