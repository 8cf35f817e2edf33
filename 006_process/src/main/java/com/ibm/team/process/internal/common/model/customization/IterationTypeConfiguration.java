/*
 * Element for the configuration of one iteration type; it adds nothing of its own, so its
 * permissions and behavior children come from ConfiguredElement.
 */
package com.ibm.team.process.internal.common.model.customization;

import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.ConfiguredElement;

/** The configuration of the iterations of one type. */
public class IterationTypeConfiguration extends ConfiguredElement {

	public IterationTypeConfiguration(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}
}
