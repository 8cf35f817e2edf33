/*
 * Stands in for a registry configuration element, built through setters and the live attribute and
 * child collections. It answers the read methods from its own fields, ignores locale arguments,
 * and has no declaring extension or contributor. It always reports itself valid.
 */
package com.ibm.team.process.internal.common.advice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Status;

/**
 * A detached copy of an extension's configuration element (name, namespace, value, attributes,
 * children), handed to clients; it creates no executable extension.
 */
public class ConfigurationElement implements IConfigurationElement {

	private String fName;
	private String fNamespaceIdentifier;
	private String fValue;
	/**
	 * A LinkedHashMap keeps insertion order, so getAttributeNames lists names in the order they
	 * were put.
	 */
	private final Map<String, String> fAttributes = new LinkedHashMap<String, String>();
	/**
	 * getInternalChildren hands out this live list, so callers add children by adding to it.
	 */
	private final List<ConfigurationElement> fChildren = new ArrayList<ConfigurationElement>();
	private Object fParent;

	public void setName(String name) {
		fName = name;
	}

	public void setInternalNamespaceIdentifier(String id) {
		fNamespaceIdentifier = id;
	}

	public void setValue(String value) {
		fValue = value;
	}

	public Map<String, String> getAttributes() {
		return fAttributes;
	}

	public List<ConfigurationElement> getInternalChildren() {
		return fChildren;
	}

	public Object createExecutableExtension(String propertyName) throws CoreException {
		// Always throws a CoreException with ERROR status; no call path here returns an object.
		throw new CoreException(new Status(Status.ERROR, "com.ibm.team.process.common", "A detached configuration element creates no extension")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public String getAttribute(String name) {
		return fAttributes.get(name);
	}

	/**
	 * The locale is ignored, so this gives the same result as getAttribute(name).
	 */
	public String getAttribute(String name, String locale) {
		return fAttributes.get(name);
	}

	public String getAttributeAsIs(String name) {
		return fAttributes.get(name);
	}

	public String[] getAttributeNames() {
		// Copies the key set into a new array in insertion order; changing the array does not
		// change the map.
		return fAttributes.keySet().toArray(new String[fAttributes.size()]);
	}

	public IConfigurationElement[] getChildren() {
		return fChildren.toArray(new IConfigurationElement[fChildren.size()]);
	}

	public IConfigurationElement[] getChildren(String name) {
		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		for (ConfigurationElement child : fChildren) {
			// Calls equals on the argument, so a null name throws NullPointerException once there
			// is a child; a child whose name is null never matches.
			if (name.equals(child.getName())) {
				result.add(child);
			}
		}
		return result.toArray(new IConfigurationElement[result.size()]);
	}

	/**
	 * No extension backs this element, so null is returned.
	 */
	public IExtension getDeclaringExtension() {
		return null;
	}

	public String getName() {
		return fName;
	}

	public Object getParent() {
		return fParent;
	}

	public String getValue() {
		return fValue;
	}

	public String getValue(String locale) {
		return fValue;
	}

	public String getValueAsIs() {
		return fValue;
	}

	public String getNamespace() {
		return fNamespaceIdentifier;
	}

	public String getNamespaceIdentifier() {
		return fNamespaceIdentifier;
	}

	public IContributor getContributor() {
		return null;
	}

	public boolean isValid() {
		return true;
	}

	/**
	 * Based on object identity, not content, so two elements with equal content usually get
	 * different ids; identity hash codes are not guaranteed unique.
	 */
	public int getHandleId() {
		return System.identityHashCode(this);
	}
}
