/*
 * Changes made to one configuration-data element. The target's id comes from an attribute, and
 * each change is a direct ModifyElement child, returned as an interface-typed array.
 */
package com.ibm.team.process.internal.common.model.specification;

import java.util.List;

import com.ibm.team.process.common.IConfigurationDataDeltaElement;
import com.ibm.team.process.common.IModifyElement;
import com.ibm.team.process.internal.common.model.AbstractElement;

/** Changes a consumer makes to a configuration-data element of its process provider. */
public class ConfigurationDataDeltaElement extends AbstractElement implements IConfigurationDataDeltaElement {

	public ConfigurationDataDeltaElement(AbstractElement parent, String namespaceURI, String name, String id) {
		super(parent, namespaceURI, name, id);
	}

	public String getConfigurationDataId() {
		// The id of the configuration-data element this delta changes.
		return getAttribute("configuration-data-id"); //$NON-NLS-1$
	}

	public IModifyElement[] getModifyElements() {
		List<ModifyElement> modifies = children(ModifyElement.class);
		// Only direct ModifyElement children are included.
		return modifies.toArray(new IModifyElement[modifies.size()]);
	}
}
