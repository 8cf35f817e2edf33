/*
 * Stand-in for the repository server's descriptor of an extension element (host code that can't
 * be had): reads the element's attributes in initialize() and makes the classes it names.
 */
package com.ibm.team.repository.common.transport;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public abstract class AbstractElementDescriptor {

    private final IConfigurationElement element;

    /** The element must be of the given name; initialize() runs before the constructor returns. */
    protected AbstractElementDescriptor(IConfigurationElement element, String elementName) {
        if (elementName != null && !elementName.equals(element.getName())) {
            throw new IllegalArgumentException("Expected element " + elementName + ", got " + element.getName());
        }
        this.element = element;
        initialize();
    }

    protected void initialize() {
    }

    public IConfigurationElement getConfigurationElement() {
        return element;
    }

    protected String getAttribute(String name) {
        return element.getAttribute(name);
    }

    protected Object createInstance(String classAttribute) throws CoreException {
        return element.createExecutableExtension(classAttribute);
    }
}
