/*
 * Builds a merged configuration-data element without changing either input. The base is
 * deep-copied through copyContent and copy, then each modify element is applied in order. A later
 * modify can therefore change elements that an earlier one created.
 */
package com.ibm.team.process.internal.common.util;

import com.ibm.team.process.common.IModifyElement;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataDeltaElement;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.model.specification.ModifyElement;
import com.ibm.team.process.internal.common.model.specification.RemoveAttributeElement;
import com.ibm.team.process.internal.common.model.specification.SetAttributeElement;
import com.ibm.team.process.internal.common.model.specification.SetTextElement;

/**
 * Applies a configuration-data delta to a copy of a configuration-data element (or to an empty one).
 * Each modify element names by its "path" (element names below the configuration-data element,
 * joined by "/"; empty for the element itself) the element it changes, creating the elements that
 * are missing; its set-attribute, remove-attribute and set-text children change that element, and
 * any other children are added to it.
 */
public class ProcessDelta {

	private final ConfigurationDataElement fBase;
	private final ConfigurationDataDeltaElement fDelta;

	public ProcessDelta(ConfigurationDataElement base, ConfigurationDataDeltaElement delta) {
		fBase = base;
		fDelta = delta;
	}

	/**
	 * Each call builds a fresh tree, so repeated calls give equal results and fBase is never
	 * touched.
	 */
	public ConfigurationDataElement getMergedConfigurationData() {
		ConfigurationDataElement result;
		if (fBase == null) {
			// With no base, the root takes the delta's namespace and configuration-data id and is
			// named configuration-data.
			result = new ConfigurationDataElement(null, fDelta.getNamespaceURI(), "configuration-data", fDelta.getConfigurationDataId()); //$NON-NLS-1$
		} else {
			// The copy keeps the base's namespace and name but passes null as the fourth
			// constructor argument, where the base-less branch passes the delta's id.
			result = new ConfigurationDataElement(null, fBase.getNamespaceURI(), fBase.getName(), null);
			copyContent(fBase, result);
		}
		for (IModifyElement modify : fDelta.getModifyElements()) {
			// find creates any missing path elements, so target is never null. A modify of "a/b"
			// on an empty result first adds a and then b under it.
			AbstractElement target = find(result, ((ModifyElement) modify).getPath());
			for (AbstractElement change : ((ModifyElement) modify).getChildElements()) {
				if (change instanceof SetAttributeElement) {
					target.modifyAttribute(((SetAttributeElement) change).getAttributeName(), ((SetAttributeElement) change).getValue());
				} else if (change instanceof RemoveAttributeElement) {
					// Removing an attribute is a modifyAttribute call with a null value.
					target.modifyAttribute(((RemoveAttributeElement) change).getAttributeName(), null);
				} else if (change instanceof SetTextElement) {
					target.setText(((SetTextElement) change).getValue());
				} else {
					// Other children are deep-copied with target as their parent, so no element of
					// the delta tree is attached to the result.
					target.addChildElement(copy(change, target));
				}
			}
		}
		return result;
	}

	private static AbstractElement find(AbstractElement root, String path) {
		AbstractElement current = root;
		if (path == null || path.length() == 0) {
			return current;
		}
		// Each segment takes the first child with that name; for "a/b" with two children named a,
		// only the first a is searched for b.
		for (String segment : path.split("/")) { //$NON-NLS-1$
			AbstractElement next = null;
			for (AbstractElement child : current.getChildElements()) {
				if (segment.equals(child.getName())) {
					next = child;
					break;
				}
			}
			if (next == null) {
				// A created element takes its parent's namespace and has no id.
				next = new ProcessConfigurationElement(current, current.getNamespaceURI(), segment, null);
				current.addChildElement(next);
			}
			current = next;
		}
		return current;
	}

	private static AbstractElement copy(AbstractElement element, AbstractElement parent) {
		ProcessConfigurationElement copy = new ProcessConfigurationElement(parent, element.getNamespaceURI(), element.getName(), null);
		copyContent(element, copy);
		return copy;
	}

	/**
	 * Copies attributes, then text if there is any, then children; copy and copyContent call each
	 * other to copy a tree of any depth.
	 */
	private static void copyContent(AbstractElement from, AbstractElement to) {
		for (String name : from.getAttributeNames()) {
			to.modifyAttribute(name, from.getAttribute(name));
		}
		if (from.getText() != null) {
			to.setText(from.getText());
		}
		for (AbstractElement child : from.getChildElements()) {
			to.addChildElement(copy(child, to));
		}
	}
}
